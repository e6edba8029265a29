package com.renvolia.framework.chromecast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.V3.AimChromecastV3;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.UrlDecoratedListener;
import com.renvolia.framework.player.UrlDecorationListener;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.RemoteVolume;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is protected. Until initialise runs,
 * mCastManager is null, so the guarded methods return early, report not connected or return
 * defaults.
 */
public class AimChromecast extends Observable implements AimChromecastType,
        AimChromecastService.AimChromecastServiceInterface, UrlDecoratedListener {

    /**
     * Values passed to notifyObservers: DETECTED from route detection, CONNECTED when the receiver
     * application connects or connectivity recovers, the two presence values from cast
     * availability changes, and DISCONNECTED from a disconnection reason.
     */
    public enum ConnectionState {DETECTED, CONNECTED, CAST_DEVICES_PRESENT, NO_CAST_DEVICES_PRESENT, DISCONNECTED}

    /**
     * castOnDemand writes the playlist item id into the metadata under this key, and
     * UpdateProgressTask reads it back to key the stored on-demand progress.
     */
    public static final String KEY_MEDIA_ID = "media_id";
    /**
     * cast writes this sender's GUID into custom data under this key, and isMulticastSession
     * compares the receiver media's value against it.
     */
    public static final String KEY_SESSION_GUID = "session_guid";
    /**
     * The id of the last selected route is persisted under this key on selection;
     * handleRouteDetection compares newly seen routes against it to reselect one automatically.
     */
    private static final String KEY_LAST_SELECTED_ROUTE = "last_selected_route";
    /**
     * The persisted flag is set true when the receiver application connects, kept true for
     * disconnection reason 1 and cleared for any other reason; route reselection is attempted only
     * while it is true.
     */
    private static final String KEY_CONNECTED = "connected";
    private static final String TAG = "AimChromecast";

    /**
     * Read only when getInstance first creates the singleton, so it must be set before that first
     * call; later changes do not replace an existing instance.
     */
    public static CastVersionType castVersion = CastVersionType.V2;
    public enum CastVersionType {
        V2,
        V3
    }

    /**
     * Opened in initialise and closed and nulled in cleanUp; callers check it for null because it
     * is absent before initialise and after cleanUp.
     */
    public OnDemandInfoManager infoManager;

    private static AimChromecastType instance = null;
    protected Context context;
    protected String namespace, selectedRoutName;
    /**
     * Keeps the application id exactly as passed, possibly null; the default substitution in
     * initialise changes only the local parameter.
     */
    private String chromecastApplicationId;
    /**
     * Set once the service binding completes and cleared on unbind or service loss; every
     * notification call checks it, so calls made before the bind completes are dropped.
     */
    private boolean mServiceBound;

    /**
     * takingControl is set true on connect and when this sender casts media it owns; while true,
     * onRemoteMediaPlayerMetadataUpdated does not treat foreign media as a hijack.
     * postMulticastSessionStates lets states through updateAndPostState even in a multicast
     * session.
     */
    protected boolean

    // pending playback details to use once the preroll completes, and multicast session flags
    pendingShouldStartPlayback, postMulticastSessionStates, takingControl;

    /**
     * Start position held for the main media while the preroll plays, passed to cast once the
     * receiver goes idle.
     */
    protected int pendingStartPoint;

    /**
     * Supplies the context in initialise and, through StateUpdateHandler, receives the states
     * posted while the stream counts as live.
     */
    protected AudioServiceListener listener;

    /**
     * Receives states posted while the stream is on demand, plus the progress percent from
     * UpdateProgressTask.
     */
    protected ChromecastOnDemandListener odListener;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    // VideoCastManager and associated consumers
    private Handler mHandler;
    /**
     * Null until initialise; methods that touch it check for null directly or through isConnected.
     */
    private VideoCastManager mCastManager;
    private AimCastConsumer mCastConsumer;
    private MediaRouter mMediaRouter;
    /**
     * Set by onRouteSelected and preferred over the cast manager's route when building the remote
     * volume on application connect.
     */
    protected MediaRouter.RouteInfo selectedRoute;
    private AimChromecastService mChromecastService;

    // set while connected but the receiver application is not yet ready
    private boolean gettingReady = false;

    // checks whether stop called and onIdle has not yet fired
    private boolean isStopping;

    // models the state of the on demand player
    protected StreamingApplication.PlayerState mPlaybackState;
    /**
     * The media last requested by cast, or, after a metadata update, the media the receiver
     * reports; play() recasts it for live streams and isMulticastSession reads its custom data.
     */
    private MediaInfo mSelectedMedia;

    /**
     * Fires UpdateProgressTask every second while on-demand or preroll media plays; it is
     * recreated on each restart because a cancelled Timer cannot be reused.
     */
    private Timer mProgresssTimer;
    /**
     * Null until a setSelectedStream or setSelectedStreamList call; castOnDemand and the index
     * helpers read it without a null check.
     */
    protected ArrayList<OnDemandItem> playlist = null;
    private int playlistIdx = 0;
    public boolean initialised = false;
    /**
     * When true, next wraps from the last item to the first and previous from the first to the
     * last.
     */
    private boolean loop = false;

    /**
     * With ignorePlayed true and playedPercent 90, an item stored at position 2700 of duration
     * 3000 gives 2700 * 100 / 3000 = 90, which counts as played and is skipped by next and
     * previous.
     */
    private boolean ignorePlayed = false;
    private int playedPercent = 90;

    /**
     * 5 * 60000 = 300000 ms for forward, 15000 ms for rewind.
     */
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 5 * 60000, // 5 mins default forward seek
            DEFAULT_REWIND_SEEK_DURATION = 15000; // 15 secs default back seek

    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION,
            rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    /**
     * Kept so play() can recast a live stream with the same custom data it was first cast with.
     */
    private JSONObject currentCustomData;
    /**
     * Handed to the service on bind and whenever it is replaced while the service is present.
     */
    protected AimPlayerNotification.Builder notificationBuilder;

    // shows whether this media is live or on demand
    protected boolean streamIsLive = true;
    /**
     * Set just before loadMedia so the IDLE status left over from the preceding stop is not read
     * as the end of the new media; cleared by buffering, paused and playing statuses and on
     * disconnects.
     */
    private boolean streamIsStarting;
    private MediaButtonConfig mediaButtonConfig, mediaButtonOnDemandConfig;
    /**
     * Assigned a random UUID by getInstance; cast copies it into each media's custom data.
     */
    protected String sessionGuid = null;

    @Override
    public AimChromecastService getChromecastService() {
        return mChromecastService;
    }

    protected AimChromecast() {
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public UrlDecorationListener urlDecorationListener = null;

    @Override
    public void setUrlDecorationListener(UrlDecorationListener urlDecorationListener) {
        this.urlDecorationListener = urlDecorationListener;
    }

    @Override
    public void setMediaButtonConfig(MediaButtonConfig config) {
        mediaButtonConfig = config;
    }

    @Override
    public void setMediaButtonOnDemandConfig(MediaButtonConfig config) {
        mediaButtonOnDemandConfig = config;
    }

    /**
     * All updateNotification overloads forward to the bound service and do nothing while it is not
     * bound.
     */
    @Override
    public void updateNotification(String info) {
        if (mServiceBound) mChromecastService.updateNotification(info);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap) {
        if (mServiceBound) mChromecastService.updateNotification(placeholderId, imageBitmap);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description) {
        if (mServiceBound) mChromecastService.updateNotification(placeholderId, imageBitmap, title, description);
    }

    @Override
    public void updateNotification(int placeholderId, String imageUrl, String title, String description) {
        if (mServiceBound) mChromecastService.updateNotification(placeholderId, imageUrl, title, description);
    }

    @Override
    public void updateNotification(int placeholderId, String info) {
        if (mServiceBound) mChromecastService.updateNotification(placeholderId, info);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description, String info) {
        if (mServiceBound) mChromecastService.updateNotification(placeholderId, imageBitmap, title, description, info);
    }

    @Override
    public void updateNotification() {
        if (mServiceBound) mChromecastService.updateNotification();
    }

    /**
     * Null while the service is not bound, so callers must handle a null result.
     */
    @Override
    public AimPlayerNotificationProtocol getNotification() {
        if (mServiceBound) return mChromecastService.getNotification();
        return null;
    }

    /**
     * Live variants register mediaButtonConfig before building the notification, and the on-demand
     * variants register mediaButtonOnDemandConfig; both are dropped while the service is not
     * bound.
     */
    public void initNotification(Class serviceClass, String icon, Object image, boolean largeIcon) {
        if (mServiceBound) {
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(serviceClass, icon, image, largeIcon);
        }
    }

    @Override
    public void initNotification(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable) {
        if (mServiceBound) {
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(serviceClass, icon, image, largeIcon, cancellable);
        }
    }

    @Override
    public void initNotificationOnDemand(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(serviceClass, icon, image, largeIcon, cancellable);
        }
    }

    public void initNotificationOnDemand(Class serviceClass, String icon, Object image, boolean largeIcon) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(serviceClass, icon, image, largeIcon);
        }
    }

    public void initNotification(Class serviceClass, String icon, Object image) {
        if (mServiceBound) {
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(serviceClass, icon, image);
        }
    }

    @Override
    public void initNotificationOnDemand(Class serviceClass, String icon, Object image) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(serviceClass, icon, image);
        }
    }

    /**
     * The notification is shown only while remote media is playing; in any other state the call
     * cancels it instead.
     */
    @Override
    public void showNotification(String showMessage) {
        if (!mServiceBound) {
            return;
        }

        if (isPlaying()) {
            mChromecastService.showNotification(showMessage);
        } else cancelNotification();
    }

    /**
     * Posted to the main looper so it can be called from the cast callbacks or the timer thread;
     * the bound check runs when the post executes, not when it is queued.
     */
    private void cancelNotification() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mServiceBound) mChromecastService.cancelNotification();
            }
        });
    }

    @Override
    public void hideNotification() {
        cancelNotification();
    }

    /**
     * Does nothing before initialise because there is no cast manager to register with.
     */
    public void addBaseConsumer(BaseCastConsumer baseCastConsumer) {
        if (mCastManager == null) {
            return;
        }
        mCastManager.addBaseCastConsumer(baseCastConsumer);
    }

    public void removeBaseConsumer(BaseCastConsumer baseCastConsumer){
        if(mCastManager == null) { return; }
        mCastManager.removeBaseCastConsumer(baseCastConsumer);
    }

    /**
     * Null buttons or a missing cast manager make these calls no-ops.
     */
    @Override
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {
        if (mCastManager != null && mediaRouteButton != null) mCastManager.addMediaRouterButton(mediaRouteButton);
    }

    @Override
    public void addMediaRouterButton(Menu menu, int menuResId) {
        if (mCastManager != null && menu != null) mCastManager.addMediaRouterButton(menu, menuResId);
    }

    @Override
    public void startCastDiscovery(){
        if(mCastManager == null) { return; }
        mCastManager.startCastDiscovery();
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public void setSessionGuid(String sessionGuid) { this.sessionGuid = sessionGuid; }

    @Override
    public String getSessionGuid() { return sessionGuid; }

    /**
     * Singleton accessor method
     *
     * @return the chromecast instance
     */
    public static AimChromecastType getInstance() {
        // The first call picks the implementation from castVersion and gives it a random UUID as
        // session GUID; later calls return that same object.
        if (instance == null) {
            if(castVersion == CastVersionType.V3)
                instance = new AimChromecastV3();
            else
                instance = new AimChromecast();

            // give the newly created instance a random session guid
            instance.setSessionGuid(UUID.randomUUID().toString());

            Log.d(TAG, "sessionGuid: " + instance.getSessionGuid());
        }
        return instance;
    }

    // Audio events list
    protected final CopyOnWriteArrayList<AudioEventListener> listeners =
            new CopyOnWriteArrayList<AudioEventListener>();

    /**
     * Duplicates are ignored, so a listener receives each event once.
     */
    @Override
    public void addAudioEventListener(AudioEventListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * set the on demand listener - for updating on demand view
     *
     * @param odListener
     */
    @Override
    public void setOnDemandListener(ChromecastOnDemandListener odListener) {
        Log.d(TAG, "setOnDemandListener(" + odListener + ")");
        this.odListener = odListener;
    }

    @Override
    public ChromecastOnDemandListener getOnDemandListener() {
        Log.d(TAG, "setOnDemandListener(" + odListener + ")");
        return this.odListener;
    }

    /**
     * Steps: take the context from the listener, open the on-demand info store, build the cast
     * configuration with debug and notifications, register the consumer, add an active-scan router
     * callback filtered to the receiver application, then start and bind the notification service.
     * Binding completes asynchronously, so notification calls made right after this return are
     * dropped until onServiceConnected runs. initialised is set even if starting the service
     * throws IllegalStateException.
     */
    @Override
    public void initialise(AudioServiceListener listener, String applicationId, Class serviceClass) {

        Log.d(TAG, "initialise()");

        this.context = listener.getContext();
        infoManager = OnDemandInfoManager.getInstance(context);
        infoManager.openDb();

        notificationBuilder = new AimPlayerNotification.Builder();
        chromecastApplicationId = applicationId;
        // A null id falls back to the fixed receiver id for both the configuration and the route
        // selector.
        applicationId = applicationId == null ? "CC1AD845" : applicationId;

        CastConfiguration.Builder cb = new CastConfiguration.Builder(
            applicationId
        );

        cb.enableDebug();
        cb.enableNotification();

        // setNamespace only takes effect if called before this point, since the configuration is
        // built once here.
        if (namespace != null) cb.addNamespace(namespace);

        CastConfiguration options = cb.build();

        mCastManager = VideoCastManager.initialize(this.context, options);
        mCastConsumer = new AimCastConsumer();
        mCastManager.addVideoCastConsumer(mCastConsumer);

        this.listener = listener;

        mMediaRouter = MediaRouter.getInstance(this.context);

        MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();

        // Active scanning makes the router search for matching devices and report them through
        // onRouteAdded and onRouteChanged.
        mMediaRouter.addCallback(
                mediaRouteSelector,
                mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        mPlaybackState = PlayerState.IDLE;

        Intent mainIntent;
        // Without an explicit service class the default AimChromecastService is started; a custom
        // class must still return a ChromecastBinder, because onServiceConnected casts to it.
        if (serviceClass == null) {
            mainIntent = new Intent(this.context, AimChromecastService.class);
        } else {
            mainIntent = new Intent(this.context, serviceClass);
        }

        try {
            this.context.startService(mainIntent);
            this.context.bindService(mainIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        initialised = true;
    }

    /**
     * If the service is not bound yet, onServiceConnected hands it this builder once binding
     * completes.
     */
    @Override
    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
        if (mChromecastService != null)
            mChromecastService.setNotificationBuilder(notificationBuilder);
    }

    @Override
    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    @Override
    public boolean isRouteAvailable() {

        if (mCastManager == null) {
            return false;
        }

        return mCastManager.isAnyRouteAvailable();
    }

    @Override
    public String getSelectedCastRoutName() {
        return selectedRoutName;
    }

    /**
     * Returns silently when not initialised, not connected or when customData is null, so callers
     * must pass an object; customData gains the session GUID. With a preroll URL pending it casts
     * the preroll and parks this media; otherwise it stops current playback and loads the media on
     * a worker thread.
     */
    @Override
    public void cast(MediaInfo mediaInfo, boolean shouldStartPlayback, int positionToStartPlaying, JSONObject customData) {

        // if not connected then do nothing
        if (mCastManager == null || !isConnected() || customData == null) return;

        Log.d(TAG, "cast()");

        try {
            // Add the session GUID to the customData JSONObject
            customData.put(KEY_SESSION_GUID, this.sessionGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The preroll becomes a one-item playlist replacing the current one; its title, subtitle
        // and first image come from the requested media. castOnDemand then calls back into cast,
        // which takes the direct path because preRollUrl was cleared.
        if (preRollUrl != null) {

            try {

                Log.d(TAG, "preRollUrl: " + preRollUrl);

                // create a replacement playlist for the preroll item
                playlist = new ArrayList<>();
                OnDemandItem item = new OnDemandItem();
                playlist.add(item);

                item.id = preRollUrl;

                // extract detail from metadata
                MediaMetadata mediaMetadata = mediaInfo.getMetadata();
                if (mediaMetadata != null) {

                    item.title = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
                    item.description = mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE);

                    List<WebImage> images = mediaMetadata.getImages();
                    if (images != null && images.size() > 0) {
                        item.imageUrl = mediaInfo.getMetadata().getImages().get(0).getUrl().toString();
                    }
                }

                item.lqUrl = preRollUrl;
                item.hqUrl = preRollUrl;
                // The preroll is always sent with this MIME type, whatever its real format.
                item.mimeType = "audio/mp3";

                // reset the pre roll url so it is only played once
                preRollUrl = null;

                // indicate we are now playing the preroll
                preRollPlaying = true;

                // Held until updatePlayerStatus sees the preroll end in IDLE, then passed to cast
                // unchanged.
                pendingMedia = mediaInfo;
                pendingCustomData = customData;
                pendingShouldStartPlayback = shouldStartPlayback;
                pendingStartPoint = positionToStartPlaying;

                // play the preroll
                castOnDemand(true, positionToStartPlaying, customData);
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {

            Log.d(TAG, "preRollUrl: null");

            currentCustomData = customData;
            mSelectedMedia = mediaInfo;

            // Killing the previous worker stops it waiting for idle and keeps it from loading
            // stale media over this request.
            if (castRunnable != null) castRunnable.kill();

            // isMulticastSession checks the media just assigned above, so the result depends on
            // that media's own custom data carrying a GUID.
            if (!isMulticastSession()) takingControl = true;

            // The current receiver media is stopped first; the worker then waits for the resulting
            // idle status before loading.
            stop();

            // Runs on its own thread because it may resolve playlist links over the network and
            // sleeps while polling the receiver.
            castRunnable = new CastRunnable() {
                @Override
                public void run() {
                    try {
                        if (shouldStartPlayback) {
                            updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");

                            // check if this is an indirection playlist - if it is we need to
                            // get an actual url from one of the linked streams
                            if (mediaInfo.getContentType().equals("audio/x-scpls") || mediaInfo.getContentId().endsWith(".m3u") || mediaInfo.getContentId().endsWith(".pls")) {

                                // update the selected media so it has the new information in
                                for (String link : new GetStreamingUrl(((Context) listener).getApplicationContext()).getStreamingUrl(mediaInfo.getContentId())) {

                                    // Only the first link returned is used, because the loop
                                    // breaks after it. If probing the content type fails, contentType
                                    // stays null and the media is still built with it. listener
                                    // must also be a Context; otherwise the generic catch reports
                                    // an unknown error.
                                    String contentType = null;

                                    // Opening the connection reads only the Content-Type header;
                                    // the input stream is closed right away so the stream body is
                                    // not downloaded.
                                    try {
                                        URL url = new URL(link);
                                        URLConnection urlConnection = url.openConnection();
                                        contentType = urlConnection.getContentType();
                                        urlConnection.getInputStream().close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The resolved link keeps the original stream type, metadata
                                    // and custom data, so the session GUID in the custom data
                                    // carries over.
                                    MediaInfo newMediaInfo = new MediaInfo.Builder(link)
                                            .setContentType(contentType)
                                            .setStreamType(mediaInfo.getStreamType())
                                            .setMetadata(mediaInfo.getMetadata())
                                            .setCustomData(mediaInfo.getCustomData())
                                            .build();

                                    mSelectedMedia = newMediaInfo;

                                    break;
                                }
                            }

                            // wait for the receiver to go idle before loading the media
                            while (mCastManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE && isAlive()) {
                                Log.d(TAG, "Waiting for idle state before cast...");
                                Thread.sleep(250);
                            }

                            if (isAlive()) {
                                // Set before loading so the IDLE status produced by the preceding
                                // stop is ignored by updatePlayerStatus.
                                streamIsStarting = true;

                                // Playback always auto-starts here; mSelectedMedia may be the
                                // resolved stream rather than the media passed in.
                                mCastManager.loadMedia(mSelectedMedia, true, positionToStartPlaying, customData);
                            }
                        } else {

                            // not starting playback - report the receiver's current state
                            if (mCastManager.isRemoteMediaPlaying()) {
                                updateAndPostState(StreamingApplication.PlayerState.PLAYING, "");
                            } else {
                                playbackComplete();
                            }
                        }
                    } catch (NoConnectionException e) {
                        e.printStackTrace();

                        // gettingReady means the device is connected but the receiver application
                        // has not reported ready, so the user gets a toast instead of an ERROR
                        // state.
                        if (gettingReady) {
                            toastMessage(R.string.chromecast_getting_ready);
                        } else {
                            onCastFailed(R.string.chromecast_no_connection);
                        }

                        // STOPPED is posted after the failure so listeners leave any buffering
                        // state.
                        playbackComplete();
                    } catch (Exception e) {
                        e.printStackTrace();

                        onCastFailed(R.string.chromecast_unknown_exception);
                        playbackComplete();
                    }
                }
            };

            new Thread(castRunnable).start();
        }

        // Set as soon as the worker is started, before the load happens; castOnDemand sets it back
        // to false after this call returns.
        streamIsLive = true;
    }

    @Override
    public void castOnDemand(boolean shouldStartPlayback, int positionToStartPlaying, JSONObject customData) {

        if (!isConnected()) return;

        Log.d(TAG, "castOnDemand()");

        // if we have reached the end of the playlist, then return to the first item
        if (playlistIdx >= playlist.size()) playlistIdx = 0;

        try {

            OnDemandItem item = playlist.get(playlistIdx);

            Log.d(TAG, "item.remoteUrlForChromecast: " + item.remoteUrlForChromecast);

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);

            mediaMetadata.putString(KEY_MEDIA_ID, item.id);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);

            // The item's own custom data replaces the caller's object, and cast then writes the
            // session GUID into it.
            if (item.chromecastCustomData != null) {
                customData = item.chromecastCustomData;
                try {
                    Log.d(TAG, "customData: " + customData.toString(2));
                } catch (Exception e) {
                }
            }

            if (item.chromecastCustomMetadata != null) {
                Log.d(TAG, "chromecastCustomMetadata: " + item.chromecastCustomMetadata.toString());
                // Each entry is copied and then removed, so the item's map is empty afterwards and
                // a later cast of the same item carries none of these keys.
                for (Iterator<Map.Entry<String, String>> it = item.chromecastCustomMetadata.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    mediaMetadata.putString(entry.getKey(), entry.getValue());
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }

            if (item.imageUrl != null) {
                mediaMetadata.addImage(new WebImage(Uri.parse(item.imageUrl)));
            }

            // The metadata holds the item id under KEY_MEDIA_ID, which the progress task uses to
            // store the listening position.
            MediaInfo info = new MediaInfo.Builder(item.remoteUrlForChromecast != null ? item.remoteUrlForChromecast : item.hqUrl)
                    .setContentType(generateChromcastMimeType(item.mimeType))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .setCustomData(customData)
                    .build();

            cast(info, shouldStartPlayback, positionToStartPlaying, customData);

            // Runs after cast has set streamIsLive true, leaving the stream marked as on demand.
            streamIsLive = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null becomes an empty string, and any type containing x-mpegurl in any case becomes the
     * lowercase application form; for example, audio/X-MPEGURL gives application/x-mpegurl, and
     * other types pass through unchanged.
     */
    private String generateChromcastMimeType(String type) {

        if (type == null) return "";

        if (type.toLowerCase().contains("x-mpegurl")) {
            type = "application/x-mpegurl";
        }

        return type;
    }

    /**
     * Negative resource ids are skipped; the toast is posted to the main looper because this is
     * called from the cast worker thread.
     */
    private void toastMessage(final int res) {
        if (res < 0) return; // no point toasting nothing
        Runnable toastRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
            }
        };

        new Handler(Looper.getMainLooper()).post(toastRunnable);
    }

    /**
     * The flag is inverted because the cast manager takes a disable setting.
     */
    public void setLockScreenImageEnabled(Boolean enabled) {
        if (mCastManager == null) return;
        mCastManager.setDisableLockScreenImage(!enabled);
    }

    @Override
    public void clearOnDemandInfo() {
        if (infoManager != null) {
            infoManager.reset();
        }
    }

    @Override
    public OnDemandInfo getOnDemandInfo(String id) {
        if (infoManager != null) {
            return infoManager.getOnDemandInfo(id);
        }
        return null;
    }

    // clears any existing timer and starts a new one
    protected void restartTrickplayTimer() {
        Log.d(TAG, "restartTrickplayTimer()");

        // if this is not an on demand item and not a preroll then do nothing
        if (isLive() && !isPreRollPlaying()) return;

        stopTrickplayTimer();
        mProgresssTimer = new Timer();
        mProgresssTimer.scheduleAtFixedRate(new UpdateProgressTask(),
                100,
                1000);
    }

    // terminates the timer if it is running
    protected void stopTrickplayTimer() {
        if (mProgresssTimer != null) {
            mProgresssTimer.cancel();
        }
    }

    @Override
    public void pauseResumeOnDemand() {

        Log.d(TAG, "pauseResumeOnDemand()");

        if (!isMediaLoaded() || isLive()) return;

        try {
            if (isPlaying()) {
                mCastManager.pause();
            } else {
                mCastManager.play();
            }
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (CastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void next(int startPoint) {
        Log.d(TAG, "next()");

        try {
            if (isLive()) {
                updateAndPostState(StreamingApplication.PlayerState.NEXT, "");
            } else {
                int nextPlaylistIdx = getOnDemandNextPlaylistIdx();

                if (nextPlaylistIdx > -1) {
                    playlistIdx = nextPlaylistIdx;

                    // NEXT and then STOPPED are posted before the new item is cast from startPoint
                    // with empty custom data.
                    updateAndPostState(StreamingApplication.PlayerState.NEXT, "");
                    updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");

                    castOnDemand(true, startPoint, new JSONObject());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void next() {
        next(0);
    }

    @Override
    public void previous() {
        previous(0);
    }

    @Override
    public void previous(int startPoint) {
        Log.d(TAG, "previous()");

        try {
            if (isLive()) {
                updateAndPostState(StreamingApplication.PlayerState.PREVIOUS, "");
            } else {

                int previousPlaylistIdx = getOnDemandPreviousPlaylistIdx();

                if (previousPlaylistIdx > -1) {
                    playlistIdx = previousPlaylistIdx;

                    updateAndPostState(StreamingApplication.PlayerState.PREVIOUS, "");
                    updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");

                    castOnDemand(true, startPoint, new JSONObject());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void rewind() {
        Log.d(TAG, "rewind()");

        if (!isMediaLoaded() || isLive()) return;

        try {

            long pos = getOnDemandPosition() - rewindSeekDuration;

            if (pos > 0) {
                seekTo((int) pos);
            } else {
                seekTo(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forward() {

        Log.d(TAG, "forward()");

        if (!isMediaLoaded() || isLive()) return;

        try {
            long pos = getOnDemandPosition() + forwardSeekDuration;

            if (pos < getOnDemandDuration()) {
                seekTo((int) pos);
            } else {
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int position) {

        Log.d(TAG, "seekTo(" + position + ")");

        if (!isMediaLoaded() || isLive()) return;

        try {
            mCastManager.seek(position);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        updateAndPostState(StreamingApplication.PlayerState.CLOSE, "");
    }

    @Override
    public StreamingApplication.PlayerState getOnDemandState() {
        // if not connected or there is no media loaded or is live then we don't have a valid on demand state
        if (!isMediaLoaded() || isLive()) return StreamingApplication.PlayerState.IDLE;

        return mPlaybackState;
    }

    @Override
    public int getOnDemandDuration() {
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying()) || mSelectedMedia == null)
            return Integer.MAX_VALUE;
        try {
            return (int) mCastManager.getMediaDuration();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getOnDemandPosition() {
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())) return 0;
        try {
            return (int) mCastManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isStopped() {

        if (!isConnected()) return false;

        return !isPlaying() && !isPaused();
    }

    @Override
    public boolean isOnDemandPlaying() {

        // we definitely aren't playing an on demand stream if this is live
        if (isLive()) return false;

        return isPlaying();
    }

    @Override
    public boolean isLivePlaying() {

        // we definitely aren't playing an live stream if this is an ondemand stream
        if (!isLive()) return false;

        return isPlaying();
    }


    @Override
    public boolean isPlaying() {
        if (!isMediaLoaded()) return false;
        try {
            return mCastManager.isRemoteMediaPlaying();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void play() {
        Log.d(TAG, "play()");
        if (!isConnected())return;
        if (isLive()) {
            if (mSelectedMedia != null) {
                cast(mSelectedMedia, true, 0, currentCustomData);
            }
        } else {
            if (isPaused()) {
                try {
                    mCastManager.play();
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                } catch (CastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isPaused() {
        if (!isMediaLoaded() || isLive()) return false;
        try {
            return mCastManager.isRemoteMediaPaused();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop()");

        if (!isMediaLoaded() || isStopping) return;
        try {
            isStopping = true;
            mCastManager.stop();
        } catch (CastException e1) {
            e1.printStackTrace();
        } catch (TransientNetworkDisconnectionException e1) {
            e1.printStackTrace();
        } catch (NoConnectionException e1) {
            e1.printStackTrace();
        }
    }

    // disconnects from the cast device
    @Override
    public void disconnect() {
        if (mCastManager == null) {
            return;
        }
        mCastManager.disconnect();
    }

    @Override
    public boolean isLive() {

        // if we are playing the preroll then this is live
        if (isPreRollPlaying()) return true;

        return streamIsLive;
    }

    @Override
    public boolean isMediaLoaded() {
        if (!isConnected()) {
            return false;
        }
        try {
            return mCastManager.isRemoteMediaLoaded();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (mCastManager == null) {
            return false;
        }
        return mCastManager.isConnected();
    }

    public MediaInfo getMediaInfo() {
        if (mCastManager == null) {
            return null;
        }
        try {
            return mCastManager.getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return null;
    }

    // stops playback and clears the queue
    public void resetPlayer() {
        stop();
        clearQueue();
    }

    // clears up the streamer queue so it can be used again
    public void clearQueue() {
        if (mCastManager != null) {
            try {
                mCastManager.queueClear(null);
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared cleanup after failed casts, disconnects and suspensions: stops progress updates,
     * clears isStopping and posts STOPPED.
     */
    private void playbackComplete() {
        stopTrickplayTimer();
        isStopping = false;
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
    }

    /**
     * Returns an empty string before initialise, when there is no context to resolve resources.
     */
    private String getString(int resourceId) {
        if (context == null) return "";
        return context.getString(resourceId);
    }

    /**
     * ERROR is posted before the stop request, so listeners see the failure before the idle status
     * that the stop causes.
     */
    private void onCastFailed(int resourceId) {
        updateAndPostState(StreamingApplication.PlayerState.ERROR, getString(resourceId));
        stop();
    }

    public void updateAndPostState(StreamingApplication.PlayerState state, String error) {
        updateAndPostState(state, error, null);
    }

    /**
     * States are posted only while connected, and in a multicast session only if
     * postMulticastSessionStates is set or the state is CHROMECAST_HIJACK. A new handler bound to
     * the main looper is built for each message, capturing the listeners as they are now, so
     * delivery happens later on the main thread. Entries in the extra bundle are merged after
     * state, live and error and so overwrite any keys they share.
     */
    public void updateAndPostState(StreamingApplication.PlayerState state, String error, Bundle bundle) {
        if (isConnected() && (state == PlayerState.CHROMECAST_HIJACK || postMulticastSessionStates || !isMulticastSession())) {
            mPlaybackState = state;

            updateNotification();

            Message msg = new StateUpdateHandler(Looper.getMainLooper(), listener, odListener, listeners).obtainMessage();

            Bundle data = new Bundle();

            data.putInt("state", PlayerState.getValue(state));
            data.putBoolean("live", isLive());
            data.putString("error", error);
            if (bundle != null) data.putAll(bundle);
            msg.setData(data);

            // send the message off to the UI for updating the UI.
            msg.sendToTarget();
        }
    }

    /**
     * Reads the receiver's current player state and maps it through the switch below.
     */
    protected void updatePlayerStatus() {
        if (mCastManager == null) {
            return;
        }
        int mediaStatus = mCastManager.getPlaybackStatus();
        updatePlayerStatus(mediaStatus);
    }

    protected void updatePlayerStatus(int mediaPlayerState) {
        Log.d(TAG, "updatePlayerStatus()");

        switch (mediaPlayerState) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                Log.e(TAG, "MediaStatus.PLAYER_STATE_UNKNOWN");
                break;
            case MediaStatus.PLAYER_STATE_LOADING:
                Log.d(TAG, "MediaStatus.PLAYER_STATE_LOADING");
                updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                Log.d(TAG, "MediaStatus.PLAYER_STATE_BUFFERING");
                updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");
                // Once the receiver reports buffering, the load has started, so later IDLE
                // statuses are real again.
                streamIsStarting = false;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                Log.d(TAG, "MediaStatus.PLAYER_STATE_PAUSED");
                updateAndPostState(StreamingApplication.PlayerState.PAUSED, "");
                stopTrickplayTimer();
                streamIsStarting = false;
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                Log.d(TAG, "MediaStatus.PLAYER_STATE_PLAYING");
                updateAndPostState(StreamingApplication.PlayerState.PLAYING, "");
                restartTrickplayTimer();
                // Each PLAYING status during a preroll sets preRollState to STARTED, which
                // UpdateProgressTask then moves through the quartiles.
                if(preRollPlaying)
                    updateAndPostState(preRollState = PlayerState.PRE_ROLL_STARTED, "");
                streamIsStarting = false;
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                Log.d(TAG, "MediaStatus.PLAYER_STATE_IDLE");
                // Reaching idle ends any pending stop and stops progress updates.
                isStopping = false;
                stopTrickplayTimer();

                int idleReason = getIdleReason();

                if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
                    Log.d(TAG, "session was interrupted");
                }

                // The idle that comes before a fresh load is ignored here so it does not post IDLE
                // or advance the playlist.
                if (!streamIsStarting) {

                    updateAndPostState(StreamingApplication.PlayerState.IDLE, "");

                    // A pending media means the idle marks the end of the preroll: preroll stopped
                    // and complete are posted, then the parked media is cast with its saved
                    // options before the preroll flags are reset.
                    if (pendingMedia != null) {

                        updateAndPostState(PlayerState.PRE_ROLL_STOPPED, "");
                        updateAndPostState(PlayerState.PRE_ROLL_COMPLETE, "");

                        cast(pendingMedia, pendingShouldStartPlayback, pendingStartPoint, pendingCustomData);
                        preRollPlaying = false;
                        preRollState = PlayerState.IDLE;
                        pendingMedia = null;
                    } else {

                        // only move on to the next item when this one finished
                        if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            next();
                        }
                    }
                }

                break;
            default:
                Log.d(TAG, "MediaStatus.???");
                break;
        }
    }

    /**
     * Returns 0 before initialise, which does not match the finished reason, so no playlist
     * advance follows.
     */
    protected int getIdleReason() {
        if (mCastManager == null) {
            return 0;
        }
        return mCastManager.getIdleReason();
    }

    /**
     * Runs each second on the timer thread and posts PROGRESS with percent, position and duration;
     * it skips ticks while buffering or disconnected, and swallows any exception from a tick.
     */
    private class UpdateProgressTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaybackState == StreamingApplication.PlayerState.BUFFERING || !isConnected())
                return;

            int duration = getOnDemandDuration();

            if (duration > 0) {

                try {
                    long currentPos = getOnDemandPosition();

                    // Integer percent of the position; for example, 45000 ms of 180000 ms gives
                    // 25.
                    int progressPercent = (int) ((float) currentPos / duration * 100);

                    Bundle bundle = new Bundle();

                    bundle.putInt("bufferedPercent", 0);
                    bundle.putInt("progressPercent", progressPercent);
                    bundle.putInt("progressMs", (int) currentPos);
                    bundle.putInt("durationMs", duration);

                    updateAndPostState(StreamingApplication.PlayerState.PROGRESS, "", bundle);

                    if (odListener != null) {
                        odListener.setProgressPercent(progressPercent);
                    }

                    if(preRollPlaying) {

                        // update the state of the preroll
                        if (preRollListener != null)
                            preRollListener.setProgressPercent(progressPercent);

                        // Thresholds are strict and only one step is taken per tick, so 25 percent
                        // does not reach the first quartile, and a jump from 10 to 80 percent
                        // posts the first quartile now and the later ones on the following ticks.
                        if (preRollState == PlayerState.PRE_ROLL_STARTED && progressPercent > 25) {
                            preRollState = PlayerState.PRE_ROLL_1ST_QUARTILE;
                            updateAndPostState(preRollState, "");
                        } else if (preRollState == PlayerState.PRE_ROLL_1ST_QUARTILE && progressPercent > 50) {
                            preRollState = PlayerState.PRE_ROLL_MIDPOINT;
                            updateAndPostState(preRollState, "");
                        } else if (preRollState == PlayerState.PRE_ROLL_MIDPOINT && progressPercent > 75) {
                            preRollState = PlayerState.PRE_ROLL_3RD_QUARTILE;
                            updateAndPostState(preRollState, "");
                        }
                    }

                    if (infoManager != null && isPlaying()) {

                        // The stored progress is keyed by the media id from the metadata, falling
                        // back to the content URL when the media carries none.
                        String mediaId = mSelectedMedia.getMetadata().getString(KEY_MEDIA_ID);

                        infoManager.updateOnDemandInfo(mediaId == null ? mSelectedMedia.getContentId() : mediaId, (int) currentPos, duration);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * A worker whose kill flag is set stops waiting for idle and skips the load; cast kills the
     * previous worker before starting a new one.
     */
    public abstract class CastRunnable implements Runnable {

        private boolean kill = false;

        public boolean isAlive() {
            return !kill;
        }

        public void kill() {
            kill = true;
        }
    }

    protected CastRunnable castRunnable;

    /**
     * Releases what initialise set up: kills the worker, cancels the notification and unbinds,
     * removes the consumer and router callback, stops the timer and closes the info store. The
     * singleton, the cast manager and the initialised flag are left as they are.
     */
    @Override
    public void cleanUp() {
        try {

            if (castRunnable != null) {
                castRunnable.kill();
            }

            if (mServiceBound) {
                mChromecastService.cancelNotification();
                context.unbindService(mServiceConnection);
                mServiceBound = false;
            }

            if (mCastManager != null) {
                mCastManager.removeVideoCastConsumer(mCastConsumer);
            }

            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }

            stopTrickplayTimer();

            if (infoManager != null) {
                infoManager.closeDb();
                infoManager = null;
            }

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Connection to the chromecast service
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AimChromecastService.ChromecastBinder chromecastBinder = (AimChromecastService.ChromecastBinder) binder;
            mChromecastService = chromecastBinder.getService();
            mChromecastService.setNotificationBuilder(notificationBuilder);
            mServiceBound = true;
        }
    };

    @Override
    public void setSelectedStream(String lqUrl, String name, String description) {
        // reset the playlist to hold just this item
        Log.d(TAG, "setSelectedStream ()");
        playlist = new ArrayList<>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.title = name;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = lqUrl;
        loop = false;
    }

    @Override
    public void setSelectedStream(String id, String lqUrl, String name, String description) {
        // reset the playlist to hold just this item
        Log.d(TAG, "setSelectedStream ()");
        playlist = new ArrayList<>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.id = id;
        item.title = name;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = lqUrl;
        loop = false;
    }

    @Override
    public void setSelectedStream(String id, String lqUrl, String hqUrl, String name, String description, String imageUrl) {
        // reset the playlist to hold just this item
        Log.d(TAG, "setSelectedStream ()");
        playlist = new ArrayList<>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.id = id;
        item.title = name;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = hqUrl;
        item.imageUrl = imageUrl;
        loop = false;
    }

    @Override
    public void setSelectedStream(OnDemandItem item) {
        // reset the playlist to hold just this item
        Log.d(TAG, "setSelectedStream ()");
        if (item == null) return;

        playlist = new ArrayList<>();
        playlist.add(item);
        loop = false;
    }

    @Override
    public void setSelectedStreamList(OnDemandItem[] playlist, int initialPlaylistIdx, boolean loop) {
        Log.d(TAG, "setSelectedStreamList ()");
        this.playlist = new ArrayList<>(Arrays.asList(playlist));
        playlistIdx = initialPlaylistIdx;

        if (playlistIdx >= this.playlist.size()) playlistIdx = 0;

        this.loop = loop;
    }

    @Override
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> playlist, int initialPlaylistIdx, boolean loop) {
        Log.d(TAG, "setSelectedStreamList ()");
        this.playlist = (ArrayList<OnDemandItem>) playlist;
        playlistIdx = initialPlaylistIdx;

        if (playlistIdx >= playlist.size()) playlistIdx = 0;

        this.loop = loop;
    }

    @Override
    public OnDemandItem getSelectedStream() {
        return playlist.get(playlistIdx);
    }

    @Override
    public int getOnDemandPlaylistIdx() {
        return playlistIdx;
    }

    /**
     * Moves to the given playlist idx and casts that item from the start.
     *
     * @param playlistIdx
     */
    @Override
    public void setOnDemandPlaylistIdx(int playlistIdx) {
        if (playlist == null || this.playlistIdx == playlistIdx || playlistIdx < 0 || playlistIdx >= playlist.size()) {
            return;
        }

        this.playlistIdx = playlistIdx;

        if (isPlaying()) {
            updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
        }

        castOnDemand(true, 0, new JSONObject());
    }

    @Override
    public void updateOnDemandPlaylistIdx(int playlistIdx) {
        if (playlist == null || this.playlistIdx == playlistIdx || playlistIdx < 0 || playlistIdx >= playlist.size()) {
            return;
        }

        this.playlistIdx = playlistIdx;
    }

    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Recursion skips played items and ends when it would land back on the current index. For
     * example, with 3 items at index 0, looping, and items 1 and 2 played: 1 is played, so it
     * tries 2; 2 is played, so it tries 0, which is the current index, giving -1.
     */
    public int getOnDemandNextPlaylistIdx(int givenPlaylistIdx) {

        int nextIdx = -1;

        if (givenPlaylistIdx < playlist.size() - 1) {
            nextIdx = givenPlaylistIdx + 1;
        } else if (loop && givenPlaylistIdx == playlist.size() - 1) {
            nextIdx = 0;
        }

        if (nextIdx == playlistIdx) {
            return -1;
        }

        // if we are ignoring already listened to items and we have an idx from above then check to see if it has been listened to
        if (nextIdx != -1 && ignorePlayed && isPlayed(nextIdx)) {
            return getOnDemandNextPlaylistIdx(nextIdx);
        }

        return nextIdx;
    }

    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * Mirrors the next search backwards; with looping, index 0 of 3 items gives 2 unless that is
     * the current index or has been played.
     */
    public int getOnDemandPreviousPlaylistIdx(int givenPlaylistIdx) {

        int nextIdx = -1;

        if (givenPlaylistIdx > 0) {
            nextIdx = givenPlaylistIdx - 1;
        } else if (loop && givenPlaylistIdx == 0) {
            nextIdx = playlist.size() - 1;
        }

        if (nextIdx == playlistIdx) {
            return -1;
        }

        // if we are ignoring already listened to items and we have an idx from above then check to see if it has been listened to
        if (nextIdx != -1 && ignorePlayed && isPlayed(nextIdx)) {
            return getOnDemandPreviousPlaylistIdx(nextIdx);
        }

        return nextIdx;
    }

    // set to true to ignore items that have been listened to over a certain percent
    public void setOnDemandIgnorePlayed(boolean ignorePlayed, int percentPlayedThreshold) {
        this.ignorePlayed = ignorePlayed;
        this.playedPercent = percentPlayedThreshold;
    }

    // returns whether we have played a selection threshold %age of this item
    private boolean isPlayed(int playlistItemIdx) {
        OnDemandInfo info = getOnDemandInfo(playlist.get(playlistItemIdx).id);

        // if we have never listened to this then it has not been played
        if (info == null) {
            return false;
        }

        try {
            return (info.position * 100 / info.duration) >= playedPercent;
        } catch (Exception ex) {
        }
        // we have bad data for this info so simply say it has not been played regardless..
        return false;
    }

    // sets the amount of time to advance on a 'fast forward' command
    @Override
    public void setForwardSeekDuration(int seekDuration) {
        forwardSeekDuration = seekDuration;
    }

    // sets the amount of time to rewind on a 'rewind' command
    @Override
    public void setRewindSeekDuration(int seekDuration) {
        rewindSeekDuration = seekDuration;
    }

    // the generated url for the preroll
    protected String preRollUrl = null;

    // are we playing the preroll
    protected boolean preRollPlaying = false;

    // the current state of the pre roll
    private PlayerState preRollState = PlayerState.IDLE;

    // the media to resume after the preroll is completed
    protected MediaInfo pendingMedia = null;

    // custom data to send with the media resume event
    protected JSONObject pendingCustomData = null;

    /**
     * Sets the preroll url to play before the next cast media.
     * @param preRollUrl The pre roll URL to use
     */
    @Override
    public void setPreRollUrl(String preRollUrl) {

        Log.d(TAG, "setPreRollUrl (" + preRollUrl + ")");

        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    private PreRollListener preRollListener;

    @Override
    public void setPreRollListener(PreRollListener preRollListener) {

        Log.d(TAG, "setPreRollListener ()");

        this.preRollListener = preRollListener;
    }

    @Override
    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    @Override
    public void stopPreRoll() {

        Log.d(TAG, "stopPreRoll ()");
    }

    /**
     * True only when the current media's custom data holds a GUID different from this sender's;
     * for example, ours "a" and the media's "b" gives true, while a missing key, missing media or
     * a matching GUID gives false.
     */
    private boolean isMulticastSession() {
        Log.d(TAG, "isMulticastSession()");
        Log.d(TAG, "sessionGuid: " + this.sessionGuid);
        // If mSelectedMedia and customData of mSelectedMedia are not null, we proceed with the session check
        if (mSelectedMedia != null && mSelectedMedia.getCustomData() != null) {
            // Retrieve the customData from mSelectedMedia
            JSONObject customData = mSelectedMedia.getCustomData();

            // Check if customData contains our GUID
            if (customData.has(KEY_SESSION_GUID)) {
                try {
                    String metadataGuid = customData.getString(KEY_SESSION_GUID);
                    Log.d(TAG, "metadataSessionGuid: " + metadataGuid);
                    // If the GUID in the metadata does not match the current session's GUID, we are in a multicast session
                    if (metadataGuid != null && !metadataGuid.equals(this.sessionGuid)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Either there is no GUID in the metadata, the GUID matches the current session, or no metadata exists, so we are not in a multicast session
        return false;
    }

    public void setPostMulticastSessionStates(boolean postStates) {
        postMulticastSessionStates = postStates;
    }

    /**
     * onRouteSelected records the selected route and its name and persists its id for later
     * reselection; route additions and changes go to handleRouteDetection.
     */
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            selectedRoutName = router.getSelectedRoute().getName();
            selectedRoute = router.getSelectedRoute();

            prefs.edit().putString(KEY_LAST_SELECTED_ROUTE, router.getSelectedRoute().getId()).apply();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            handleRouteDetection(route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            handleRouteDetection(route);
        }
    };

    /**
     * A route is reselected only when its id matches the last persisted one, the connected flag is
     * still true and its description says it is ready to cast or now casting. Observers get
     * DETECTED for any non-null route, reselected or not.
     */
    private void handleRouteDetection(MediaRouter.RouteInfo route) {

        if (route == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSelectedRouteId = prefs.getString(KEY_LAST_SELECTED_ROUTE, null);
        boolean connected = prefs.getBoolean(KEY_CONNECTED, false);

        if (lastSelectedRouteId != null && connected) {

            // check if this is the most recently connected route - if it is then we can reconnect it
            // otherwise ignore it
            String status = route.getDescription();
            String routeId = route.getId();

            if (routeId.equals(lastSelectedRouteId) &&
                    status != null &&
                    (status.toLowerCase().contains("ready to cast") || status.toLowerCase().contains("now casting"))) {

                // attempt to reselect this route
                mMediaRouter.selectRoute(route);
            }
        }

        // notify the UI that we have detected a route
        setChanged();
        notifyObservers(ConnectionState.DETECTED);
    }

    /**
     * Cast manager callbacks that keep the connection flags, the observers and the posted player
     * state in step with the receiver.
     */
    private class AimCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onConnected() {
            gettingReady = true;

            takingControl = true;
        }

        @Override
        public void onDisconnected() {
            // update the app's output audio route
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToLocal();
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putBoolean(KEY_CONNECTED, true).apply();

            connectionState = ConnectionState.CONNECTED;

            cancelNotification();

            MediaRouter.RouteInfo mRouteInfo = selectedRoute;
            if (selectedRoute == null && mCastManager != null) {
                mRouteInfo = mCastManager.getRouteInfo();
            }

            if (mRouteInfo != null) {
                // update the app's output audio route
                MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToRemote(new RemoteVolume(mRouteInfo));
            }

            setChanged();
            notifyObservers(connectionState);

            gettingReady = false;
        }

        @Override
        public void onDisconnectionReason(int reason) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (reason == 1) {
                prefs.edit().putBoolean(KEY_CONNECTED, true).apply();
            } else {
                prefs.edit().putBoolean(KEY_CONNECTED, false).apply();
            }

            // clean up the stream
            playbackComplete();

            connectionState = ConnectionState.DISCONNECTED;
            setChanged();
            notifyObservers(connectionState);
            cancelNotification();

            gettingReady = false;
            streamIsStarting = false;
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            updateAndPostState(StreamingApplication.PlayerState.ERROR, getString(R.string.unexpected_chromecast_disconnect));

            // clean up the stream
            playbackComplete();

            gettingReady = false;
            streamIsStarting = false;
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetadataUpdated()");
            try {
                mSelectedMedia = mCastManager.getRemoteMediaInformation();

                if (isMulticastSession() && !takingControl) {
                    // another session owns the media and we're not taking control: report the hijack and disconnect
                    updateAndPostState(StreamingApplication.PlayerState.CHROMECAST_HIJACK, "");
                    disconnect();
                } else if (takingControl) {
                    // If we're in the process of taking control and it's still a multicast session, the takingControl flag remains true.
                    // Otherwise, it's set to the result of the isMulticastSession function to reflect the current state.
                    takingControl = isMulticastSession();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updatePlayerStatus();
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // alert the user when the stream fails to load
            if (statusCode != CastStatusCodes.SUCCESS) {
                onCastFailed(R.string.chromecast_unsupported_format);
            }
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            onCastFailed(resourceId);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            playbackComplete();
        }

        @Override
        public void onConnectivityRecovered() {
            cancelNotification();

            setChanged();
            notifyObservers(ConnectionState.CONNECTED);
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            setChanged();

            if (castPresent) {
                notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
            } else {
                notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
            }
        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int status) {
            Log.d(TAG, "onMediaQueueOperationResult(" + operationId + "," + status + ")");
        }

        @Override
        public void onDataMessageReceived(String message) {
            Log.d(TAG, "onDataMessageReceived(" + message + ")");

            // fire message and metadata event
            Bundle data = new Bundle();
            data.putString("metadata_chromecast", message);
            updateAndPostState(StreamingApplication.PlayerState.METADATA, "", data);
        }
    }

    @Override
    public void onLiveUrlDecorated(String url) {

    }

    @Override
    public void onOnDemandUrlDecorated(String url) {

    }

    /**
     * Weak references keep queued messages from holding the listeners alive. Each message goes to
     * the live listener when its live flag is set and to the on-demand listener otherwise, with
     * error text added for ERROR; it is then also sent as an audio event.
     */
    static class StateUpdateHandler extends Handler {
        private final WeakReference<AudioServiceListener> listener;
        private final WeakReference<ChromecastOnDemandListener> odListener;
        private final WeakReference<CopyOnWriteArrayList<AudioEventListener>> audioEventListeners;

        StateUpdateHandler(Looper aLooper, AudioServiceListener listener, ChromecastOnDemandListener odListener, CopyOnWriteArrayList<AudioEventListener> audioEventListeners) {
            super(aLooper);

            this.listener = new WeakReference<AudioServiceListener>(listener);
            this.odListener = new WeakReference<ChromecastOnDemandListener>(odListener);
            this.audioEventListeners = new WeakReference<>(audioEventListeners);
        }

        @Override
        public void handleMessage(Message msg) {
            try {

                Bundle b = msg.getData();

                if (b == null) return;

                PlayerState state = PlayerState.valueOf((Integer) b.getSerializable("state"));
                String error = (String) b.get("error");

                if (this.listener != null && this.listener.get() != null && (b.getBoolean("live", false) == true)) {
                    this.listener.get().setState(state);
                    if (state == PlayerState.ERROR)
                        this.listener.get().setError(error);
                }

                if (this.odListener != null && this.odListener.get() != null && !(b.getBoolean("live", false) == true)) {
                    this.odListener.get().setState(state);
                    if (state == PlayerState.ERROR)
                        this.odListener.get().setError(error);
                }

                fireAudioEvent(state, b.getBoolean("live", false), b);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Static because a new handler is built for every message, so only a shared field can
         * remember the previous state across messages.
         */
        private static PlayerState lastState;

        private void fireAudioEvent(StreamingApplication.PlayerState state, boolean isLive, Bundle bundle) {

            Log.d(TAG, "fireAudioEvent(" + state.name() + ", " + isLive + ")");

            // A state equal to the previous one is dropped, except PROGRESS and METADATA, which
            // repeat by nature; for example, BUFFERING twice in a row fires one event, though
            // setState on the listeners still runs both times.
            if (lastState == state && state != PlayerState.PROGRESS && state != PlayerState.METADATA)
                return;

            lastState = state;

            AudioEvent event = new AudioEvent(this, state, isLive ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, bundle);

            for (AudioEventListener aListener : audioEventListeners.get())
                if (aListener != null) aListener.audioEventReceived(event);
        }
    }
}
