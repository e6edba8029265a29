package com.renvolia.framework.chromecast;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Receives the state of on-demand media playing on the cast device
 */
public interface ChromecastOnDemandListener {

    void setState(PlayerState state);

    void setError(String message);

    void setProgressPercent(int percent);
}
