package com.renvolia.framework.player;

/**
 * Which transport buttons the player notification shows beside play/pause (or play/stop).
 */
public class MediaButtonConfig {
    public boolean previous = true;
    public boolean rewind = false;
    public boolean forward = false;
    public boolean next = true;
    public boolean close = false;
}
