/*
 * Drives an ExoPlayer for the base binder: play builds a fresh player for each stream after
 * releasing the old one, and maps its playback states to PLAYING, BUFFERING or a stop, and its
 * errors to onStreamError. A pause keeps the player and its connection; resume reports PLAYING or
 * BUFFERING from the player's readiness. getAudioType reports LIVE_SEEKABLE only for a live window
 * that is seekable, so each audio event carries that type.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Live stream engine on ExoPlayer: plain streams (through the proxy) and HLS, which can be paused
 * and, when its window is seekable, reports LIVE_SEEKABLE.
 */
public class StreamingServiceBinderExo extends StreamingServiceBinder {

    private SimpleExoPlayer player;

    /**
     * Only sets the service; appContext, the focus helper and the locks that play and
     * startStreaming use come from onCreate.
     */
    public StreamingServiceBinderExo(StreamingService service) {
        streamingService = service;
    }

    @Override
    protected void play(String url) {
        releasePlayer();
        final SimpleExoPlayer p = new SimpleExoPlayer.Builder(appContext).build();
        player = p;
        p.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Callbacks from a replaced or released player are ignored.
                if (p != player) return;
                // PLAYING is sent once per ready period, a rebuffer is reported only while
                // PLAYING, and a stream that ends is stopped.
                if (state == Player.STATE_READY && p.getPlayWhenReady() && currentState != PlayerState.PLAYING) {
                    setState(PlayerState.PLAYING);
                } else if (state == Player.STATE_BUFFERING && currentState == PlayerState.PLAYING) {
                    setState(PlayerState.BUFFERING);
                } else if (state == Player.STATE_ENDED) {
                    stopStreaming();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (p == player) {
                    onStreamError(error.getMessage());
                }
            }
        });
        // A player created while ducked starts silent.
        p.setVolume(muted ? 0f : 1f);
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
        p.play();
    }

    @Override
    protected void releasePlayer() {
        if (player != null) {
            SimpleExoPlayer old = player;
            // Cleared before release, so the old player's callbacks fail the p != player check.
            player = null;
            old.release();
        }
    }

    @Override
    protected void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public boolean isStreamingPaused() {
        return isPaused;
    }

    @Override
    public void pauseResumeStreaming() {
        if (player == null) return;
        if (isPaused) {
            isPaused = false;
            audioFocus.requestFocus();
            player.play();
            // After a pause the player may still be loading; BUFFERING is reported then, and the
            // listener sends PLAYING once it is ready.
            setState(player.getPlaybackState() == Player.STATE_READY ? PlayerState.PLAYING : PlayerState.BUFFERING);
        } else {
            // This engine pauses from any state, buffering included.
            isPaused = true;
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    protected AudioEvent.AudioType getAudioType() {
        return player != null && player.isCurrentWindowLive() && player.isCurrentWindowSeekable()
                ? AudioEvent.AudioType.LIVE_SEEKABLE : AudioEvent.AudioType.LIVE;
    }
}
