/*
 * Holds one episode as parsed from JSON and converts it to the playable AudibleOnDemandItem. Most
 * fields are copied one to one; the audio url is used for both qualities and the duration is
 * turned into milliseconds. The analytics id and the category are both derived from type.
 */
package com.bratebex.listen.model;

/**
 * An episode as the audibles, subscriptions and search feeds deliver it. The player gets it as an
 * AudibleOnDemandItem.
 */
public class AudibleItem {

    public String id;
    public String title;
    public String description;
    /**
     * "podcast_episode", "boxset_episode" or "catchup_episode".
     */
    public String type;
    public int typeId;
    public int showId;
    public String show;
    public String stationCode;
    public String audioUrl;
    public String imageUrl;
    /**
     * Seconds.
     */
    public int duration;
    /**
     * Seconds since the epoch; 0 never expires.
     */
    public long expiresAt;
    public boolean isPremiumOnly;
    public String handle;
    public String smartLink;

    public int getId() {
        // id is kept as a string, so a null or non-numeric id makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(id);
    }

    public int getShowId() {
        return showId;
    }

    public String getCategory() {
        return AudibleOnDemandItem.getCategory(type);
    }

    /**
     * With type "podcast_episode" and id "42" this gives "podcast_episode:42".
     */
    public String getAnalyticsId() {
        return type + ":" + id;
    }

    public AudibleOnDemandItem toAudibleOnDemandItem() {
        AudibleOnDemandItem item = new AudibleOnDemandItem();
        item.id = id;
        item.title = title;
        item.description = description;
        item.hqUrl = audioUrl;
        // The feed gives a single url, so the low-quality url is the same as the high-quality one.
        item.lqUrl = audioUrl;
        item.imageUrl = imageUrl;
        item.type = type;
        item.typeId = typeId;
        item.showId = showId;
        item.show = show;
        item.stationCode = stationCode;
        // Seconds become milliseconds in int arithmetic: a duration of 1800 gives 1800000.
        item.durationMs = duration * 1000;
        item.expiresAt = expiresAt;
        item.isPremiumOnly = isPremiumOnly;
        item.handle = handle;
        item.smartLink = smartLink;
        return item;
    }

    @Override
    public String toString() {
        return "AudibleItem{id=" + id + ", title='" + title + "', showId=" + showId + "}";
    }
}
