/*
 * Bridges a car media browser client to the app's live stream and on-demand players, both reached
 * through the MainApplication singleton. A root request decides between a cold start, which
 * initialises the framework and waits for onFrameworkInitialised, and a warm start, which resets
 * playback and replays waiting work. Browse requests are held as a pending result until the app
 * reports it is ready. After binding, MediaSessionCallback routes transport controls into the
 * play, pause, stop and skip handlers. Those handlers drive the players and then push metadata and
 * playback state to the shared MediaSessionHandler, using the shared fields mState,
 * nowPlayingQueue and mCurrentIndexOnQueue.
 */
package com.renvolia.framework.androidauto;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.renvolia.framework.androidauto.tts.TextToSpeechManager;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.OnDemandServiceListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.player.StreamingServiceListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * LIVE and OD are the request object types given to handlePlayLiveRequest and handlePlayODRequest.
 * Those handlers only check that the object is non-null and then play from the current queue. The
 * service listens to both player services and to framework initialisation, so player state changes
 * reach setState.
 */
public abstract class AimAndroidAutoService<LIVE, OD> extends MediaBrowserServiceCompat implements Observer, OnDemandServiceListener, StreamingServiceListener, MainApplication.FrameworkInitialisedListener {

    // initialised
    private MainApplication app;
    /**
     * onGetRoot uses this to choose between a cold and a warm start. onLoadChildren uses it to
     * decide whether to answer a browse request at once or detach the result.
     */
    public abstract boolean isAppInitialised();

    // basic overrideable resource location vars
    protected String configUrl;
    /**
     * configResId is passed together with configUrl to setConfigLocation before the framework is
     * initialised on a cold start.
     */
    protected int configResId;
    /**
     * onGetRoot passes this value to onAppStart, and onAppStart clears it. So the warm-start reset
     * of players and state runs only on the first root request this instance sees.
     */
    protected boolean firstRun = true;

    // Pending client/res vars
    private String clientPackageName;
    /**
     * clientUid and clientPackageName are recorded in onGetRoot so that onUnbind can ask the
     * PackageValidator whether the caller was allowed.
     */
    private int clientUid;
    /**
     * Only the most recent browse request is kept. Each call to onLoadChildren or a deferring
     * loadDirectory overwrites both pending fields.
     */
    private String pendingParentId;
    /**
     * Holds a result that has been detached but not yet sent. executePendingOperations clears it
     * before replaying the load, so the same result is not replayed twice.
     */
    private Result<List<MediaBrowserCompat.MediaItem>> pendingResult;
    private PackageValidator packageValidator;
    /**
     * Set in onGetRoot. onDestroy stops players and releases resources only while this is true,
     * and then clears it.
     */
    private boolean androidAutoConnected;

    // Now Playing Queue vars
    @NonNull
    protected QueueHelper.QueueWrapper nowPlayingQueue = new QueueHelper.QueueWrapper();
    /**
     * Maps a queue item's media id to its full metadata. getCurrentContentMetaData returns null
     * while this map is null or has no entry for the id.
     */
    protected HashMap<String, MediaMetadataCompat> mCurrentList;
    /**
     * This index is not kept in range by itself. skipToNext and skipToPrevious move it before
     * checking, and lookups may leave it negative. Readers therefore pass it through
     * QueueHelper.isIndexPlayable or check bounds first.
     */
    protected int mCurrentIndexOnQueue;

    // Play state vars
    private int mState;
    /**
     * True from onBind until onUnbind.
     */
    protected boolean bound;
    /**
     * Created in onCreate only when a WifiManager is available. relaxResources releases it when it
     * is held.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Used to request music focus in playRequestFromQueue and to abandon that focus in onUnbind.
     * It stays unset if onCreate returned early.
     */
    protected AudioManager am;
    public boolean haveAudioFocus = false;
    /**
     * Set when a focus loss stops playback, so the next focus gain restarts the stream or resumes
     * on-demand content.
     */
    boolean playbackWasStoppedOnFocusChange;
    /**
     * Set when a duck request mutes the app. On the next gain this takes precedence over the
     * stopped flag, and the app is only unmuted.
     */
    boolean playbackWasMutedOnFocusChange;
    /**
     * Time in milliseconds of the last focus gain or granted request; 0 means none since the last
     * acted-on loss. A loss within 1000 ms of this time is ignored.
     */
    long lastFocusGainMS = 0;

    // extendable methods
    public abstract void addCustomActions(PlaybackStateCompat.Builder playbackStateBuilder);
    protected abstract void playFromMediaId(String mediaId, Bundle extras);
    /**
     * A null return sends an empty list. first == true keeps the request detached and pending.
     * first == false sends second as the children and records a page view.
     */
    protected abstract Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(final String parentId);
    protected abstract String getNowPlayingImage();
    protected abstract String getODNowPlayingImage();
    /**
     * first is used as the title and second as the artist for live content. A null pair or a null
     * title falls back to the track's stored title.
     */
    protected abstract Pair<String, String> getNowPlayingText();
    protected abstract Pair<String, String> getODNowPlaying();
    /**
     * Runs when the framework reports STATUS_INITIALISED, or directly from a cold start when the
     * framework is already initialised or initialising.
     */
    protected abstract void initialiseApp();

    // show progress update handler
    private Handler showProgressUpdateHandler;

    // service start types (cold = no service running / no activity, warm = launch from running activity)
    enum StartType {
        /**
         * WARM is chosen whenever the subclass, or the framework, is already initialised or is
         * initialising.
         */
        WARM,
        COLD
    }

    /**
     * Only STATUS_INITIALISED leads to initialiseApp. Any other status is ignored, so browse
     * requests stay detached.
     */
    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus initStatus, Object argument) {
        Log.d("Android Auto : onFrameworkInitialised " + initStatus);
        switch (initStatus) {
            case STATUS_INITIALISED:
                Log.d("FRAMEWORK_INITIALISED");
                initialiseApp();
                break;
            default:
                break;
        }
    }

    /**
     * When no MainApplication instance exists, this returns before the wifi lock, audio manager,
     * initial playback state and text-to-speech are set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("Android Auto : onCreate");

        this.app = MainApplication.getInstance();

        if (this.app == null) {
            return;
        }

        WifiManager wifiManager = (WifiManager) this.app.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // A full-mode lock is created here but not acquired.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MusicDemo_lock");
        }

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Bundle extras = new Bundle();
        boolean alwaysReserveSpace = true;
        extras.putBoolean(
                "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT",
                alwaysReserveSpace);
        extras.putBoolean(
                "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS",
                alwaysReserveSpace);

        // Publishes the first session state. mState still holds its default 0, which is
        // PlaybackStateCompat.STATE_NONE.
        updatePlaybackState(null);

        // The speech engine is initialised here with the locale from getLocale, so speak can use
        // it later. The init status is only logged.
        TextToSpeechManager.getInstance().init(this.app, new TextToSpeechManager.TextToSpeechManagerInitListener() {
            @Override
            public void onInit(int initStatus) {
                Log.d("TTS init status: " + initStatus);
            }
        }, getLocale());
    }

    /**
     * The caller's package name and uid are stored for onUnbind. A cold or warm start is
     * triggered, and the same browse root is returned to any caller.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {

        Log.d("Android Auto : onGetRoot(clientPackageName: " + clientPackageName + " ,clientUid: " + clientUid + ", Bundle rootHints)");
        this.clientPackageName = clientPackageName;
        this.clientUid = clientUid;
        this.packageValidator = new PackageValidator(this);
        this.app = MainApplication.getInstance();


        // Example: a fresh process with nothing initialised takes COLD. If the activity already
        // started or finished framework initialisation, WARM is taken.
        if (!isAppInitialised() && !app.frameworkInitialised && !app.frameworkInitialising) {
            onAppStart(StartType.COLD, firstRun);
            firstRun = false;
        } else {
            onAppStart(StartType.WARM, firstRun);
        }

        // by default always allow android Auto local and remote pkg
        androidAutoConnected = true;
        // "__ROOT__" is the id a client first passes back as parentId to onLoadChildren. The null
        // extras mean no root hints are returned.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * Called on cold or warm start of the app
     * @param startType
     * @param firstRun
     */
    public void onAppStart(final StartType startType, final Boolean firstRun) {
        // The firstRun parameter holds the caller's value. The field is cleared right after, so
        // later calls from onGetRoot pass false.
        Log.d("Android Auto : onAppStart(" + startType + "," + firstRun + ")");
        this.firstRun = false;

        switch (startType) {
            case COLD:
                // From onGetRoot this branch is reached only when neither flag is set, so
                // initialiseFramework runs. initialiseApp runs only if the flags changed in
                // between.
                if (!app.frameworkInitialised && !app.frameworkInitialising) {
                    initialiseFramework();
                } else {
                    initialiseApp();
                }
                break;
            case WARM:
                // A warm first run stops whatever the app was playing and marks playback stopped.
                // appInitialised then replays any pending browse request and publishes fresh
                // metadata and state.
                if (firstRun) {
                    app.stopStreaming();
                    app.stopOnDemand();
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    appInitialised();
                }
                break;
        }
    }

    /**
     * preloads an OD queue
     * @param queue
     * @param mediaId
     */
    protected void preLoadQueue(@Nullable final ArrayList<MediaSessionCompat.QueueItem> queue, final String mediaId) {
        // Replaces the queue and the stored media id; null clears both. mCurrentIndexOnQueue is
        // not reset here.
        Log.d("Android Auto : preLoadQueue " + mediaId);
        nowPlayingQueue.setPlayingQueue(queue);
        nowPlayingQueue.setMediaId(mediaId);
    }

    /**
     * initialises the base framework of TIA
     */
    protected void initialiseFramework() {
        // The config location must be set before initFramework reads it. Passing this as the
        // listener routes completion to onFrameworkInitialised.
        Log.d("Android Auto : initialiseFramework");
        app.setConfigLocation(configUrl, configResId);
        app.initFramework(this);
    }

    /**
     * Called when a client requests the children of a parent id
     * @param parentId
     * @param result
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // When the app is not ready, detach tells the browser library the answer will come later.
        // executePendingOperations sends it once appInitialised runs.
        Log.d("Android Auto : onLoadChildren(" + parentId + ")");
        pendingParentId = parentId;
        pendingResult = result;
        if (isAppInitialised()) {
            loadDirectory(pendingParentId, pendingResult);
        } else {
            result.detach();
        }
    }

    /**
     * loads the correct requested content based on the parentIs provided from onLoadChildren
     * @param parentId
     * @param result
     */
    private void loadDirectory(@NonNull final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // When called from executePendingOperations with an already detached result, a second
        // detach throws IllegalStateException. That exception is caught, and the result stays
        // pending.
        Log.d("Android Auto : loadDirectory(" + parentId + ")");

        final Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children = getChildren(parentId);

        if (children != null) {
            if (children.first) {
                pendingParentId = parentId;
                pendingResult = result;
                try {
                    // The result is stored again so that a later executePendingOperations call can
                    // send the children once they have loaded.
                    result.detach();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Log.d("SEND_RESULT");
                    // sendResult throws IllegalStateException if this result was already sent. The
                    // catch keeps a repeated answer from crashing the service.
                    result.sendResult(children.second);
                    onPageView(parentId);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                Log.d("SEND_RESULT");
                // A null pair from getChildren is answered with an empty list rather than left
                // pending.
                result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped when either the app or its analytics object is missing, so browsing never fails on
     * analytics.
     */
    protected void onPageView(final String path) {
        if (app != null && app.analytics != null) {
            app.analytics.sendAnalyticsPageView(path, null);
        }
    }

    /**
     * Call once TIA is initialised
     */
    protected void appInitialised() {
        // The pending browse request is flushed before the queue is cleared. Afterwards the
        // session gets metadata and a STOPPED state for an empty queue.
        Log.d("Android Auto : appInitialised");
        executePendingOperations();
        // Marks car mode on in the app. onUnbind turns it off again.
        MainApplication.getInstance().setAndroidAutoEnabled(true);
        mState = PlaybackStateCompat.STATE_STOPPED;

        preLoadQueue(null, null);
        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * executes a load request left pending by onLoadChildren (e.g. when TIA was not yet initialised)
     */
    protected void executePendingOperations() {
        // Both pending fields must be set. pendingParentId is kept, so a deferred load can be
        // replayed with the same id.
        Log.d("Android Auto : executePendingOperations()");
        if (pendingParentId != null && pendingResult != null) {
            Log.d("executePendingOperations: parentId: " + pendingParentId);
            final Result<List<MediaBrowserCompat.MediaItem>> result = pendingResult;
            // cleared first: loadDirectory keeps the result pending again while the children load
            pendingResult = null;
            loadDirectory(pendingParentId, result);
        }
    }

    // Streaming service listener methods
    @Override
    public void setBufferPercent(int bufferProgress) {
        // Buffer progress is only logged and is not reflected in the session state.
        Log.d("Android Auto : setBufferPercent " + bufferProgress);

    }

    /**
     * Progress and playlist index updates are only logged. For on-demand content, the position
     * comes from getOnDemandPosition whenever state is published.
     */
    @Override
    public void setProgressPercent(int percent) {
        Log.d("Android Auto : setProgressPercent " + percent);

    }

    @Override
    public void setPlaylistIdx(int playlistIdx) {
        Log.d("Android Auto : setPlaylistId " + playlistIdx);

    }

    @Override
    public void setState(final StreamingApplication.PlayerState state) {
        // Maps the player state to a session state, then republishes metadata and state. Example:
        // ERROR while an on-demand item is loaded gives STATE_PAUSED, so it can be resumed; ERROR
        // on live gives STATE_STOPPED.
        Log.d("Android Auto : setState " + state);
        switch (state) {
            case BUFFERING:
                mState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PAUSED:
                mState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case STOPPED:
                mState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case PLAYING:
                mState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case ERROR:
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;
            default:
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;
        }

        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * updates the playback state of the session
     * @param error - null / error
     */
    protected void updatePlaybackState(final String error) {
        // The position is the on-demand position, or PLAYBACK_POSITION_UNKNOWN for live. A
        // non-null error also changes mState to STATE_ERROR, and it stays that way until some
        // other code assigns mState.
        Log.d("Android Auto : updatePlaybackState, setting session playback state to " + mState);

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (app.currentOnDemand != null) {
            position = app.getOnDemandPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            mState = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed 1.0 with the current elapsed-realtime timestamp lets clients extrapolate the
        // position between updates.
        stateBuilder.setState(mState, position, 1.0f, SystemClock.elapsedRealtime());

        stateBuilder.setBufferedPosition(6000);

        // Set the activeQueueItemId if the current index is valid.
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        // The active queue item is set only when the index points to a playable entry. Otherwise
        // clients see no highlighted item.
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            MediaSessionCompat.QueueItem item = queue.get(mCurrentIndexOnQueue);
            stateBuilder.setActiveQueueItemId(item.getQueueId());
        }

        stateBuilder.setActions(getAvailableActions());
        // Subclass custom actions are added to the same builder before it is built, so they appear
        // in the same state update.
        addCustomActions(stateBuilder);
        // The state goes to the shared MediaSessionHandler, whose session token is handed to
        // clients in onBind.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackState(stateBuilder.build());

    }

    /**
     * returns available actions based on if playing streaming or OD
     * @return the bitfield of available actions
     */
    protected long getAvailableActions() {

        // Trace: live playing gives STOP, FAST_FORWARD, REWIND, PLAY_FROM_MEDIA_ID and
        // PLAY_FROM_SEARCH. On-demand paused gives PLAY plus the two PLAY_FROM actions. A
        // three-item queue at index 2 adds only SKIP_TO_PREVIOUS.
        Log.d("Android Auto : getAvailableActions");
        long actions = PlaybackStateCompat.ACTION_PLAY;

        if (app.currentOnDemand == null) {
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
                // This assignment replaces ACTION_PLAY rather than adding to it. So play and stop,
                // or play and pause, are never offered together.
                actions = PlaybackStateCompat.ACTION_STOP;
            }

            actions |=
                    PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_REWIND;
        } else {
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
                actions = PlaybackStateCompat.ACTION_PAUSE;
            }
        }

        actions |=
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null && !queue.isEmpty()) {
            // Previous is offered only after the first item, and next only before the last.
            // Skipping itself still wraps or clamps when called.
            if (mCurrentIndexOnQueue > 0) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if (mCurrentIndexOnQueue < queue.size() - 1) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }

        return actions;
    }

    /**
     * gets the current metadata for the nowPlaying content
     * @return the mediaMetadata for the current track
     */
    protected @Nullable MediaMetadataCompat getCurrentMetadata() {
        // The media id is taken from the current queue item and looked up in mCurrentList. Text
        // and image are then chosen for live or on-demand content, falling back to the track's
        // title and album art. Artist has no fallback, and duration stays -1 for live.
        Log.d("Android Auto : getCurrentMetadata");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (!QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            Log.e("Can't retrieve current metadata.");
            // An unplayable index republishes state before returning null, so the active queue
            // item is dropped from the session.
            updatePlaybackState(null);
            return null;
        }
        String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
        if (mediaId == null) {
            return null;
        }

        // get metadata for the content
        MediaMetadataCompat track = getCurrentContentMetaData(mediaId);

        if (track == null) {
            return null;
        }

        final String trackId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        long duration = -1;

        // A map entry whose own media id differs from its key is treated as a broken invariant,
        // and an IllegalStateException is thrown.
        if (!mediaId.equals(trackId)) {
            throw new IllegalStateException("track ID (" + trackId + ") should match mediaId (" + mediaId + ")");
        }

        Pair<String, String> textData = null;
        String imageUrl = null;

        if (app.currentOnDemand == null) {
            textData = getNowPlayingText();
            imageUrl = getNowPlayingImage();
        } else {
            textData = getODNowPlaying();
            duration = getODDuration();
            imageUrl = getODNowPlayingImage();
        }

        String title = null;
        String artist = null;

        if (textData != null) {
            title = textData.first;
            artist = textData.second;
        }

        if (imageUrl == null) {
            imageUrl = track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }

        if (title == null) {
            title = track.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        }

        return MetaDataHelper.createNowPlayingMediaMetaData(trackId, artist, duration, imageUrl, title);
    }

    /**
     * handles a playLive request based on the LIVE object
     * @param object - LIVE Object
     */
    protected void handlePlayLiveRequest(final LIVE object) {
        // Nothing happens without a streaming binder. The object's content is not read; playback
        // starts from whatever the queue and app currently hold.
        Log.d("Android Auto : handlePlayLiveRequest");
        if (object != null && app.streamingServiceBinder != null) {
            playRequestFromQueue();
        }
    }

    /**
     * handles a playOD request based on the OD object
     * @param object - OD Object
     */
    protected void handlePlayODRequest(final OD object) {
        Log.d("Android Auto : handlePlayODRequest");
        if (object != null && app.onDemandServiceBinder != null) {
            playRequestFromQueue();
        }
    }

    /**
     * gets the duration of the On demand content playing
     * @return
     */
    private long getODDuration() {
        // Returns -1 when no on-demand item is loaded, which matches the duration used for live
        // metadata.
        Log.d("Android Auto : getODDuration");
        long duration = -1;
        if (app.currentOnDemand != null) {
            duration = app.getOnDemandDuration();
        }
        return duration;
    }

    /**
     * Updates the metadata
     *
     * @param metadata
     */
    protected void updateMetadata(final MediaMetadataCompat metadata) {
        // A null value is ignored, so the session keeps showing the previous metadata.
        Log.d("Android Auto : updateMediaMetaData");
        if (metadata == null) {
            return;
        }
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMetadata(metadata);
    }

    /**
     * provides track data for a mediaID
     * @param mediaId
     * @return
     */
    protected MediaMetadataCompat getCurrentContentMetaData(final String mediaId) {
        // Overridable lookup used by getCurrentMetadata. By default it reads mCurrentList and
        // returns null for a null id, a null map or a missing key.
        Log.d("Android Auto : getCurrentContentMetaData " + mediaId);
        MediaMetadataCompat track = null;
        if (mediaId == null) {
            return null;
        }
        if (mCurrentList != null) {
            track = mCurrentList.get(mediaId);
        }
        return track;
    }

    // Streaming service listener methods
    @Override
    public void setError(String errorMessage) {
        // Player errors are only logged here. The session shows an error only when
        // updatePlaybackState receives a message.
        Log.d("Android Auto : setError " + errorMessage);
    }

    // Streaming Service Listener method
    @Override
    public void update(Observable o, Object arg) {
        // Observer notifications are logged and otherwise ignored.
        Log.d("Android Auto : update");
    }

    // Streaming Service Listener method
    @Override
    public void setTimeToFillBuffer(long timeToFillBuffer) {
        Log.d("Android Auto : setTimeToFillBuffer");
    }

    @Override
    public void setMetadata(@Nullable String metaDataTitle) {
        Log.d("Android Auto : setMetaData " + metaDataTitle);
    }

    /**
     * handles a play/pause request based on the current state of the application
     */
    protected void handlePlayPauseRequest() {
        // Trace: live playing leads to handlePauseResumeRequest, which stops the stream. On-demand
        // playing and not paused is paused. On-demand paused is resumed. Anything else starts
        // playback through playRequestFromQueue.
        Log.d("Android Auto : handlePlayPauseRequest");
        if (app.isPlaying() || (app.isOnDemandPlaying() && !app.isOnDemandPaused())) {
            handlePauseResumeRequest();
        } else {
            if (app.currentOnDemand != null && app.isOnDemandPaused()) {
                handlePauseResumeRequest();
            } else {
                playRequestFromQueue();
            }
        }
    }

    /**
     * handles a pause resume request based on if playing content is OD or streaming
     */
    protected void handlePauseResumeRequest() {
        // For on-demand content, mState is set to the expected result before the toggle, so
        // playing becomes PAUSED. Live has no pause, so it is stopped and its listeners and lock
        // are released.
        Log.d("Android Auto : handlePauseResumeRequest");
        if (app.currentOnDemand != null) {
            mState = app.isOnDemandPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
            app.pauseResumeOnDemand();
        } else {
            app.stopStreaming();
            relaxResources();
            mState = PlaybackStateCompat.STATE_STOPPED;
        }
        updatePlaybackState(null);
    }

    /**
     * handles a stop request based on the state of the stream playing
     */
    private void handleStopRequest() {
        // currentOnDemand is cleared after stopping, so later state and action calculations treat
        // the content as live until an item is loaded again.
        Log.d("Android Auto : handleStopRequest");
        if (app.currentOnDemand != null) {
            app.stopOnDemand();
        } else {
            app.stopStreaming();
        }
        app.currentOnDemand = null;

        mState = PlaybackStateCompat.STATE_STOPPED;

        relaxResources();
        updatePlaybackState(null);
    }

    /**
     * handles a play request from queue
     */
    protected void playRequestFromQueue() {
        // If live is already playing, the method returns without restarting the stream. Otherwise
        // both players are stopped and focus is requested. Then either the on-demand item is
        // started or toggled, or the stream is started.
        Log.d("Android Auto : playRequestFromQueue");

        if (app.currentOnDemand == null && app.isPlaying()) {
            return;
        }

        app.stopStreaming();
        app.stopOnDemand();
        // Focus is requested after both players are stopped. A refused request does not prevent
        // the playback below.
        if (am.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // a granted request brings no gain callback
            lastFocusGainMS = System.currentTimeMillis();
        }

        if (app.currentOnDemand != null) {
            if (app.isOnDemandStopped()) {
                // A stopped on-demand item starts at getOnDemandStartPosition. An item that is not
                // stopped is toggled with pauseResumeOnDemand instead.
                app.startOnDemand(getOnDemandStartPosition(app.currentOnDemand));
            } else {
                app.pauseResumeOnDemand();
            }
        } else {
            if (!app.isPlaying()) {
                app.startStreaming();
            }
        }

        // BUFFERING is published right away. The players' later setState callbacks replace it with
        // the real state.
        mState = PlaybackStateCompat.STATE_BUFFERING;

        // Both players now report to this service. relaxResources undoes this and hands the
        // streaming listener back to the app.
        app.setOnDemandServiceListener(this);
        if (app.streamingServiceBinder != null) {
            app.streamingServiceBinder.setListener(this);
        }

        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * By default every on-demand item starts from position 0.
     */
    protected int getOnDemandStartPosition(OnDemandItem item) {
        // can be overridden for 'already played' track info
        return 0;
    }

    /**
     * Handles the relationships with the app, ends any listeners, wifi locks etc
     */
    protected void relaxResources() {
        // Releases the wifi lock only when it is held. It also detaches this service as the
        // on-demand listener and gives the streaming listener back to the app.
        Log.d("Android Auto : relax resources");
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        app.setOnDemandServiceListener(null);
        if (app.streamingServiceBinder != null) {
            app.streamingServiceBinder.setListener(app);
        }
    }

    /**
     * handles the play request
     */
    protected void play() {
        // Acts only with a non-empty queue. The check reads as isPlaying() || (isOnDemandPlaying()
        // && !isOnDemandPaused()), so a paused on-demand item falls through to be resumed.
        Log.d("Android Auto : play");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            if (app.isPlaying() || app.isOnDemandPlaying() && !app.isOnDemandPaused()) {
                return;
            }
            handlePlayPauseRequest();
        }
    }

    /**
     * skips to a Queue item based on the queueId passed in
     * @param queueId
     */
    protected void skipToItemInQueue(final long queueId) {
        Log.d("Android Auto : skipToItemInQueue " + queueId);

        // A paused state is changed to STOPPED before the jump, the same as in onPlayFromMediaId.
        if (mState == PlaybackStateCompat.STATE_PAUSED) {
            mState = PlaybackStateCompat.STATE_STOPPED;
        }

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            // An id not found in the queue gives a negative index, which is clamped to the first
            // item.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, queueId);
            if (mCurrentIndexOnQueue < 0) {
                mCurrentIndexOnQueue = 0;
            }

            String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();

            if (mediaId != null) {
                // Queue media ids are expected as "id|type". For example, "42|track" calls
                // playRequestFromQueue("42", nowPlayingQueue, "track"). Any other shape is ignored
                // without playing.
                String[] splitId = mediaId.split("\\|");
                if (splitId.length == 2) {
                    playRequestFromQueue(splitId[0], nowPlayingQueue, splitId[1]);

                }
            }
        }
    }

    /**
     * pauses current playback - Only register if playback is in progress, else ignore (i.e. if STREAMING + OD null),
     * if stream is stopped then ignore else pause content
     */
    protected void pause() {
        // Ignored when nothing is playing. Otherwise handlePlayPauseRequest pauses on-demand
        // content or stops the live stream.
        Log.d("Android Auto : pause");
        if (app.isPlaying() || app.isOnDemandPlaying()) {
            handlePlayPauseRequest();
        }
    }

    /**
     * stops content
     */
    protected void stop() {
        // Stops whichever player is active, clears the on-demand item and releases resources.
        handleStopRequest();
    }

    /**
     * skips to the next item on the queue
     */
    protected void skipToNext() {
        // Example with three items: index 2 becomes 3 and wraps to 0. With a null queue the index
        // still increments, and isIndexPlayable decides whether to stop.
        Log.d("Android Auto : skipToNext");

        mCurrentIndexOnQueue++;

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null && mCurrentIndexOnQueue >= queue.size()) {
            // This sample's behavior: skipping to next when in last song returns to the first song.
            mCurrentIndexOnQueue = 0;
        }

        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (queue != null && !queue.isEmpty()) {
                String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
                if (mediaId != null) {
                    String[] splitId = mediaId.split("\\|");
                    if (splitId.length == 2) {
                        playRequestFromQueue(splitId[0], nowPlayingQueue, splitId[1]);

                    }
                }
            }
        } else {
            Log.e("skipToNext: cannot skip to next. next Index=" +
                    mCurrentIndexOnQueue + " queue length=" +
                    (queue == null ? "null" : queue.size()));
            // If the new index cannot be played, playback is stopped completely rather than left
            // on the old item.
            handleStopRequest();
        }
    }

    /**
     * skips to the previous item on the queue
     */
    protected void skipToPrevious() {
        // Example: index 0 becomes -1 and is clamped back to 0, so the first item restarts. Only a
        // non-null queue is clamped.
        Log.d("Android Auto : skipToPrevious");

        mCurrentIndexOnQueue--;

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null && mCurrentIndexOnQueue < 0) {
            // This sample's behavior: skipping to previous when in first song restarts the first song.
            mCurrentIndexOnQueue = 0;
        }
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (queue != null && !queue.isEmpty()) {
                String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();

                if (mediaId != null) {
                    String[] splitId = mediaId.split("\\|");
                    if (splitId.length == 2) {
                        playRequestFromQueue(splitId[0], nowPlayingQueue, splitId[1]);

                    }
                }
            }
        } else {
            Log.e("skipToPrevious: cannot skip to previous. previous Index=" +
                    mCurrentIndexOnQueue + " queue length=" +
                    (queue == null ? "null" : queue.size()));
            handleStopRequest();
        }
    }

    /**
     * handles a custom action of the user
     * @param action
     * @param extras
     */
    protected void customAction(final String action, final Bundle extras) {
        // The default only logs. Actions added in addCustomActions arrive here by name.
        Log.d("Android Auto : customAction " + action);
        // if custom action required override this method in your implementation of this service
    }

    /**
     * handles a search request made by the user
     * @param query
     * @param extras
     */
    protected void search(String query, Bundle extras) {
        // By default every search reports no results by voice and starts no playback.
        speak("No results found for " + query);
    }

    /**
     * speaks the text back to the user
     * @param text
     */
    protected void speak(final String text) {
        // A null text returns before muting. Otherwise the app is muted for the utterance and
        // unmuted when speech ends or fails.
        Log.d("Android Auto : speak " + text);
        if (text == null) {
            return;
        }
        app.mute();

        TextToSpeechManager.getInstance().speak(text, new TextToSpeechManager.TextToSpeechManagerProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                app.unMute();
            }

            @Override
            public void onError(String utteranceId) {
                app.unMute();
            }
        }, getLocale());
    }

    /**
     * get the locale to use for language requests to Android Auto
     * @return
     */
    protected Locale getLocale() {
        // The default device locale is used both for initialising text-to-speech and for each
        // spoken message.
        Log.d("Android Auto : getLocale");
        return Locale.getDefault();
    }

    protected void startPlayingQueue(String mediaID) {
        // A queue with fewer than two items is published to the session as null. The index is
        // found by the same "id|type" key the skip methods split, and then the subclass starts
        // that item.
        Log.d("Android Auto : startPlayingQueue");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(queue.size() < 2 ? null : queue);

            String newMediaId = MediaIDHelper.extractMusicIDFromMediaID(mediaID);
            String newMusicType = MediaIDHelper.extractMusicTypeFromMediaID(mediaID);
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, newMediaId + "|" + newMusicType);

            playRequestFromQueue(newMediaId, nowPlayingQueue, newMusicType);

        }
    }

    protected void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue, String musicTypeFromMediaId) {
        // The second argument is stored as the wrapper's media id, as in preLoadQueue. The current
        // index is not reset.
        Log.d("Android Auto : setQueue");
        nowPlayingQueue.setPlayingQueue(queue);
        nowPlayingQueue.setMediaId(musicTypeFromMediaId);
    }

    /**
     * Called by the skip methods and startPlayingQueue with the id and type parts of a queue
     * item's media id.
     */
    protected abstract void playRequestFromQueue(final String stringId, final QueueHelper.QueueWrapper queueWrapper, String musicType);

    @Override
    public void onDestroy() {
        Log.d("Android Auto : onDestroy");
        super.onDestroy();
        // Players are stopped and resources released only if a root was handed out since the last
        // destroy.
        if (androidAutoConnected) {
            if (app.isPlaying()) {
                app.stopStreaming();
            }
            if (app.isOnDemandPlaying()) {
                app.stopOnDemand();
            }
            // Release the wifi lock.
            relaxResources();
        }
        androidAutoConnected = false;
    }

    protected boolean isSessionQueueEmpty() {
        // Reads the queue the session's controller holds, not nowPlayingQueue. Because
        // startPlayingQueue publishes single-item queues as null, a one-item queue reports empty
        // here.
        Log.d("Android Auto : isSessionQueueEmpty");
        MediaControllerCompat controller = MediaSessionHandler.getInstance(MainApplication.getInstance()).getController();
        if (controller == null) {
            return true;
        }
        List<MediaSessionCompat.QueueItem> queue = controller.getQueue();
        if (queue == null || queue.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Android Auto : onBind");
        // While bound, the streaming, on-demand and AimChromecastService components stop handling
        // focus and refreshing remote controls, so this service handles them.
        bound = true;
        StreamingServiceBinder.remoteControlRefreshEnabled = false;
        StreamingServiceBinder.focusHandlingEnabled = false;

        OnDemandServiceBinder.focusHandlingEnabled = false;
        OnDemandServiceBinder.remoteControlRefreshEnabled = false;

        AimChromecastService.remoteControlRefreshEnabled = false;
        AimChromecastService.focusHandlingEnabled = false;

        // Clients receive the shared session's token, and transport controls on that session are
        // routed to MediaSessionCallback.
        setSessionToken(MediaSessionHandler.getInstance(MainApplication.getInstance()).getSessionToken());
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(new MediaSessionCallback());

        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Android Auto : unBind");
        // if un binding stop the player for controlled fallback
        if (packageValidator != null) {
            // Playback is stopped on unbind only when the caller recorded in onGetRoot passes
            // PackageValidator.
            boolean isKnownCaller = packageValidator.isCallerAllowed(this, clientPackageName, clientUid);
            if (isKnownCaller) {
                stop();
            }
        }

        // These flags restore the defaults that onBind turned off, handing focus and
        // remote-control refresh back to the player components.
        StreamingServiceBinder.remoteControlRefreshEnabled = true;
        StreamingServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.remoteControlRefreshEnabled = true;
        AimChromecastService.remoteControlRefreshEnabled = true;
        AimChromecastService.focusHandlingEnabled = true;

        // The MediaSessionHandler becomes its own callback again, so transport controls stop
        // reaching this service.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(MediaSessionHandler.getInstance(MainApplication.getInstance()));

        if (am != null) {
            am.abandonAudioFocus(focusChangeListener);
        }

        MainApplication.getInstance().setAndroidAutoEnabled(false);
        bound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Android Auto : onTaskRemoved");
        // Marking the framework uninitialised lets the next onGetRoot check choose a cold start,
        // provided isAppInitialised also reports false.
        if (app != null) {
            app.frameworkInitialised = false;
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * the current focus change listener
     */
    protected AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        // Gain restores what the last loss changed. Loss and transient loss stop live playback and
        // pause on-demand content. Duck mutes the app. Each change ends by republishing the
        // session state.
        @Override
        public void onAudioFocusChange(int focusChange) {
            android.util.Log.d("AA", "onAudioFocusChange(" + focusChange + ")");
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    android.util.Log.d("AA", "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    android.util.Log.d("AA", "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    android.util.Log.d("AA", "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    android.util.Log.d("AA", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }

            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Have audio focus, resume whatever was interrupted
                if (app.isPlaying() || app.isOnDemandPlaying()) {
                    mState = PlaybackStateCompat.STATE_PLAYING;
                }
                // Unmuting takes precedence over restarting, so a duck followed by a loss only
                // unmutes on the next gain.
                if (playbackWasMutedOnFocusChange) {
                    // Unmute streaming when returning to the channel from ducking
                    app.unMute();
                } else if (playbackWasStoppedOnFocusChange) {
                    if (app.currentOnDemand != null) {
                        app.pauseResumeOnDemand();
                    } else {
                        app.startStreaming();
                    }
                }
                playbackWasStoppedOnFocusChange = false;
                playbackWasMutedOnFocusChange = false;
                lastFocusGainMS = System.currentTimeMillis();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                long now = System.currentTimeMillis();
                // Example: a gain at 10000 ms and a loss at 10500 ms is ignored; a loss at 11200
                // ms stops playback. Resetting lastFocusGainMS to 0 means further losses are
                // ignored until the next gain.
                if ((now - lastFocusGainMS) > 1000 && lastFocusGainMS > 0 && mState != PlaybackStateCompat.STATE_BUFFERING) {
                    // If we don't have focus, stop the stream
                    app.stopStreaming();

                    // On-demand content is paused, not stopped, so a later gain can resume it at
                    // the same position.
                    if (app.isOnDemandPlaying() && !app.isOnDemandPaused() && !app.isOnDemandStopped() && app.currentOnDemand != null) {
                        app.pauseResumeOnDemand();
                    }
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    playbackWasStoppedOnFocusChange = true;
                    lastFocusGainMS = 0;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Mute streaming when notification sound occurs
                app.mute();
                // The session reports STOPPED while only muted. The muted flag makes the next gain
                // unmute instead of restarting.
                mState = PlaybackStateCompat.STATE_STOPPED;
                playbackWasMutedOnFocusChange = true;
                lastFocusGainMS = 0;
            }

            updatePlaybackState(null);
        }
    };

    /**
     * basic media session callback
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Each transport control delegates to the matching overridable method of the outer
         * service. Those methods share mState and the queue index with the rest of the service.
         */
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            skipToItemInQueue(queueId);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("Android Auto : playFromMediaId mediaId: " + mediaId + "  extras= " + extras);
            // Clearing a paused state before the subclass handles the request means the new item
            // is treated as a fresh start.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mState = PlaybackStateCompat.STATE_STOPPED;
            }
            playFromMediaId(mediaId, extras);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            customAction(action, extras);
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            android.util.Log.d("Android Auto", "onPlayFromSearch(" + query + ")");
            // Voice searches go to search, whose default only reports that nothing was found.
            search(query, extras);
        }
    }

    public static final String ANDROID_AUTO_PACKAGE_NAME = "com.google.android.projection.gearhead";
}
