/*
 * Turns plain values into the metadata that the media session shows for the item playing in the
 * car. Title and artist fill both their plain and display keys, and the image url serves as both
 * album art and display icon.
 */
package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Builds the now-playing metadata the media session shows in the car
 */
public class MetaDataHelper {

    /** A duration of -1 (live) is left out. */
    public static MediaMetadataCompat createNowPlayingMediaMetaData(String mediaId, String artist, long durationMs, String imageUrl, String title) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl);
        // The test is durationMs >= 0, so every negative value is left out, not only -1, and a
        // duration of 0 is still written.
        if (durationMs >= 0) builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        return builder.build();
    }
}
