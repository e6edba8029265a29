package com.renvolia.framework.player;

import android.content.Context;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Receives the live player state from a remote player (the cast sender). Implementers are a
 * Context too.
 */
public interface AudioServiceListener {
    Context getContext();

    void setState(PlayerState state);

    void setError(String message);
}
