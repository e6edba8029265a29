/*
 * Receives the on-demand binder's progress percent, playlist index, player state, error messages
 * and stream titles.
 */
package com.renvolia.framework.player;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Callbacks of the on-demand binder.
 */
public interface OnDemandServiceListener {
    void setProgressPercent(int percent);

    void setPlaylistIdx(int playlistIdx);

    void setState(PlayerState state);

    void setError(String message);

    void setMetadata(String metadata);
}
