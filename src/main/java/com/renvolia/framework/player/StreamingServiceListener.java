/*
 * Gets the live stream binder's states, errors, new titles, buffer percent and measured time to
 * first sound, called from setState, onStreamError, onMetadata and setBufferPercent.
 */
package com.renvolia.framework.player;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Callbacks of the live stream binder.
 */
public interface StreamingServiceListener {
    void setBufferPercent(int percent);

    void setTimeToFillBuffer(long timeToFillBuffer);

    void setState(PlayerState state);

    void setError(String message);

    void setMetadata(String metadata);
}
