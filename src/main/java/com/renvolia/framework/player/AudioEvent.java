package com.renvolia.framework.player;

import android.os.Bundle;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.EventObject;

/**
 * A change of player state, sent to every AudioEventListener. The source is the player that
 * fired it; data carries extras such as "metadata", "progressMs" and "durationMs".
 */
public class AudioEvent extends EventObject {

    public enum AudioType {LIVE, ON_DEMAND, LIVE_SEEKABLE}

    public AudioType type;
    public PlayerState state;
    public Bundle data;

    public AudioEvent(Object source, PlayerState state, AudioType type, Bundle data) {
        super(source);
        this.state = state;
        this.type = type;
        this.data = data;
    }
}
