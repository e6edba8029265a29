/*
 * Runs an on-demand playlist item for an engine that only supplies play, pause, resume, seek,
 * volume and release of its own player. startStreaming saves the old item, releases the player,
 * enters BUFFERING and plays the item's URL, directly or after URL decoration; the engine then
 * calls onPlaying, onBuffering, onCompletion or onError. State goes through setState to the
 * listener and audio events. While PLAYING, a one-second task reports progress and saves it under
 * the item's id. Progress is also saved on pause, seek, stop and completion.
 */
package com.renvolia.framework.player;

import android.app.Service;
import android.os.Bundle;
import android.telephony.PhoneStateListener;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * What the on-demand engines share: an item's life from buffering to its end (then the next
 * item), pause, seek, progress (reported every second and saved per item), audio focus and the
 * notification. Each engine only drives its own player.
 */
abstract class OnDemandEngineBinder extends OnDemandServiceBinder {

    /**
     * Created in onCreate, so onCreate must run before streaming, pausing or stopping.
     */
    protected AudioFocusHelper audioFocus;
    /* The item the player holds; its progress is saved under its id */
    protected OnDemandItem playingItem;

    /**
     * Reposts itself each second only while PLAYING and not paused; on any other state it stops
     * reposting, which ends the chain.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (currentState == PlayerState.PLAYING && !paused) {
                reportProgress();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Plays the URL from seekAtStartPosition (when above 0); calls onPlaying once it sounds. */
    protected abstract void play(String url);

    protected abstract boolean hasPlayer();

    protected abstract void releasePlayer();

    protected abstract void pausePlayer();

    protected abstract void resumePlayer();

    protected abstract void seekPlayer(int position);

    protected abstract void setVolume(float volume);

    @Override
    void onCreate(Service service) {
        super.onCreate(service);
        audioFocus = new AudioFocusHelper(appContext, this);
    }

    @Override
    public void startStreaming() {
        // A missing playlist or an index outside it makes the start a no-op.
        if (playlist == null || playlistIdx < 0 || playlistIdx >= playlist.size()) return;
        // While a pre-roll URL is set and not yet playing, the start goes to the pre-roll and the
        // item waits.
        if (preRollUrl != null && !preRollPlaying) {
            startPreRoll();
            return;
        }
        handler.removeCallbacks(progressTask);
        // The old item is saved before release because its position is read from the player.
        if (hasPlayer() && prepared) {
            saveProgress(getPosition(), getDuration());
        }
        releasePlayer();
        // The base registers the headphones receiver on every start; one registration is kept
        unregisterNoisyReceiver();
        super.startStreaming();
        playingItem = playlist.get(playlistIdx);
        paused = false;
        prepared = false;
        // BUFFERING is set before playing so onOnDemandUrlDecorated can tell the start is still
        // pending.
        setState(PlayerState.BUFFERING);
        lock(true);
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setPlaylistIdx(playlistIdx);
        }
        String url = getMediaURL();
        // With a decorator, playback starts later in onOnDemandUrlDecorated.
        if (urlDecorationListener != null) {
            urlDecorationListener.decorateOnDemandUrl(url, this);
        } else {
            play(url);
        }
        updateNotification();
        showNotification();
    }

    @Override
    public void onOnDemandUrlDecorated(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A decorated URL is dropped if streaming stopped meanwhile or a player already
                // exists.
                if (currentState == PlayerState.BUFFERING && !hasPlayer()) {
                    play(url);
                }
            }
        });
    }

    protected void setState(PlayerState state) {
        currentState = state;
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(state);
        }
        fireAudioEvent(state);
    }

    /** The player has started (or carries on after buffering). */
    protected void onPlaying() {
        prepared = true;
        setState(PlayerState.PLAYING);
        // Removed before posting so only one progress chain runs.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 1000);
        updateNotification();
        showNotification();
        updateRemoteControlPlayerState(PlayerState.PLAYING);
    }

    protected void onBuffering() {
        // Only PLAYING moves back to BUFFERING, so paused or stopped states are not overwritten.
        if (currentState == PlayerState.PLAYING) {
            setState(PlayerState.BUFFERING);
        }
    }

    /** The item has played to its end: it is saved as played, and the next item starts, if any. */
    protected void onCompletion() {
        handler.removeCallbacks(progressTask);
        // Saving position equal to duration records the item as fully played.
        saveProgress(getDuration(), getDuration());
        next();
        // When next() has not put the binder back into BUFFERING, no new item started, so playback
        // stops.
        if (currentState != PlayerState.BUFFERING) {
            stopStreaming();
        }
    }

    protected void onError(String message) {
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setError(message);
        }
        setState(PlayerState.ERROR);
        stopStreaming();
    }

    /** An item is under way: buffering, playing or paused. */
    @Override
    public boolean isPlaying() {
        return currentState == PlayerState.BUFFERING || currentState == PlayerState.PLAYING || currentState == PlayerState.PAUSED;
    }

    @Override
    public void pauseResumeStreaming() {
        // Before the player is prepared the call is ignored.
        if (!hasPlayer() || !prepared) return;
        if (paused) {
            paused = false;
            // Focus is requested before resuming the player.
            tryToGetAudioFocus();
            resumePlayer();
            setState(PlayerState.PLAYING);
            handler.postDelayed(progressTask, 1000);
        } else {
            paused = true;
            pausePlayer();
            handler.removeCallbacks(progressTask);
            saveProgress(getPosition(), getDuration());
            setState(PlayerState.PAUSED);
        }
        updateNotification();
        super.pauseResumeStreaming();
    }

    @Override
    public void stopStreaming() {
        handler.removeCallbacks(progressTask);
        // Saved before release, while the position can still be read.
        if (hasPlayer() && prepared) {
            saveProgress(getPosition(), getDuration());
        }
        releasePlayer();
        paused = false;
        prepared = false;
        lock(false);
        giveUpAudioFocus();
        // Skipped when already STOPPED or IDLE, so no duplicate STOPPED event is fired.
        if (currentState != PlayerState.STOPPED && currentState != PlayerState.IDLE) {
            setState(PlayerState.STOPPED);
        }
        hideNotification();
        updateRemoteControlPlayerState(PlayerState.STOPPED);
    }

    /** Seeks the playing item; before it plays, the position is where it will start. */
    @Override
    public void seekTo(int position) {
        // Example: seekTo(30000) before preparing stores 30000, and play starts the item there.
        if (!prepared) {
            seekAtStartPosition = position;
            return;
        }
        super.seekTo(position);
        seekPlayer(position);
        saveProgress(position, getDuration());
    }

    @Override
    public void mute() {
        muted = true;
        setVolume(0f);
    }

    @Override
    public void unMute() {
        muted = false;
        setVolume(1f);
    }

    @Override
    void tryToGetAudioFocus() {
        audioFocus.requestFocus();
    }

    @Override
    void giveUpAudioFocus() {
        audioFocus.abandonFocus();
    }

    @Override
    public void clean() {
        stopStreaming();
        unregisterNoisyReceiver();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        onDestroy();
    }

    private void unregisterNoisyReceiver() {
        // unregisterReceiver throws IllegalArgumentException when not registered; swallowing it
        // lets this run any number of times.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    private void reportProgress() {
        int position = getPosition();
        int duration = getDuration();
        // The long product avoids int overflow past about 21.47 million ms; example: 90000 of
        // 180000 gives 50, and duration 0 gives 0.
        int percent = duration > 0 ? (int) (position * 100L / duration) : 0;
        Bundle data = new Bundle();
        data.putInt("progressPercent", percent);
        data.putInt("progressMs", position);
        data.putInt("durationMs", duration);
        fireAudioEvent(PlayerState.PROGRESS, data);
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setProgressPercent(percent);
        }
        // Saving on every tick keeps the stored resume point at most a second old.
        saveProgress(position, duration);
    }

    private void saveProgress(int position, int duration) {
        // Nothing is saved without an item or info manager, or while the duration is not positive.
        if (infoManager != null && playingItem != null && duration > 0) {
            infoManager.updateOnDemandInfo(playingItem.id, position, duration);
        }
    }
}
