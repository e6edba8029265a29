/*
 * Drives a platform MediaPlayer for the base binder: play makes a new player for each stream and
 * prepares it asynchronously, and its callbacks map to the binder's states. Prepared starts
 * playback and reports PLAYING, buffering info switches between BUFFERING and PLAYING unless
 * paused, completion stops the stream and errors go to onStreamError. Each of these callbacks
 * first checks that the player is still the current one, so a released player cannot change the
 * state; the buffering-percent callback has no such check.
 */
package com.renvolia.framework.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Live stream engine on the platform MediaPlayer.
 */
public class StreamingServiceBinderSimple extends StreamingServiceBinder {

    /**
     * Current player; replaced on each play and nulled by releasePlayer.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void play(String url) {
        releasePlayer();
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (player == mediaPlayer) {
                    player.start();
                    setState(PlayerState.PLAYING);
                }
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                // Ignored while paused, so buffering info cannot turn a paused stream back to
                // PLAYING.
                if (player == mediaPlayer && !isPaused) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        setState(PlayerState.BUFFERING);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        setState(PlayerState.PLAYING);
                    }
                }
                return false;
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer player, int percent) {
                setBufferPercent(percent);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (player == mediaPlayer) {
                    stopStreaming();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (player == mediaPlayer) {
                    onStreamError("MediaPlayer error [" + what + "] with extra [" + extra + "]");
                }
                // true marks the error handled, so onCompletion is not called as well and the stop
                // happens only through onStreamError.
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            // Set after the data source so a player started while ducked stays silent; mediaPlayer
            // already points at this player.
            setVolume(muted ? 0f : 1f);
            mp.prepareAsync();
        } catch (Exception e) {
            // A setDataSource or prepareAsync failure is reported as a stream error, which stops
            // and releases this player.
            onStreamError(e.getMessage());
        }
    }

    @Override
    protected void releasePlayer() {
        if (mediaPlayer != null) {
            release(mediaPlayer);
            // Nulled right after handing off, so later callbacks from the old player fail the
            // identity checks.
            mediaPlayer = null;
        }
    }

    /**
     * A player still connecting can take a while to reset, so it is done off this thread.
     */
    static void release(final MediaPlayer old) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from reset is ignored so that release still runs.
                    old.reset();
                } catch (Exception e) {
                }
                old.release();
            }
        }).start();
    }

    @Override
    protected void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void pauseResumeStreaming() {
        // Pause happens only from PLAYING, so the call does nothing while BUFFERING.
        if (mediaPlayer == null) return;
        if (isPaused) {
            isPaused = false;
            audioFocus.requestFocus();
            mediaPlayer.start();
            // Resume reports PLAYING at once, without waiting for data.
            setState(PlayerState.PLAYING);
        } else if (currentState == PlayerState.PLAYING) {
            isPaused = true;
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        }
    }
}
