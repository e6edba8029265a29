/*
 * Plays one on-demand URL at a time with ExoPlayer for the engine base class. Each play call
 * builds a fresh player and turns its state changes and errors into the base's onPlaying,
 * onBuffering, onCompletion and onError. The listeners compare their player with the current
 * field, so events from a replaced or released player are dropped. The inherited paused, muted,
 * seekAtStartPosition and prepared fields steer how playback starts and what duration is reported.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * On-demand engine on ExoPlayer.
 */
public class OnDemandServiceBinderExo extends OnDemandEngineBinder {

    private SimpleExoPlayer player;

    public OnDemandServiceBinderExo(OnDemandService service) {
        onDemandService = service;
    }

    @Override
    protected void play(String url) {
        releasePlayer();
        final SimpleExoPlayer p = new SimpleExoPlayer.Builder(appContext).build();
        player = p;
        p.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (p != player) return;
                // READY is also reached while paused, so it counts as playing only when not
                // paused.
                if (state == Player.STATE_READY && !paused) {
                    onPlaying();
                } else if (state == Player.STATE_BUFFERING) {
                    onBuffering();
                } else if (state == Player.STATE_ENDED) {
                    onCompletion();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (p == player) {
                    onError(error.getMessage());
                }
            }
        });
        p.setVolume(muted ? 0f : 1f);
        p.setMediaItem(MediaItem.fromUri(url));
        // Only a positive start position seeks. Resetting it to -1 means the next play starts from
        // 0 unless a position is set again.
        if (seekAtStartPosition > 0) {
            p.seekTo(seekAtStartPosition);
        }
        seekAtStartPosition = -1;
        p.prepare();
        p.play();
    }

    @Override
    protected boolean hasPlayer() {
        return player != null;
    }

    @Override
    protected void releasePlayer() {
        if (player != null) {
            SimpleExoPlayer old = player;
            // Clearing the field before release makes the old player's listener see p != player,
            // so it ignores anything it still reports.
            player = null;
            old.release();
        }
    }

    @Override
    protected void pausePlayer() {
        // Uses player directly, so it must only be called while hasPlayer is true; the same holds
        // for resumePlayer and seekPlayer.
        player.pause();
    }

    @Override
    protected void resumePlayer() {
        player.play();
    }

    @Override
    protected void seekPlayer(int position) {
        player.seekTo(position);
    }

    @Override
    protected void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public int getDuration() {
        // Reads 0 until prepared and while ExoPlayer still reports C.TIME_UNSET, so callers never
        // see that sentinel.
        return player != null && prepared && player.getDuration() != C.TIME_UNSET ? (int) player.getDuration() : 0;
    }

    @Override
    public int getPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }
}
