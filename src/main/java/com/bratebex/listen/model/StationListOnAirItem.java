package com.bratebex.listen.model;

/**
 * The show on air in a station list entry.
 */
public class StationListOnAirItem {

    public String episodeImageUrl;
    public String episodeTitle;
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public String episodeStart;
    /**
     * Seconds.
     */
    public int episodeDuration;
    public boolean episodeIsSkippable;
}
