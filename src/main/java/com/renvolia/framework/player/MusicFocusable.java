package com.renvolia.framework.player;

/**
 * A player that follows audio focus.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus);
}
