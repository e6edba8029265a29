/*
 * Keeps one app-wide MediaSessionCompat and routes its transport commands to the application's
 * live-streaming and on-demand players. The first getInstance call builds the session, sets its
 * flags and extras, creates a controller over its token and registers this object as the session
 * callback. The public play, pause, stop and skip methods send commands through that controller,
 * so they reach onPlay, onPause and the other callbacks in the same way as media-button or system
 * commands. Each handler reads MainApplication state in a fixed order, on-demand first and then
 * the live stream. The application is held weakly, and every handler does nothing once it is gone.
 */
package com.renvolia.framework.utils;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.VolumeProviderCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediaSessionHandler extends MediaSessionCompat.Callback {
    /**
     * Set by the first getInstance call and reused afterwards; the application passed on later
     * calls is ignored.
     */
    private static MediaSessionHandler instance;
    private List<MediaSessionCompat.Callback> callbacks = new ArrayList<>();
    private MediaSessionCompat mSession;
    /**
     * Weak so the singleton does not keep the application alive; getContext can return null, and
     * every handle method checks for that.
     */
    private final WeakReference<MainApplication> contextWr;
    /**
     * Stays null if the controller cannot be built, in which case play, pause, stop and both skip
     * methods do nothing.
     */
    private MediaControllerCompat mController;

    /**
     * Returns the existing handler when there is one, so only the first caller's application is
     * ever bound.
     */
    public static MediaSessionHandler getInstance(MainApplication application) {
        if (MediaSessionHandler.instance == null) {
            instance = new MediaSessionHandler(application);
        }
        return instance;
    }

    private MediaSessionHandler(MainApplication application) {
        this.contextWr = new WeakReference<>(application);
        initMediaSessions();
    }

    private MainApplication getContext() {
        return contextWr.get();
    }

    /**
     * The session must exist before the controller, because the controller is built from the
     * session token; the callback is registered last.
     */
    private void initMediaSessions() {
        mSession = new MediaSessionCompat(this.getContext(), "simple player session");
        // With these flags, media buttons and transport controls are delivered to the registered
        // callback, which is this object unless setMediaSessionCallback replaces it.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Bundle extras = new Bundle();
        // Extras published to session clients, asking them to keep room for the skip-next and
        // skip-previous actions even when those actions are not currently offered.
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        this.mSession.setExtras(extras);

        // A failure here is only printed, which leaves mController null.
        try {
            mController = new MediaControllerCompat(this.getContext(), mSession.getSessionToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.mSession.setCallback(this);
    }

    /**
     * Calls setActive(true) only when the session is not already active, so repeated calls make no
     * change.
     */
    public void setActive() {
        if ((mSession != null) && (!mSession.isActive())) {
            mSession.setActive(true);
        }
    }

    public void setInactive() {
        if (mSession == null) {
            return;
        }
        mSession.setActive(false);
    }

    /**
     * Exceptions thrown by the session while applying the state are printed and swallowed.
     */
    public void setPlaybackState(PlaybackStateCompat playbackState) {
        if (mSession == null) {
            return;
        }
        Log.d("setPlaybackState : " + playbackState.toString());
        try {
            this.mSession.setPlaybackState(playbackState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setMetadata(MediaMetadataCompat metaData) {
        if (mSession == null) {
            return;
        }
        this.mSession.setMetadata(metaData);
    }

    /**
     * Goes through the controller, not straight to the player, so the command comes back through
     * onPlay and follows the same rules as an external play command.
     */
    public void play() {
        if (mController == null) {
            return;
        }
        mController.getTransportControls().play();
    }

    public void pause() {
        if (mController == null) {
            return;
        }
        mController.getTransportControls().pause();
    }

    public void stop() {
        if (mController == null) {
            return;
        }
        mController.getTransportControls().stop();
    }

    public void skipToPrevious() {
        if (mController == null) {
            return;
        }
        mController.getTransportControls().skipToPrevious();
    }

    public void skipToNext() {
        if (mController == null) {
            return;
        }
        mController.getTransportControls().skipToNext();
    }

    @Override
    public void onPlay() {
        super.onPlay();

        android.util.Log.d("MediaPlayerService", "onPlay");
        handlePlay(this.getContext());
    }

    /**
     * Paused on-demand content is resumed. If on-demand content or the stream is already playing,
     * nothing happens. Otherwise live streaming is started.
     */
    private void handlePlay(MainApplication application) {
        if (application == null) {
            return;
        }

        if (application.isOnDemandPaused()) {
            application.pauseResumeOnDemand();
            return;
        }

        if ((application.isOnDemandPlaying()) || (application.isPlaying())) {
            return;
        }

        application.startStreaming();
    }

    @Override
    public void onPause() {
        super.onPause();

        android.util.Log.d("MediaPlayerService", "onPause");
        handleOnPause(this.getContext());
    }

    /**
     * Playing on-demand content is toggled to paused. Paused on-demand content is left alone. A
     * playing live stream is stopped rather than paused, because there is no pause path for it
     * here.
     */
    private void handleOnPause(MainApplication application) {
        if (application == null) {
            return;
        }

        if (application.isOnDemandPlaying()) {
            application.pauseResumeOnDemand();
            return;
        }

        if (application.isOnDemandPaused()) {
            return;
        }

        if (!application.isPlaying()) {
            return;
        }

        application.stopStreaming();
    }

    @Override
    public void onStop() {
        super.onStop();

        android.util.Log.d("MediaPlayerService", "onStop");
        handleOnStop(this.getContext());
    }

    /**
     * Mirrors handleOnPause, except that playing on-demand content is stopped instead of paused;
     * paused on-demand content is still left as it is.
     */
    private void handleOnStop(MainApplication application) {
        if (application == null) {
            return;
        }

        if (application.isOnDemandPlaying()) {
            application.stopOnDemand();
            return;
        }

        if (application.isOnDemandPaused()) {
            return;
        }

        if (!application.isPlaying()) {
            return;
        }

        application.stopStreaming();
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();

        handleSkipNext(this.getContext());
    }

    /**
     * On-demand content takes priority whenever it is either playing or paused, and the request
     * goes to OnDemandService; otherwise the stream service is asked only while the stream is
     * playing. A missing binder or service ends the call silently.
     */
    private void handleSkipNext(MainApplication application) {
        if (application == null) {
            return;
        }

        if ((application.isOnDemandPlaying()) || (application.isOnDemandPaused())) {
            if (application.onDemandServiceBinder == null) {
                return;
            }
            OnDemandService service = (OnDemandService) application.onDemandServiceBinder.getOnDemandService();
            if (service == null) {
                return;
            }
            service.processNextRequest();
            return;
        }

        if (!application.isOnDemandPaused()) {
            if (!application.isPlaying()) {
                return;
            }
            if (application.streamingServiceBinder == null) {
                return;
            }
            StreamingService service = (StreamingService) application.streamingServiceBinder.getStreamingService();
            if (service == null) {
                return;
            }
            service.processNextRequest();
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();

        handleSkipPrevious(this.getContext());
    }

    /**
     * Same selection as handleSkipNext, but it sends a previous request to whichever service is
     * chosen.
     */
    private void handleSkipPrevious(MainApplication application) {
        if (application == null) {
            return;
        }

        if ((application.isOnDemandPlaying()) || (application.isOnDemandPaused())) {
            if (application.onDemandServiceBinder == null) {
                return;
            }
            OnDemandService service = (OnDemandService) application.onDemandServiceBinder.getOnDemandService();
            if (service == null) {
                return;
            }
            service.processPreviousRequest();
            return;
        }

        if (!application.isOnDemandPaused()) {
            if (!application.isPlaying()) {
                return;
            }
            if (application.streamingServiceBinder == null) {
                return;
            }
            StreamingService service = (StreamingService) application.streamingServiceBinder.getStreamingService();
            if (service == null) {
                return;
            }
            service.processPreviousRequest();
        }
    }

    /**
     * Passed straight to the session, so clients see the list in the order it is given.
     */
    public void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue) {
        if (mSession == null) {
            return;
        }
        mSession.setQueue(queue);
    }

    /**
     * Returns the session's own controller, not the mController field, and returns null when there
     * is no session.
     */
    public MediaControllerCompat getController() {
        if (mSession == null) {
            return null;
        }

        return mSession.getController();
    }

    /**
     * Replaces this object as the session callback; after that, onPlay and the other handlers
     * here, including the commands sent by play() and pause(), no longer run.
     */
    public void setMediaSessionCallback(MediaSessionCompat.Callback callback) {
        if (mSession == null) {
            return;
        }
        mSession.setCallback(callback);
    }

    public MediaSessionCompat.Token getSessionToken() {
        if (mSession == null) {
            return null;
        }
        return this.mSession.getSessionToken();
    }

    /**
     * Volume changes for the session are then handled by the given provider instead of a local
     * audio stream.
     */
    public void setPlaybackToRemote(VolumeProviderCompat volumeProviderCompat) {
        if (mSession == null) {
            return;
        }
        mSession.setPlaybackToRemote(volumeProviderCompat);
    }

    public void setPlaybackToLocal() {
        if (mSession == null) {
            return;
        }
        // Local playback volume is tied to the music stream.
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    }
}
