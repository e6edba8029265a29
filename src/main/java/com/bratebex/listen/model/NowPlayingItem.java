package com.bratebex.listen.model;

/**
 * The track now playing on a station.
 */
public class NowPlayingItem {

    public String eventSongTitle;
    public String eventSongArtist;
    public String eventImageUrl;
    public String eventImageUrlSmall;

    /**
     * "Title by Artist", with the given word for "by"; the title alone without an artist.
     */
    public String getTrackInfo(String byWord) {
        if (eventSongArtist == null || eventSongArtist.isEmpty()) {
            return eventSongTitle;
        }
        return eventSongTitle + " " + byWord + " " + eventSongArtist;
    }
}
