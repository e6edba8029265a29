/*
 * Wraps playback control for on-demand audio items in an Android Binder, so clients of the owning
 * service can choose a playlist, move through it, seek, and run a pre-roll clip before the main
 * stream. State changes reach clients by two routes: AudioEventListener objects get events through
 * fireAudioEvent, which drops repeats of the last state, and the single OnDemandServiceListener
 * gets calls to setState. One set of title, description and artwork fields feeds the status
 * notification, the RemoteControlClient and the MediaSession, with images taken from a memory
 * cache or loaded asynchronously with Glide. onCreate must run with the owning service before
 * anything touches the context, the locks, the info database or the bitmap cache, and onDestroy
 * closes that database. Phone-call, audio-focus and becoming-noisy callbacks pause and resume
 * through pauseResumeStreaming, the same toggle a user action uses.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import static com.renvolia.framework.player.AudioEvent.AudioType.LIVE;
import static com.renvolia.framework.player.AudioEvent.AudioType.ON_DEMAND;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.BUFFERING;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.METADATA;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PLAYING;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PRE_ROLL_STARTED;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PRE_ROLL_STOPPED;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.STOPPED;

/**
 * Implements MusicFocusable so that audio-focus gain and loss arrive through onGainedAudioFocus
 * and onLostAudioFocus.
 */
public class OnDemandServiceBinder extends Binder implements
        MusicFocusable,
        UrlDecoratedListener {

    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    /**
     * A single static client shared by every instance of this class and its subclasses.
     */
    protected static final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * 5 * 60 * 1000 = 300000 ms, so by default forward() jumps five minutes ahead.
     */
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 5 * 60 * 1000;
    /**
     * 15 * 1000 = 15000 ms, so by default rewind() steps back fifteen seconds.
     */
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15 * 1000;
    /**
     * Static, so every instance shares the same locks, and each call to onCreate replaces the
     * locks made by an earlier call.
     */
    protected static PowerManager.WakeLock wakeLock = null;
    protected static WifiManager.WifiLock wifiLock = null;
    /**
     * The same id is passed to every notification update and cancel, so all of them address one
     * notification.
     */
    public static final int NOTIFICATION_ID = 12345678;
    /**
     * Static switch read by both focus callbacks; when false, focus changes never pause or resume
     * playback for any instance.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * Static switch; when false, updateRemoteControlClientCompat returns at once, and that skips
     * both the RemoteControlClient edit and the MediaSession refresh it would trigger.
     */
    public static boolean remoteControlRefreshEnabled = true;
    public static boolean useNewNotificationBehaviour = false;
    protected RemoteControlClientCompat mRemoteControlClientCompat;

    public boolean parseShoutcastMetaData = true;
    /**
     * Opened in onCreate and set to null in onDestroy; getOnDemandInfo and clearOnDemandInfo check
     * for null, so after onDestroy no item counts as played.
     */
    public OnDemandInfoManager infoManager;
    /**
     * Set by onLostAudioFocus when playback was paused for a focus loss, and cleared by
     * onGainedAudioFocus once it has resumed.
     */
    public boolean restartOnGainedAudioFocus = false;
    public UrlDecorationListener urlDecorationListener = null;
    /**
     * When true, next and previous navigation skips items that isPlayed reports as listened to
     * past playedPercent.
     */
    public boolean ignorePlayed = false;
    /**
     * Percentage of an item's duration that its saved position must reach for isPlayed to treat it
     * as played.
     */
    public int playedPercent = 90;
    /**
     * A copy-on-write list, so a listener can add or remove listeners while an event is being
     * dispatched; the loop in progress keeps its snapshot.
     */
    protected final CopyOnWriteArrayList<AudioEventListener> listeners;
    protected ComponentName mMediaButtonReceiverComponent;
    /**
     * Created by the constructor without a Looper argument, so it posts to the looper of the
     * thread that built this binder; the pre-roll progress ticks run there.
     */
    protected Handler handler;
    protected Context appContext;
    protected MediaPlayer preRollMediaPlayer;

    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    /**
     * Controls whether artwork is written into both the RemoteControlClient metadata and the
     * MediaSession metadata.
     */
    private boolean applyImageToRemoteControl = true;

    /* Service state objects */
    protected Service onDemandService;
    /* Audio focus variables */
    protected AudioFocus mAudioFocus;
    protected PauseReason mPauseReason;
    protected AudioManager audioManager = null;
    /* Flag to mute and unmute */
    protected boolean muted = false;
    /* Current play mode */
    protected PlayMode playMode;
    /* Current streaming sources */
    protected ArrayList<OnDemandItem> playlist;
    /**
     * Index into playlist of the current item; every accessor that reads the current item reads
     * playlist.get(playlistIdx).
     */
    protected int playlistIdx;
    /**
     * When true, navigation wraps from the last item to the first and from the first to the last.
     */
    protected boolean loop;
    /* Flag to establish if paused */
    protected boolean paused = false;
    /* Notification info */
    protected AimPlayerNotificationProtocol notify = null;
    /**
     * Only stored by setMinimalNotifications.
     */
    protected boolean minimalNotifications = false;
    /* Service listener */
    protected OnDemandServiceListener onDemandServiceListener = null;
    /* Seek at */
    protected int seekAtStartPosition;
    /* Player state */
    protected PlayerState currentState;
    /**
     * Last state sent through fireAudioEvent; a repeated state is dropped by comparing against it.
     */
    protected PlayerState lastState;
    /* Notification info */
    protected int notificationSmallImageId;
    /**
     * The cached notification image and text lines let overloads that change only the icon or the
     * image resend the previous text.
     */
    protected Bitmap notificationLargeImage;
    protected String notificationLine1;
    protected String notificationLine2;
    protected String notificationLine3;
    /**
     * URL of the large notification image, resolved by updateNotificationFromUrl through the
     * memory cache or Glide.
     */
    protected String notificationLargeImageUrl;
    /**
     * Current artwork shared by the RemoteControlClient and the MediaSession; every
     * updateRemoteControl overload and updateRemoteControlClientCompat replace it.
     */
    protected Bitmap mDummyAlbumArt;
    /* Pre roll */
    protected String preRollUrl;
    /**
     * True from startPreRoll until stopPreRoll or completion of the pre-roll clip.
     */
    protected boolean preRollPlaying;
    /**
     * Decides, during a pre-roll, between stopping the main stream (true, the default) and only
     * muting it.
     */
    protected boolean stopStreamDuringPreRoll;
    /**
     * FIFO queue consumed one entry per run of sendMetaDataTask.
     */
    protected ArrayList<MetaData> metaDataList;
    /* Volume and telephony system */
    protected PhoneStateListener phoneStateListener;
    protected TelephonyManager telephonyManager;
    protected volatile Thread streamer;

    public Service getOnDemandService() {
        return onDemandService;
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    /**
     * Starts false in the constructor.
     */
    protected boolean prepared;

    private AimPlayerNotification.Builder notificationBuilder;

    private BitmapCacheManager bitmapCacheManager;

    private boolean shuffle;
    /**
     * Randomness source for shuffled next-item picks.
     */
    private Random shuffleRandom;
    /**
     * Stack of indices left by shuffled next moves, newest at position 0, popped by the previous
     * navigation while shuffle is on.
     */
    private ArrayList<Integer> shuffleHistory;
    /**
     * Milliseconds added by forward(); starts at DEFAULT_FORWARD_SEEK_DURATION.
     */
    private int forwardSeekDuration;
    private int rewindSeekDuration;
    protected IntentFilter intentFilter;
    private PreRollListener preRollListener;
    /**
     * Registered in startStreaming with intentFilter, which only matches
     * ACTION_AUDIO_BECOMING_NOISY.
     */
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver;
    /**
     * A listener already in the list is ignored, so each listener receives every event at most
     * once.
     */
    public void addAudioEventListener(AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    protected void fireAudioEvent(PlayerState state) {
        fireAudioEvent(state, null);
    }

    /**
     * Events carry the ON_DEMAND type. Except for PROGRESS, a state equal to lastState is dropped,
     * so the sequence PLAYING, PLAYING, STOPPED sends two events, while three PROGRESS calls in a
     * row send three.
     */
    protected void fireAudioEvent(PlayerState state, Bundle extraData) {
        // Only fire when the state changes, progress events always go through
        if (lastState != state || state == PlayerState.PROGRESS) {
            // lastState is updated before dispatch, so a listener that fires the same state again
            // from inside its callback is deduplicated.
            lastState = state;
            AudioEvent event = new AudioEvent(this, state, ON_DEMAND, extraData);
            for (AudioEventListener listener : listeners) {
                listener.audioEventReceived(event);
            }
        }
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Sets only in-memory defaults; nothing here touches a Context, so onCreate has to run before
     * any method that needs appContext, the locks or the caches. seekAtStartPosition of -1 means
     * no pending start position.
     */
    public OnDemandServiceBinder() {
        listeners = new CopyOnWriteArrayList<>();
        // A no-argument Handler needs a Looper on the current thread, so the binder must be built
        // on a looper thread such as the main thread.
        handler = new Handler();
        notificationSmallImageId = R.drawable.status;
        notificationLargeImage = null;
        notificationLine1 = null;
        notificationLine2 = null;
        notificationLine3 = null;
        notificationLargeImageUrl = null;
        phoneStateListener = null;
        telephonyManager = null;
        mAudioFocus = AudioFocus.NoFocusNoDuck;
        mPauseReason = PauseReason.UserRequest;
        prepared = false;
        seekAtStartPosition = -1;
        currentState = PlayerState.IDLE;
        streamer = null;
        preRollUrl = null;
        preRollPlaying = false;
        stopStreamDuringPreRoll = true;
        shuffle = false;
        shuffleRandom = new Random();
        shuffleHistory = new ArrayList<Integer>();
        forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
        rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
        intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        playlist = null;
        playlistIdx = 0;
        loop = false;
        playMode = PlayMode.IDLE;
        onDemandService = null;
    }

    /**
     * Must be called with the owning service before playback: it sets onDemandService and
     * appContext, starts call-state listening, creates both locks and the notification builder,
     * opens the info database and fetches the bitmap cache.
     */
    void onCreate(Service aService) {
        onDemandService = aService;
        appContext = aService.getApplicationContext();
        initPhoneStateListener();
        WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        // Without reference counting, one release frees the Wi-Fi lock however many times it was
        // acquired, which matches the isHeld checks in lock().
        wifiLock.setReferenceCounted(false);
        notificationBuilder = new AimPlayerNotification.Builder();
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is reference counted
        // by default, so lock() only acquires it when it is not held.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        infoManager = OnDemandInfoManager.getInstance(appContext);
        infoManager.openDb();

        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    /**
     * Closes the database and drops the manager; later lookups return null instead of reaching a
     * closed database.
     */
    void onDestroy() {
        if (infoManager != null) {
            infoManager.closeDb();
            infoManager = null;
        }
    }

    /**
     * A null or empty userAgent falls back to the JVM's http.agent system property.
     */
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) {
            return System.getProperty("http.agent");
        }

        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Create listener to detect phone call
     * and pause audio if needed.
     */
    private void initPhoneStateListener() {
        Log.e("initPhoneStateListener ()");
        // The audio manager is fetched here because it is needed later by initRemoteControls for
        // media-button and remote-control registration.
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Its flag is kept per listener instance, so it only remembers pauses that this listener
        // itself caused.
        phoneStateListener = new PhoneStateListener() {

            // If we pause when phone listener is launched, resume when idle
            // so that we don't resume if it was manually paused
            boolean pausedFromPhoneInterrupt = false;

            @Override
            public void onCallStateChanged(int state, String callerNumber) {
                // RINGING falls through to OFFHOOK, so both an incoming ring and an active call
                // pause a stream that is playing and not paused, and mark the pause as
                // call-caused.
                switch (state) {
                    // Pause audio on receiving phone call
                    case TelephonyManager.CALL_STATE_RINGING: // Fall through to pause
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        if (isPlaying() && !isPaused()) {
                            pausedFromPhoneInterrupt = true;
                            pauseResumeStreaming();
                        }
                        break;
                    }
                    // Resume audio once phone call ends
                    case TelephonyManager.CALL_STATE_IDLE: {
                        // On IDLE, playback is toggled back only if this listener paused it and it
                        // is still paused, so a stream the user resumed during the call is not
                        // paused again by the toggle.
                        if (pausedFromPhoneInterrupt) {
                            if (isPaused()) {
                                pauseResumeStreaming();
                            }

                            pausedFromPhoneInterrupt = false;
                        }
                        break;
                    }
                }
            }
        };
        // listen throws SecurityException when the app may not read phone state; catching it lets
        // onCreate finish without call handling.
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            Log.e("Phone state not readable: " + e.getMessage());
        }
    }

    // Method for setting a service clients interface for callbacks
    public void setListener(OnDemandServiceListener listener) {
        onDemandServiceListener = listener;
    }

    public OnDemandServiceListener getListener() {
        return onDemandServiceListener;
    }

    // Method for setting a single stream to play
    public void setSelectedStream(String lqUrl,
                                  String title, String description) {

        // Create playlist
        playlist = new ArrayList<OnDemandItem>();
        // Builds a one-item playlist whose high- and low-quality URLs are the same, so getMediaURL
        // returns that URL on any network; looping is turned off.
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.title = title;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = lqUrl;
        loop = false;
    }

    // Method for setting a single stream to play
    public void setSelectedStream(String id, String lqUrl,
                                  String title, String description) {

        // Create playlist
        playlist = new ArrayList<OnDemandItem>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        // The id is the key that getOnDemandInfo and isPlayed use to look up saved progress.
        item.id = id;
        item.title = title;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = lqUrl;
        loop = false;
    }

    // Method for setting a playlist of streams
    public void setSelectedStreamList(OnDemandItem[] aPlaylist, int aStartIdx,
                                      boolean shouldLoop) {

        // Set data source
        playlist = new ArrayList<OnDemandItem>(Arrays.asList(aPlaylist));
        // The array is copied into a new list, so later changes to the caller's array do not reach
        // the playlist. A start index at or past the end resets to 0, e.g. 5 with three items
        // becomes 0; a negative index is kept as given.
        playlistIdx = aStartIdx;
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }
        loop = shouldLoop;
    }

    // Method for setting a playlist of streams
    public void setSelectedStreamList(ArrayList<OnDemandItem> aPlaylist, int aStartIdx,
                                      boolean shouldLoop) {

        // Set data source
        playlist = aPlaylist;
        // The caller's list object itself becomes the playlist, so later changes the caller makes
        // to it are visible here.
        playlistIdx = aStartIdx;
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }
        loop = shouldLoop;
    }

    public OnDemandItem getSelectedStream() {
        // Needs a playlist to have been set and playlistIdx to be within it.
        return playlist.get(playlistIdx);
    }

    // Method for starting streaming
    public void startStreaming() {
        try {
            // The becoming-noisy receiver is registered as not exported, so other apps cannot send
            // it broadcasts; any exception in these three steps is swallowed and the caller sees
            // no failure.
            ContextCompat.registerReceiver(appContext, noisyAudioStreamReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            tryToGetAudioFocus();
            updateRemoteControlPlayerState(PlayerState.PLAYING);
        } catch (Exception e) {

        }
    }

    public void setUrlDecorationListener(UrlDecorationListener urlDecorationListener) {
        this.urlDecorationListener = urlDecorationListener;
    }

    public void updateRemoteControlPlayerState(PlayerState state) {
        // Refreshes the MediaSession from the cached notification lines and artwork.
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
    }

    // Method for starting streaming at
    public void startStreaming(int position) {
        // Stores the requested start position before the shared start path runs.
        seekAtStartPosition = position;
        startStreaming();
    }

    // Method to pause or resume streaming
    public void pauseResumeStreaming() {
        // Refreshes the MediaSession with the cached text and art; the playback state it publishes
        // is read from isPaused and isPlaying when the posted task runs.
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
    }

    public void pause() {
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);

    }

    public void resume() {
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);

    }

    private void initRemoteControls() {
        // The media-button intent is aimed at mMediaButtonReceiverComponent, which
        // initRemoteControl sets before calling this method.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mMediaButtonReceiverComponent);
        // FLAG_IMMUTABLE is required for PendingIntents on apps targeting Android 12 or later.
        mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(onDemandService,
                0, intent, PendingIntent.FLAG_IMMUTABLE));
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
        // Allows only play/pause, next and previous on the lock-screen controls.
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
    }

    // Method to seek through media
    public void next(int position) {
        // Stores the start position for the next item, then moves on.
        seekAtStartPosition = position;
        next();
    }

    public void next() {

        // An index of -1 means there is nowhere to go, and then no event fires and nothing
        // restarts. Otherwise NEXT is fired before STOPPED, so both get past the dedupe on
        // lastState.
        int idx = getOnDemandNextPlaylistIdx();
        if (idx > -1) {
            playlistIdx = idx;
            fireAudioEvent(PlayerState.NEXT);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    // Method to seek through media
    public void previous(int position) {
        // Stores the start position for the previous item, then moves back.
        seekAtStartPosition = position;
        previous();
    }

    public void previous() {

        // Same pattern as next(): -1 leaves the index and the listeners untouched.
        int idx = getOnDemandPreviousPlaylistIdx();
        if (idx > -1) {
            playlistIdx = idx;
            fireAudioEvent(PlayerState.PREVIOUS);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    public void setForwardSeekDuration(int duration) {
        forwardSeekDuration = duration;
    }

    public void forward() {
        // Computed as a long so the sum does not overflow before the comparison. Example: at 60000
        // ms with the default 300000 ms step, the target is 360000; if that is before the end of
        // the item it seeks there, otherwise it moves to the next item.
        long position = getPosition() + forwardSeekDuration;
        if (position < getDuration()) {
            seekTo((int) position);
        } else {
            next();
        }
    }

    public void setRewindSeekDuration(int duration) {
        rewindSeekDuration = duration;
    }

    public void rewind() {
        // Example: at 10000 ms with the default 15000 ms step, the target is -5000, so it seeks to
        // 0 instead of a negative position.
        long position = getPosition() - rewindSeekDuration;
        if (position > 0) {
            seekTo((int) position);
        } else {
            seekTo(0);
        }
    }

    // Method to check if paused status
    public boolean isPaused() {
        return paused == true;
    }

    // Method to check if playing status
    public boolean isPlaying() {
        return false;
    }

    // Method for seeking to a position
    public void seekTo(int position) {

        // Compares with the current position to choose the event: backward for an earlier target,
        // forward for a later one, and no event when the two are equal.
        int current = getPosition();
        if (position < current) {
            fireAudioEvent(PlayerState.SEEK_BACKWARD);

        } else if (position > current) {
            fireAudioEvent(PlayerState.SEEK_FORWARD);
        }
    }

    // Method for getting duration of current play
    public int getDuration() {
        return 0;
    }

    // Method for getting position in current play
    public int getPosition() {
        return 0;
    }

    // Method for getting current state
    public PlayerState getState() {
        return currentState;
    }

    public String getMediaURL() {
        // Picks the high-quality URL when the network is Wi-Fi or LAN, otherwise the low-quality
        // one; needs a playlist and an index within it.
        OnDemandItem item = playlist.get(playlistIdx);
        String url;

        if (Utils.isNetworkWiFiOrLan(onDemandService)) {
            url = item.hqUrl;
        } else {
            url = item.lqUrl;
        }
        return url;
    }

    /**
     * Each lock is acquired only when not held and released only when held, so repeated calls with
     * the same argument change nothing.
     */
    protected void lock(boolean shouldLock) {
        if (shouldLock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!shouldLock && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (shouldLock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!shouldLock && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // Method for tearing down streamer if one is playing
    public void stopStreaming() {
    }

    public void clean() {
    }

    void tryToGetAudioFocus() {
    }

    void giveUpAudioFocus() {
    }

    @Override
    public void onGainedAudioFocus() {
        // Focus is recorded first. Playback resumes only if the earlier loss asked for a restart,
        // focus handling is on and the stream is still paused, and the restart request is then
        // used up.
        mAudioFocus = AudioFocus.Focused;
        if (isPlaying()) {
            if (restartOnGainedAudioFocus && focusHandlingEnabled) {
                if (isPaused()) {
                    pauseResumeStreaming();
                }
                restartOnGainedAudioFocus = false;
            }
        }
        // Refresh the remote control metadata
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {
        // Ducking keeps playback going at lower volume, so only a loss that cannot duck, while not
        // muted, pauses the stream and records whether to restart on regain.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (!canDuck && !muted) {
            if (isPlaying() && focusHandlingEnabled) {
                if (!isPaused()) {
                    pauseResumeStreaming();
                }
                this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
            }
        }
        // The MediaSession is set inactive on every focus loss, ducking included.
        MediaSessionHandler.getInstance(MainApplication.getInstance())
                .setInactive();
    }

    public int getCurrentPlaylistIdx() {
        return playlistIdx;
    }

    public void setCurrentPlaylistIdx(int currentPlaylistIdx) {
        // Ignores a null playlist, the current index and indices at or past the end; on a real
        // change it reports STOPPED if playing and then starts the newly chosen item.
        if (playlist != null && playlistIdx != currentPlaylistIdx && currentPlaylistIdx < playlist.size()) {
            playlistIdx = currentPlaylistIdx;
            if (isPlaying()) {
                fireAudioEvent(PlayerState.STOPPED);
            }
            startStreaming();
        }
    }

    public void updateCurrentPlaylistIdx(int currentPlaylistIdx) {
        // Same checks as setCurrentPlaylistIdx, but it only moves the index, with no event and no
        // restart.
        if (playlist != null && playlistIdx != currentPlaylistIdx && currentPlaylistIdx < playlist.size()) {
            playlistIdx = currentPlaylistIdx;
        }
    }

    public boolean onDemandListenerIsNull() {
        return onDemandServiceListener == null;
    }

    public OnDemandInfo getOnDemandInfo(String aId) {
        // Returns null once onDestroy has dropped the info manager.
        if (infoManager != null)
            return infoManager.getOnDemandInfo(aId);
        else
            return null;
    }

    public void clearOnDemandInfo() {
        if (infoManager != null)
            infoManager.reset();
    }

    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    public int getOnDemandNextPlaylistIdx(int fromIdx) {
        // Returns -1 when there is no playlist, so the callers leave the index alone.
        if (playlist == null) {
            return -1;
        }

        if (shuffle) {
            // The shuffle branch records where it came from so previous navigation can return
            // there. It draws a second time when the first draw equals fromIdx, but the second
            // draw is not checked, so the same index can still come back. This branch does not
            // look at loop or ignorePlayed.
            shuffleHistory.add(0, fromIdx);
            int index = shuffleRandom.nextInt(playlist.size());
            if (index == fromIdx) {
                index = shuffleRandom.nextInt(playlist.size());
            }
            return index;
        } else {
            int idx = -1;
            // Sequential step: the next index, or 0 after the last item only when looping. Example
            // with three items: 1 gives 2; 2 gives 0 with looping, or -1 without.
            if (fromIdx < playlist.size() - 1) {
                idx = fromIdx + 1;
            } else if (loop && fromIdx == playlist.size() - 1) {
                idx = 0;
            }
            // Reaching the current index means the walk has gone all the way round, so -1 is
            // returned. With ignorePlayed, played items are skipped by recursion: with four items,
            // looping, current 1 and items 2 and 3 played, the walk goes 2, 3, 0 and returns 0, or
            // returns -1 if 0 is played too, because the next step lands on 1.
            if (idx == playlistIdx) {
                return -1;
            } else if (idx != -1 && ignorePlayed && isPlayed(idx)) {
                return getOnDemandNextPlaylistIdx(idx);
            }
            return idx;
        }
    }

    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    public int getOnDemandPreviousPlaylistIdx(int fromIdx) {
        if (playlist == null) {
            return -1;
        } else if (shuffle && shuffleHistory.size() > 0) {
            return shuffleHistory.remove(0);
        } else if (fromIdx <= 0) {
            // From the first item, looping wraps to the last (size - 1), otherwise -1. Example:
            // three items and fromIdx 0 give 2 with looping.
            if (loop && fromIdx == 0) {
                fromIdx = playlist.size();
                fromIdx--;
            } else {
                fromIdx = -1;
            }
        } else {
            fromIdx--;
        }
        // Landing on the current index stops the walk with -1; played items are skipped by
        // recursing backward, the mirror of the forward walk.
        if (fromIdx == playlistIdx) {
            return -1;
        } else if (fromIdx != -1 && ignorePlayed && isPlayed(fromIdx)) {
            return getOnDemandPreviousPlaylistIdx(fromIdx);
        }
        return fromIdx;
    }

    public void setOnDemandIgnorePlayed(boolean shouldIgnore, int percent) {
        ignorePlayed = shouldIgnore;
        playedPercent = percent;
    }

    private boolean isPlayed(int aIdx) {
        // Example: a saved position of 540 with a duration of 600 gives 54000 / 600 = 90, which
        // counts as played at the default 90 percent. Any exception from the calculation, such as
        // a zero duration, is swallowed and the item counts as not played, as does an item with no
        // saved info.
        OnDemandInfo onDemandInfo = getOnDemandInfo(playlist.get(aIdx).id);
        if (onDemandInfo != null) {
            try {
                return ((onDemandInfo.position * 100) / onDemandInfo.duration) >= playedPercent;
            } catch (Exception ex) {
                // In case of a divide by zero
            }
        }
        return false;
    }

    /**
     * Returns quietly if no builder exists yet, i.e. before onCreate. mediaButtonConfig is read at
     * this point, so setMediaButtons has to be called first for its buttons to apply.
     */
    public void initNotification(Class<?> clazz, String ticker, Bitmap largeImage) {
        if (notificationBuilder == null)
            return;
        notificationLargeImage = largeImage;
        notify = notificationBuilder.setService(onDemandService).setMediaButtonConfig(mediaButtonConfig)
                .build(onDemandService, clazz);
        notify.setOnDemand(true);
    }

    // Initialize the notification with your main player class
    public void initNotification(Class<?> clazz, String ticker,
                                 Bitmap largeImage, boolean aUseNewNotificationBehaviour) {
        notificationLargeImage = largeImage;
        // Same as the short overload, plus the new-notification-behaviour switch; the result is
        // marked as on-demand.
        notify = notificationBuilder.setService(onDemandService).setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(aUseNewNotificationBehaviour).build(onDemandService, clazz);
        notify.setOnDemand(true);
    }

    // Initialize the notification with your main player class
    public void initNotification(Class<?> clazz, String ticker,
                                 Bitmap largeImage, boolean aUseNewNotificationBehaviour, boolean aShowNewNotificationInForeground) {
        notificationLargeImage = largeImage;
        // Also passes whether the new-style notification is shown in the foreground.
        notify = notificationBuilder.setService(onDemandService).setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(aUseNewNotificationBehaviour)
                .setShowNewNotificationInForeground(aShowNewNotificationInForeground)
                .build(onDemandService, clazz);
        notify.setOnDemand(true);
    }

    /**
     * Only read inside initNotification, so changing it afterwards has no effect on a notification
     * that was already built.
     */
    protected MediaButtonConfig mediaButtonConfig;

    public void setMediaButtons(MediaButtonConfig mediaButtonsConfig) {
        this.mediaButtonConfig = mediaButtonsConfig;
    }

    // Method for setting notification content
    public void showNotification(String ticker) {

        // Does nothing before initNotification. The notification is shown while playing and
        // cancelled otherwise, so calling this after a stop removes it.
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) return;

        notify.setTickerText(ticker);
        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    // Method for showing notification
    public void showNotification() {

        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) return;

        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    /** Hide notification **/
    public void hideNotification() {
        // Cancels by the shared id; does nothing when no notification was built.
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);
    }

    // Update notification information
    public void updateNotification() {

        if (notify != null) {
            OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            notificationLine2 = item.description;
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null,
                    notificationLine1, notificationLine2, notificationLine3,
                    isPlaying(), isPaused());
        }
    }

    // Update notification information
    public void updateNotification(String line2) {

        if (notify != null) {
            OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            // A null line2 falls back to the item's description.
            notificationLine2 = line2 == null ? item.description : line2;
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null,
                    notificationLine1, notificationLine2, notificationLine3,
                    isPlaying(), isPaused());
        }
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, Bitmap largeImage,
                                   String line1, String line2) {

        // -1 keeps the previous small icon; the image and text replace the cached ones even when
        // no notification exists yet, so a later update picks them up.
        if (smallImageResourceId != -1) {
            notificationSmallImageId = smallImageResourceId;
        }
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = null;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, largeImage,
                    null, line1, line2, null, isPlaying(), isPaused());
        }
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, String largeImageUrl,
                                   String line1, String line2) {

        if (smallImageResourceId != -1) {
            this.notificationSmallImageId = smallImageResourceId;
        }
        // Only caches the values; the image URL is resolved by updateNotificationFromUrl.
        this.notificationLargeImageUrl = largeImageUrl;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;
        this.notificationLine3 = null;
        updateNotificationFromUrl();
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, Bitmap largeImage,
                                   String line1, String line2, String line3) {

        if (smallImageResourceId != -1) {
            notificationSmallImageId = smallImageResourceId;
        }
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, largeImage,
                    null, line1, line2, line3, isPlaying(), isPaused());
        }
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, String largeImageUrl,
                                   String line1, String line2, String line3) {

        if (smallImageResourceId != -1) {
            this.notificationSmallImageId = smallImageResourceId;
        }
        this.notificationLargeImageUrl = largeImageUrl;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;
        this.notificationLine3 = line3;
        updateNotificationFromUrl();
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, Bitmap largeImage) {

        // Changes only the images and resends the cached text lines.
        if (smallImageResourceId != -1) {
            notificationSmallImageId = smallImageResourceId;
        }
        notificationLargeImage = largeImage;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, largeImage,
                    null, notificationLine1, notificationLine2, notificationLine3,
                    isPlaying(), isPaused());
        }
    }

    // Update notification information
    public void updateNotification(int smallImageResourceId, String largeImageUrl) {

        // Unlike the other overloads, this one stores the icon id without checking for -1.
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImageUrl = largeImageUrl;
        updateNotificationFromUrl();
    }

    protected static final int NOTIFICATION_IMAGE_SIZE = 72;
    /**
     * Order of lookup: a cached bitmap is applied at once; on a cache miss the image is loaded
     * with Glide and applied when ready; with no URL the notification is updated without a large
     * image.
     */
    public void updateNotificationFromUrl() {

        if (notificationLargeImageUrl != null) {

            Bitmap image = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
            if (image == null) {
                // Not in the memory cache, so load the image asynchronously with Glide
                if (appContext != null && !Utils.isEmpty(notificationLargeImageUrl)) {
                    Glide.with(appContext)
                            .asBitmap()
                            .load(notificationLargeImageUrl)
                            .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                            .into(new CustomTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(Bitmap largeImage, Transition<? super Bitmap> transition) {
                                    // Runs later, when the load finishes, so it uses whatever text
                                    // fields and play state exist at that moment.
                                    notificationLargeImage = largeImage;
                                    if (notify != null)
                                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
                                                null, notificationLine1, notificationLine2, notificationLine3,
                                                isPlaying(), isPaused());
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                    // Returning here keeps the synchronous path from sending an update without the
                    // image while the load is still running.
                    return;
                }
            } else {
                notificationLargeImage = image;
                if (notify != null)
                    notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
                            null, notificationLine1, notificationLine2, notificationLine3,
                            isPlaying(), isPaused());
            }
        } else {
            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, null, null,
                        notificationLine1, notificationLine2, notificationLine3, isPlaying(), isPaused());
            }
        }
    }

    public void setMinimalNotifications(boolean minimal) {
        minimalNotifications = minimal;
    }

    public void initRemoteControl(Class<?> mediaButtonReceiverClass) {
        // The launcher icon becomes the default artwork; needs appContext and onDemandService, so
        // it must come after onCreate.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.launcher);
        mMediaButtonReceiverComponent = new ComponentName(onDemandService, mediaButtonReceiverClass);
        initRemoteControls();
    }

    public void refreshRemotControl() {
        // Rewrites both remote-control targets from the current item when the index is valid;
        // nothing is sent without a playlist.
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    public void updateRemoteControl(int resourceId) {
        // Replaces the artwork with a drawable resource and pushes only the MediaSession.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                resourceId);
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
    }

    public void updateRemoteControl(Bitmap image) {
        if (image != null) {
            try {
                // The image is stretched into a 288 by 162 band, from y = 63 to y = 225, on a
                // transparent 288 by 288 canvas, which leaves 63 px of empty space above and
                // below.
                RectF scaleRect = new RectF(0, 63, 288, 225);
                Bitmap scaledImage = Bitmap.createBitmap(288, 288, image.getConfig());
                Canvas canvas = new Canvas(scaledImage);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(image, null, scaleRect, null);
                mDummyAlbumArt = scaledImage;
            } catch (Exception e) {
                // Any failure while drawing, such as a bitmap with no config, clears the artwork
                // instead of keeping the old one.
                mDummyAlbumArt = null;
            }

        } else {
            mDummyAlbumArt = null;
        }
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    public void updateRemoteControl(Bitmap image, boolean scale) {
        try {
            // Scaling uses the same 288 by 288 letterbox as the single-argument overload; without
            // scaling the bitmap is used as it is.
            if (scale) {
                RectF scaleRect = new RectF(0, 63, 288, 225);
                Bitmap scaledImage = Bitmap.createBitmap(288, 288, image.getConfig());
                Canvas canvas = new Canvas(scaledImage);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(image, null, scaleRect, null);
                mDummyAlbumArt = scaledImage;
            } else {
                mDummyAlbumArt = image;
            }
        } catch (Exception e) {
            // A failure here falls back to the launcher icon rather than to no artwork.
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.launcher);
        }
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    public void updateRemoteControl(Bitmap image, int width, int height) {
        try {
            // Fits the image to the requested width and centres it vertically. Example: a 400 by
            // 200 image into 288 by 288 gives scale 0.72, a scaled height of 144 and a top offset
            // of (288 - 144) / 2 = 72.
            Bitmap scaledImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();

            Canvas canvas = new Canvas(scaledImage);
            float scale = width / imageWidth;
            Matrix matrix = new Matrix();
            // Fit to the width and centre vertically
            matrix.postTranslate(0, (height - imageHeight * scale) / 2.0f);
            matrix.preScale(scale, scale);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // Bitmap filtering smooths the downscaled image.
            canvas.drawBitmap(image, matrix, paint);
            mDummyAlbumArt = scaledImage;
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.launcher);
        }
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Updates the RemoteControlClient when one exists, then always mirrors the values to the
     * MediaSession; exceptions from the editor are logged and do not block the MediaSession step.
     */
    public void updateRemoteControlClientCompat(String title,
                                                String description, Bitmap artImage) {

        if (!remoteControlRefreshEnabled) return;

        if (mRemoteControlClientCompat != null) {
            try {

                // The passed image becomes the shared artwork even when applyImageToRemoteControl
                // keeps it off the remote control.
                mDummyAlbumArt = artImage;

                RemoteControlClientCompat.MetadataEditorCompat ed = mRemoteControlClientCompat.editMetadata(true);

                // An empty description or title is written as "-", the same placeholder the
                // MediaSession path uses.
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        Utils.isEmpty(description) ? "-" : description);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        Utils.isEmpty(description) ? "-" : description);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                        Utils.isEmpty(title) ? "-" : title);
                ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                        123456);

                if (applyImageToRemoteControl) {
                    ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                            mDummyAlbumArt);
                }
                ed.apply();

            } catch (Exception e) {
                Log.e(e.getMessage());
            }
        }

        // Update MediaSession
        updateMediaSessionMetadata(title, description, mDummyAlbumArt);


    }

    // Update remote control with new image information
    public void updateRemoteControl(String url) {

        // Nothing happens without a playlist; the current item is read up front, so the index must
        // be valid.
        if (playlist == null) return;

        Bitmap imageFromCache = bitmapCacheManager.getBitmapFromMemCache(url);
        final OnDemandItem item = playlist.get(playlistIdx);
        // A cache hit updates at once and returns without storing the URL; a miss starts a Glide
        // load and records the URL.
        if (imageFromCache == null) {
            // Not in the memory cache, so load the image asynchronously with Glide
            if (appContext != null && !Utils.isEmpty(url)) {
                Glide.with(appContext)
                        .asBitmap()
                        .load(url)
                        .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                        .into(new CustomTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(Bitmap remoteLargeImage, Transition<? super Bitmap> transition) {
                                mDummyAlbumArt = remoteLargeImage;
                                // The item is read again when the image arrives, so if the track
                                // changed during the load, the new current item's text is shown
                                // with this image.
                                OnDemandItem item = playlist.get(playlistIdx);
                                updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        } else {
            mDummyAlbumArt = imageFromCache;
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            return;
        }
        remoteControlImageUrl = url;

    }

    // Update MediaSession
    private void updateMediaSessionMetadata(final String title,
                                            final String description, final Bitmap artImage) {

        // While Android Auto is enabled, the MediaSession is left alone.
        if (MainApplication.getInstance().isAndroidAutoEnabled()) {
            return;
        }

        // Posted to the main looper so the MediaSession is changed on the main thread; the paused
        // and playing flags are read when the task runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {


            @Override
            public void run() {
                if (onDemandService == null)
                    return;

                try {
                    MediaSessionHandler mSessionHandler = MediaSessionHandler.getInstance(MainApplication.getInstance());
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

                    // The session is set inactive and then active on every update.
                    mSessionHandler.setInactive();
                    mSessionHandler.setActive();

                    boolean paused = isPaused();
                    boolean playing = isPlaying();

                    // Paused takes precedence over playing, and anything else is reported as
                    // stopped.
                    int playbackState = paused ? PlaybackStateCompat.STATE_PAUSED :
                            (playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED);
                    // Position is reported as unknown with normal speed 1, so no progress bar is
                    // computed from it.
                    PlaybackStateCompat state = new PlaybackStateCompat.Builder().setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime())
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD)
                            .build();
                    mSessionHandler.setPlaybackState(state);

                    // Title and description fill both the display keys and the plain title and
                    // artist keys, with "-" for empty values.
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Utils.isEmpty(title) ? "-" : title);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Utils.isEmpty(description) ? "-" : description);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(title) ? "-" : title);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(description) ? "-" : description);
                    if (applyImageToRemoteControl) {
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artImage);
                    }

                    mSessionHandler.setMetadata(metadataBuilder.build());
                } catch (ClassCastException ce) {
                    ce.printStackTrace();
                }
            }
        });

    }

    public void setPreRollUrl(String url) {
        // A new URL also clears the playing flag, without touching a pre-roll player that may
        // already exist.
        preRollUrl = url;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    public void startPreRoll() {

        // The URL is saved first because stopPreRoll sets preRollUrl to null; it is put back
        // before the player is created.
        String aUrl = preRollUrl;

        // A running pre-roll is stopped first, so only one pre-roll player is active.
        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(PRE_ROLL_STOPPED);
        }

        preRollPlaying = true;
        if (onDemandServiceListener != null)
            onDemandServiceListener.setState(BUFFERING);

        fireAudioEvent(BUFFERING);

        // Depending on stopStreamDuringPreRoll, the main stream is stopped or only muted while the
        // pre-roll plays.
        if (stopStreamDuringPreRoll) {
            stopStreaming();
        } else {
            mute();
        }

        preRollUrl = aUrl;
        preRollMediaPlayer = createPreRollMediaPlayer();

        try {
            preRollMediaPlayer.setDataSource(preRollUrl);
            // Preparation runs asynchronously; the listeners set up in createPreRollMediaPlayer
            // take over from here.
            preRollMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            // as the player's error does: the stream plays without its pre-roll
            stopPreRoll();
            startStreaming();
        }
    }

    public void stopPreRoll() {

        // STOPPED goes to both the service listener and the event listeners only while a pre-roll
        // is marked playing and a service listener exists; PRE_ROLL_STOPPED is always fired.
        if (preRollPlaying) {
            if (onDemandServiceListener != null) {
                onDemandServiceListener.setState(STOPPED);
                fireAudioEvent(STOPPED);
            }
        }
        fireAudioEvent(PRE_ROLL_STOPPED);

        unMute();
        preRollPlaying = false;
        preRollUrl = null;
        if (preRollMediaPlayer != null) {
            // The player is captured in a local variable so later reassignment of the field does
            // not change which one is released; reset and release run on a new thread, off the
            // caller's thread.
            final MediaPlayer oldMediaPlayer = preRollMediaPlayer;
            Thread t = new Thread() {

                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (Exception e) {
                        Log.e("Exception: " + e.getMessage());

                    }
                    oldMediaPlayer.release();
                }
            };
            t.start();
        }
    }

    /**
     * Every callback checks or uses the pre-roll field, so callbacks from a player that has since
     * been replaced do not affect the current one.
     */
    protected MediaPlayer createPreRollMediaPlayer() {

        MediaPlayer aMediaPlayer = new MediaPlayer();

        aMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Only errors from the current pre-roll player are handled; they drop the pre-roll
                // and start the main stream.
                if (mp == preRollMediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                // Returning false reports the error as unhandled, and by MediaPlayer's contract
                // the completion listener is then called as well.
                return false;
            }
        });

        aMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // Buffering start and end are reported to both listener routes as BUFFERING and
                // PLAYING.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(BUFFERING);
                    fireAudioEvent(BUFFERING);

                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PLAYING);
                    fireAudioEvent(PLAYING);
                }
                return false;
            }
        });

        aMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        aMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                if (mp == preRollMediaPlayer) {

                    // Playback starts as soon as preparation finishes; PRE_ROLL_STARTED is fired
                    // before PLAYING.
                    preRollMediaPlayer.start();
                    fireAudioEvent(PRE_ROLL_STARTED);

                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PLAYING);
                    fireAudioEvent(PLAYING);

                    // Starts the once-per-second progress loop for this pre-roll.
                    preRollProgressUpdater();

                }

            }
        });

        aMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // The flag is cleared before stopPreRoll, so a natural end fires PRE_ROLL_STOPPED
                // but not STOPPED; the main stream is started again only if it was stopped for the
                // pre-roll.
                preRollPlaying = false;
                stopPreRoll();
                if (stopStreamDuringPreRoll) {
                    startStreaming();
                }

            }
        });

        return aMediaPlayer;
    }

    public void setPreRollListener(PreRollListener listener) {
        preRollListener = listener;
    }

    /**
     * Reports progress as a whole percent and reschedules itself every 1000 ms while the pre-roll
     * is playing; the loop ends on its own once playback stops. Example: 15000 ms of a 30000 ms
     * clip gives 50.
     */
    private void preRollProgressUpdater() {

        try {
            if (preRollMediaPlayer != null && preRollMediaPlayer.isPlaying()) {

                int duration = preRollMediaPlayer.getDuration();
                if (preRollListener != null) {
                    int position = preRollMediaPlayer.getCurrentPosition();
                    // Float division keeps the fraction; with a duration of 0 the result is not a
                    // finite number and the int cast turns it into 0 or the int limit.
                    float aProgress = ((float) position / (float) duration) * 100.0f;
                    preRollListener.setProgressPercent((int) aProgress);
                }

                // Schedule next progress update
                Runnable progressUpdate = new Runnable() {

                    public void run() {
                        preRollProgressUpdater();
                    }
                };

                handler.postDelayed(progressUpdate, 1000);
            }
        } catch (IllegalStateException ex) {
            // isPlaying or getDuration throw IllegalStateException on a player that was reset or
            // released; catching it ends the loop.
            Log.e("IllegalStateException: " + ex.getMessage());
        }

    }

    public void setStopStreamDuringPreRoll(boolean stop) {
        this.stopStreamDuringPreRoll = stop;
    }

    public void mute() {

    }

    public void unMute() {

    }

    /**
     * Each run takes the oldest queued entry, passes it to the service listener and broadcasts it
     * as a METADATA event; it needs onDemandServiceListener to be set when an entry is present.
     */
    protected Runnable sendMetaDataTask = new Runnable() {

        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                MetaData data = metaDataList.remove(0);
                if (data != null) {
                    onDemandServiceListener.setMetadata(data.metadata);
                    Bundle extras = new Bundle();
                    extras.putString("metadata", data.metadata);
                    fireMetadataAudioEvent(extras);
                }
            }
        }
    };
    private String remoteControlImageUrl;
    protected String userAgent;

    /**
     * Sends METADATA tagged as LIVE straight to the listeners, bypassing fireAudioEvent, so it is
     * never deduplicated and does not change lastState.
     */
    protected void fireMetadataAudioEvent(Bundle extraData) {
        AudioEvent event = new AudioEvent(this, METADATA, LIVE, extraData);
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(event);
        }
    }

    @Override
    public void onOnDemandUrlDecorated(String url) {
    }

    @Override
    public void onLiveUrlDecorated(String url) {
    }

    /**
     * Focus state recorded by the focus callbacks.
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Starts as UserRequest in the constructor.
     */
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    /**
     * Starts as IDLE in the constructor.
     */
    enum PlayMode {IDLE, BUFFERING, PLAYING, ERROR}

    /**
     * Pauses a playing, unpaused stream when audio is about to move to the loudspeaker, for
     * example when headphones are unplugged; exceptions from the toggle are swallowed so the
     * broadcast callback never fails.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (!isPaused() && isPlaying()) {
                    try {
                        pauseResumeStreaming();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

}
