/*
 * Plays one on-demand URL at a time with the platform MediaPlayer for the engine base class. play
 * releases the previous player, registers the listeners, sets the source and prepares
 * asynchronously. The prepared callback applies a pending start position and starts playback. Each
 * listener checks that its player is still mediaPlayer, so callbacks from a replaced player are
 * ignored, and buffering info, completion and errors are passed on to the base's onBuffering,
 * onPlaying, onCompletion and onError.
 */
package com.renvolia.framework.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * On-demand engine on the platform MediaPlayer.
 */
public class OnDemandServiceBinderSimple extends OnDemandEngineBinder {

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
                if (player != mediaPlayer) return;
                // The seek waits for onPrepared because MediaPlayer can't seek before it is
                // prepared. Setting -1 afterwards clears the request for later plays.
                if (seekAtStartPosition > 0) {
                    player.seekTo(seekAtStartPosition);
                }
                seekAtStartPosition = -1;
                player.start();
                onPlaying();
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                // Buffering start and end are not reported while paused, so a paused item isn't
                // shown as buffering or playing.
                if (player == mediaPlayer && !paused) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        onBuffering();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        onPlaying();
                    }
                }
                return false;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (player == mediaPlayer) {
                    OnDemandServiceBinderSimple.this.onCompletion();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (player == mediaPlayer) {
                    OnDemandServiceBinderSimple.this.onError("MediaPlayer error [" + what + "] with extra [" + extra + "]");
                }
                // Returning true marks the error as handled, so MediaPlayer doesn't also call the
                // completion listener.
                return true;
            }
        });
        // setDataSource or prepareAsync can throw, for example on a bad URL or a wrong player
        // state. The message then goes to onError, and no prepared callback follows.
        try {
            mp.setDataSource(url);
            // Goes through setVolume, which now finds mediaPlayer set, so the mute state applies
            // before playback starts.
            setVolume(muted ? 0f : 1f);
            mp.prepareAsync();
        } catch (Exception e) {
            onError(e.getMessage());
        }
    }

    @Override
    protected boolean hasPlayer() {
        return mediaPlayer != null;
    }

    @Override
    protected void releasePlayer() {
        if (mediaPlayer != null) {
            StreamingServiceBinderSimple.release(mediaPlayer);
            mediaPlayer = null;
        }
    }

    @Override
    protected void pausePlayer() {
        // Uses mediaPlayer directly, so it must only be called while hasPlayer is true; the same
        // holds for resumePlayer and seekPlayer.
        mediaPlayer.pause();
    }

    @Override
    protected void resumePlayer() {
        mediaPlayer.start();
    }

    @Override
    protected void seekPlayer(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    protected void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public int getDuration() {
        // Duration and position read 0 until prepared is set, so nothing is asked of a player that
        // is still preparing.
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }
}
