package com.bratebex.listen.model;

import java.io.Serializable;

/**
 * One show of the shows feed: a podcast, a box set or a station's listen-again show. Its episodes
 * come from the audibles feed of the show.
 */
public class ShowItem implements Serializable {

    public int id;
    public String title;
    public String description;
    /**
     * "podcast", "boxset" or "catchup"; an episode's type is this plus "_episode".
     */
    public String type;
    public int typeId;
    public int stationId;
    public String appUrl;
    public String imageUrl;
    public String highlightedImageUrl;
    public boolean adultsOnly;
    public boolean isPremiumOnly;
    public boolean featured;

    public String getTitle() {
        return title;
    }

    public boolean isAdultsOnly() {
        return adultsOnly;
    }

    /**
     * Falls back to the plain image when the show has no highlighted one.
     */
    public String getHighlightedImageUrl() {
        return highlightedImageUrl != null ? highlightedImageUrl : imageUrl;
    }

    @Override
    public String toString() {
        return "ShowItem{id=" + id + ", title='" + title + "', type=" + type + "}";
    }
}
