package com.renvolia.framework.analytics;

/**
 * Where the audio of a stream or podcast event plays: on the device or on a cast device.
 */
public enum AudioMode {
    LOCAL,
    CHROMECAST
}
