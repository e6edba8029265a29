package com.renvolia.framework.androidauto;

/**
 * Media ids of the in-car browse tree have the form "&lt;id&gt;|&lt;type&gt;".
 */
public class MediaIDHelper {

    private static final char SEPARATOR = '|';

    public static String extractMusicIDFromMediaID(String mediaId) {
        int separator = mediaId.indexOf(SEPARATOR);
        return separator < 0 ? mediaId : mediaId.substring(0, separator);
    }

    /** The type, or null when the media id has none. */
    public static String extractMusicTypeFromMediaID(String mediaId) {
        int separator = mediaId.indexOf(SEPARATOR);
        return separator < 0 ? null : mediaId.substring(separator + 1);
    }
}
