package com.bratebex.listen.model;

/**
 * The track part of a station list entry.
 */
public class StationListNowPlayingItem {

    public String nowPlayingImage;
    public String nowPlayingSmallImage;
    public String nowPlayingTrack;
    public String nowPlayingArtist;
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public String nowPlayingTime;
    /**
     * Seconds.
     */
    public int nowPlayingDuration;
}
