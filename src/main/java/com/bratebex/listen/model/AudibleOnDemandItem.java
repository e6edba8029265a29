/*
 * Extends the player framework's item with the episode's show, type, duration and expiry. From
 * these it derives the analytics category, the show type and whether the episode has expired.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.player.OnDemandItem;

/**
 * A playable episode, the item the on-demand playlist holds.
 */
public class AudibleOnDemandItem extends OnDemandItem {

    public String type;
    public int typeId;
    public int showId;
    public String show;
    public String stationCode;
    public int order;
    public int durationMs;
    /**
     * Seconds since the epoch; 0 never expires.
     */
    public long expiresAt;
    public boolean isPremiumOnly;
    public String handle;
    public String smartLink;

    /**
     * The analytics category of an episode type.
     */
    static String getCategory(String type) {
        if ("podcast_episode".equals(type)) {
            return "podcasts";
        } else if ("boxset_episode".equals(type)) {
            return "box sets";
        }
        // Every other type, null included, falls through to "listen again", so "catchup_episode"
        // lands here.
        return "listen again";
    }

    /**
     * The type of the episode's show: "podcast_episode" gives "podcast".
     */
    public String getShowType() {
        // Only the suffix is removed: "boxset_episode" gives "boxset", and a type without the
        // suffix comes back unchanged.
        return type != null ? type.replace("_episode", "") : null;
    }

    public boolean isExpired() {
        // expiresAt is in seconds, so it is scaled by 1000 to compare with the clock in
        // milliseconds. Zero or a negative value never expires.
        return expiresAt > 0 && expiresAt * 1000 < System.currentTimeMillis();
    }

    public int getDurationMs() {
        return durationMs;
    }

    public String getCategory() {
        return getCategory(type);
    }

    public String getAnalyticsId() {
        return type + ":" + id;
    }

    public String getInfo() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getHandle() {
        return handle;
    }

    public String getSmartLink() {
        return smartLink != null ? smartLink : "";
    }

    public String getShow() {
        return show;
    }

    @Override
    public String toString() {
        return "AudibleOnDemandItem{id=" + id + ", title='" + title + "', show='" + show + "', type=" + type + "}";
    }
}
