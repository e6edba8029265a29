/*
 * Keeps the selected live stream and its playback state around an abstract engine. startStreaming
 * either plays a pending pre-roll first, whose end or failure calls startStreaming again, or sets
 * BUFFERING, takes the wake and Wi-Fi locks and audio focus, and hands the engine the stream URL.
 * That URL goes through a local StreamProxy unless metadata parsing is off or the URL is HLS.
 * Subclasses implement play, releasePlayer, setVolume and pauseResumeStreaming and report back
 * through setState, onStreamError and setBufferPercent; setState passes each state to the
 * listener, the audio event listeners, the notification and the media session. onCreate must run
 * before streaming, since it creates the focus helper and both locks.
 */
package com.renvolia.framework.player;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.StationsFeed;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binder returned to clients of the live stream Service. It holds the selected stream, reads its
 * ICY metadata through a StreamProxy, plays an optional pre-roll before it, and reports states and
 * metadata to the StreamingServiceListener, the AudioEventListeners, the notification and the
 * media session. The engines (MediaPlayer or ExoPlayer) do the playback.
 */
public abstract class StreamingServiceBinder extends Binder implements MusicFocusable {

    /**
     * The same id is used to update, show and cancel, so the live stream has one notification.
     */
    public static final int NOTIFICATION_ID = 12345677;
    /**
     * Static, so it applies to every binder: when false, onLostAudioFocus does nothing and
     * onGainedAudioFocus does not restart the stream.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * When false, updateMediaSession returns at once and the media session keeps what it had.
     */
    public static boolean remoteControlRefreshEnabled = true;

    /** Paused (only a seekable stream pauses); a paused stream is not playing. */
    public boolean isPaused = false;
    /** Plays non-HLS streams through a StreamProxy, which reads their ICY metadata. */
    public boolean parseShoutcastMetaData = true;

    protected Service streamingService;
    protected Context appContext;
    /**
     * Main-looper handler that moves proxy metadata callbacks onto the main thread before they
     * touch the binder's state.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected StreamingServiceListener listener;
    /**
     * Copy-on-write, so a listener can be added or removed while fireAudioEvent iterates;
     * addAudioEventListener keeps entries unique.
     */
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Last state given to setState; it starts at IDLE, so halt reports no STOPPED before anything
     * has played.
     */
    protected PlayerState currentState = PlayerState.IDLE;

    /* Selected stream */
    protected String name;
    protected String description;
    protected String hqUrl;
    protected String lqUrl;
    /**
     * Picks hqUrl over lqUrl in getStreamUrl and is carried over by stepStation.
     */
    protected boolean useHq = true;
    /* Now playing title from the stream */
    protected String metadata;
    /**
     * Proxy of the current stream, or null; titles from any other proxy are ignored.
     */
    protected StreamProxy proxy;

    /**
     * Set while ducked; play reads it so a new engine starts silent, and unMute clears it when
     * focus returns.
     */
    protected boolean muted = false;
    /**
     * Set by a non-duckable focus loss that asks for a restart; onGainedAudioFocus consumes it and
     * stopStreaming clears it.
     */
    protected boolean restartOnGainedAudioFocus = false;
    protected AudioFocusHelper audioFocus;
    /**
     * elapsedRealtime at startStreaming; zeroed once the first PLAYING is measured, so later
     * rebuffering leaves timeToFillBuffer alone.
     */
    protected long bufferingStart;
    protected long timeToFillBuffer;

    protected AimPlayerNotificationProtocol notify;
    protected AimPlayerNotification.Builder notificationBuilder = new AimPlayerNotification.Builder();
    protected int notificationSmallImageId = R.drawable.status;
    protected Bitmap notificationLargeImage;

    /* Pre roll: played once before the stream */
    protected String preRollUrl;
    protected boolean preRollPlaying = false;
    protected MediaPlayer preRollMediaPlayer;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Must run before any streaming: lock, startStreaming and the focus callbacks use the context,
     * focus helper and locks set here without null checks.
     */
    void onCreate(Service service) {
        streamingService = service;
        appContext = service.getApplicationContext();
        audioFocus = new AudioFocusHelper(appContext, this);
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AimStreamWakeLock");
        // Not reference counted, so one release frees each lock however many times startStreaming
        // and startPreRoll acquired it.
        wakeLock.setReferenceCounted(false);
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AimStreamWifiLock");
        wifiLock.setReferenceCounted(false);
    }

    /** Starts the selected stream on the engine; the engine reports its states through setState. */
    protected abstract void play(String url);

    /** Stops and releases the engine's player. */
    protected abstract void releasePlayer();

    protected abstract void setVolume(float volume);

    public abstract void pauseResumeStreaming();

    public Service getStreamingService() {
        return streamingService;
    }

    public void setListener(StreamingServiceListener listener) {
        this.listener = listener;
    }

    public void addAudioEventListener(AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    public void setSelectedStream(String name, String description, String hqUrl, String lqUrl,
                                  boolean useHq, boolean parseShoutcastMetaData) {
        this.name = name;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.useHq = useHq;
        this.parseShoutcastMetaData = parseShoutcastMetaData;
    }

    /** The HQ or LQ URL as chosen, the other one when the chosen one is empty. */
    public String getStreamUrl() {
        String url = useHq ? hqUrl : lqUrl;
        // E.g. useHq true with an empty hqUrl returns lqUrl; when both are empty the fallback's
        // value is returned as it is.
        return Utils.isEmpty(url) ? (useHq ? lqUrl : hqUrl) : url;
    }

    public PlayerState getState() {
        return currentState;
    }

    public String getMetadata() {
        return metadata;
    }

    /** Time in ms from the start of the stream to the first sound. */
    public long getTimeToFillBuffer() {
        return timeToFillBuffer;
    }

    public boolean isPlaying() {
        // BUFFERING counts as playing, so focus handling, the notification and the media session
        // treat a connecting stream as active.
        return !isPaused && (currentState == PlayerState.BUFFERING || currentState == PlayerState.PLAYING);
    }

    public void startStreaming() {
        // A pending pre-roll takes over; startPreRoll clears preRollUrl, so when it calls back
        // here the stream itself starts.
        if (preRollUrl != null) {
            startPreRoll();
            return;
        }
        // The old title is cleared so the new stream's first title is reported even if it equals
        // the last one.
        metadata = null;
        isPaused = false;
        bufferingStart = SystemClock.elapsedRealtime();
        setState(PlayerState.BUFFERING);
        lock(true);
        audioFocus.requestFocus();
        String url = getStreamUrl();
        // HLS URLs, and all streams when metadata parsing is off, go straight to the engine; the
        // rest are read through the local proxy.
        play(parseShoutcastMetaData && !Utils.urlHasHLSExtension(url) ? proxy(url) : url);
    }

    public void stopStreaming() {
        if (preRollPlaying) {
            // A running pre-roll is released first and reports PRE_ROLL_STOPPED.
            stopPreRoll();
        }
        halt();
        // Unlike halt alone, this drops any pending restart and gives up focus, so a later focus
        // gain does not start the stream.
        restartOnGainedAudioFocus = false;
        audioFocus.abandonFocus();
    }

    /** Stops the stream but keeps the audio focus request. */
    private void halt() {
        releasePlayer();
        stopProxy();
        isPaused = false;
        lock(false);
        // STOPPED is reported only once; halt is shared by stopStreaming and a non-duckable focus
        // loss, and may run when already stopped.
        if (currentState != PlayerState.STOPPED && currentState != PlayerState.IDLE) {
            setState(PlayerState.STOPPED);
        }
    }

    public void close() {
        stopStreaming();
        hideNotification();
    }

    public void clean() {
        close();
    }

    public void mute() {
        muted = true;
        setVolume(0f);
    }

    public void unMute() {
        muted = false;
        setVolume(1f);
    }

    public void nextStation() {
        MainApplication.getInstance().stepStation(1);
    }

    public void previousStation() {
        MainApplication.getInstance().stepStation(-1);
    }

    /**
     * Plays the next (or previous) station of the stations feed after the application's current
     * one, going round at the ends, and makes it the current station.
     */
    public void stepStation(int step) {
        MainApplication app = MainApplication.getInstance();
        StationsFeed feed = app.stationsFeed;
        if (feed == null || feed.getTotalStations() == 0) return;
        int idx = feed.getStations().indexOf(app.currentStation);
        // A current station that is not in the feed makes a forward step start at index 0 and a
        // backward step at the last one.
        if (idx < 0) idx = step > 0 ? -1 : 0;
        // floorMod wraps at both ends: with 5 stations, index 4 plus 1 gives 0 and index 0 minus 1
        // gives 4.
        Station station = feed.getStation(Math.floorMod(idx + step, feed.getTotalStations()));
        app.currentStation = station;
        // The old stream is stopped before the fields change; the quality and metadata-parsing
        // choices carry over to the new station.
        stopStreaming();
        setSelectedStream(station.getValue("name"), station.getValue("description"),
                station.getValue("hqUrl"), station.getValue("lqUrl"), useHq, parseShoutcastMetaData);
        startStreaming();
    }

    /** Starts a proxy for the stream and gives the URL the player reads it through. */
    protected String proxy(String url) {
        // One proxy at a time: the previous one is detached and stopped first.
        stopProxy();
        proxy = new StreamProxy();
        proxy.init();
        proxy.start();
        // The observer runs on the proxy's thread, so the title is posted to the main thread.
        proxy.addObserver(new Observer() {
            @Override
            public void update(final Observable source, final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A title from a proxy that has since been replaced is dropped
                        if (source == proxy) {
                            onMetadata((String) data);
                        }
                    }
                });
            }
        });
        return "http://127.0.0.1:" + proxy.getPort() + "/" + url;
    }

    protected void stopProxy() {
        if (proxy != null) {
            final StreamProxy old = proxy;
            // Cleared and detached before stopping, so no title from the old proxy reaches
            // onMetadata; one already posted fails the source == proxy check.
            proxy = null;
            old.deleteObservers();
            // stop() waits for the proxy's thread, so it is not done on the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    old.stop();
                }
            }).start();
        }
    }

    /**
     * ICY metadata text, e.g. "StreamTitle='Artist - Song';StreamUrl='';": a new title goes to the
     * listener, the audio event listeners (METADATA, "metadata", with the whole text as "icy") and
     * the notification.
     */
    protected void onMetadata(String text) {
        String title = parseStreamTitle(text);
        // Empty titles and repeats of the current one are dropped, so listeners see each change
        // once.
        if (Utils.isEmpty(title) || title.equals(metadata)) return;
        metadata = title;
        if (listener != null) {
            listener.setMetadata(title);
        }
        Bundle data = new Bundle();
        data.putString("metadata", title);
        data.putString("icy", text);
        fireAudioEvent(PlayerState.METADATA, data);
        updateNotification();
        updateMediaSession();
    }

    static String parseStreamTitle(String text) {
        // Null text, or text without the StreamTitle key, gives null; a title without the closing
        // "';" runs to the end. E.g. "StreamTitle='A - B';" yields "A - B".
        int start = text == null ? -1 : text.indexOf("StreamTitle='");
        if (start < 0) return null;
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    protected void setState(PlayerState state) {
        // Only the first PLAYING after startStreaming is timed: a start at 10000 ms and PLAYING at
        // 12500 ms give 2500, and bufferingStart is zeroed.
        if (state == PlayerState.PLAYING && bufferingStart > 0) {
            timeToFillBuffer = SystemClock.elapsedRealtime() - bufferingStart;
            bufferingStart = 0;
            if (listener != null) {
                listener.setTimeToFillBuffer(timeToFillBuffer);
            }
        }
        // currentState is set before the notification and media session updates, which read it
        // through isPlaying.
        currentState = state;
        if (listener != null) {
            listener.setState(state);
        }
        fireAudioEvent(state, null);
        showNotification();
        updateMediaSession();
    }

    /** The engine's error: reported, then the stream is stopped. */
    protected void onStreamError(String message) {
        Log.e("Stream error: " + message);
        if (listener != null) {
            listener.setError(message);
        }
        // ERROR is reported first; stopStreaming then reports STOPPED, since the state is no
        // longer STOPPED or IDLE.
        setState(PlayerState.ERROR);
        stopStreaming();
    }

    protected void setBufferPercent(int percent) {
        if (listener != null) {
            listener.setBufferPercent(percent);
        }
    }

    protected AudioEvent.AudioType getAudioType() {
        return AudioEvent.AudioType.LIVE;
    }

    protected void fireAudioEvent(PlayerState state, Bundle data) {
        // The audio type is asked for on each event, so an engine can report LIVE_SEEKABLE.
        AudioEvent event = new AudioEvent(this, state, getAudioType(), data);
        for (AudioEventListener l : listeners) {
            l.audioEventReceived(event);
        }
    }

    protected void lock(boolean shouldLock) {
        if (shouldLock) {
            wakeLock.acquire();
            wifiLock.acquire();
        } else {
            // Checked so release is only called on a held lock, since halt may run when nothing
            // was acquired.
            if (wakeLock.isHeld()) wakeLock.release();
            if (wifiLock.isHeld()) wifiLock.release();
        }
    }

    @Override
    public void onGainedAudioFocus() {
        if (muted) {
            unMute();
        }
        // A stream halted by a focus loss restarts only if that loss asked for it and nothing is
        // playing; the flag is cleared either way.
        if (restartOnGainedAudioFocus && focusHandlingEnabled && !isPlaying()) {
            startStreaming();
        }
        restartOnGainedAudioFocus = false;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {
        // Paused or stopped streams are left alone, since isPlaying is false for them.
        if (!focusHandlingEnabled || !isPlaying()) return;
        if (canDuck) {
            mute();
        } else {
            // A live stream is stopped, not paused, and started again when the focus comes back
            halt();
            this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
        }
    }

    /* Notification */

    public void initNotification(Class<?> activityToOpen, String ticker, Bitmap largeImage) {
        notificationLargeImage = largeImage;
        // Until this runs, notify is null and every notification method does nothing; the
        // notification is marked as not on demand.
        notify = notificationBuilder.setService(streamingService).build(streamingService, activityToOpen);
        notify.setOnDemand(false);
        notify.setTickerText(ticker);
    }

    public void updateNotification() {
        if (notify != null) {
            // The second text line is the stream title when known, otherwise the description.
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null,
                    name, Utils.isEmpty(metadata) ? description : metadata, null, isPlaying(), isPaused);
        }
    }

    /** Shown while playing or paused, removed otherwise. */
    public void showNotification() {
        if (notify == null) return;
        // The pre-roll counts as active, so the notification shows during it; any other state
        // cancels it.
        if (isPlaying() || isPaused || preRollPlaying) {
            updateNotification();
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    public void hideNotification() {
        if (notify != null) {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    /** Station and title on the media session, which then takes the media buttons. */
    protected void updateMediaSession() {
        // Skipped when no application instance exists or it reports isAndroidAutoEnabled.
        if (!remoteControlRefreshEnabled || MainApplication.getInstance() == null
                || MainApplication.getInstance().isAndroidAutoEnabled()) return;
        MediaSessionHandler session = MediaSessionHandler.getInstance(MainApplication.getInstance());
        // Paused wins over BUFFERING and BUFFERING over playing; anything else is STOPPED, which
        // also makes the session inactive.
        int state = isPaused ? PlaybackStateCompat.STATE_PAUSED
                : currentState == PlayerState.BUFFERING ? PlaybackStateCompat.STATE_BUFFERING
                : isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime())
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build());
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(name) ? "-" : name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(metadata) ? (Utils.isEmpty(description) ? "-" : description) : metadata)
                .build());
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            session.setInactive();
        } else {
            session.setActive();
        }
    }

    /* Pre roll */

    public void setPreRollUrl(String url) {
        preRollUrl = url;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    /** Plays the pre-roll once; the stream starts when it ends or fails. */
    protected void startPreRoll() {
        String url = preRollUrl;
        // Cleared before playing, so the pre-roll runs once and the later startStreaming call
        // starts the stream.
        preRollUrl = null;
        preRollPlaying = true;
        // Same start as a stream (BUFFERING, locks, focus), so the pre-roll is audible and the
        // device stays awake during it.
        setState(PlayerState.BUFFERING);
        lock(true);
        audioFocus.requestFocus();
        final MediaPlayer mp = new MediaPlayer();
        preRollMediaPlayer = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Each callback checks that the player is still the current one, so a pre-roll
                // ended by endPreRoll triggers nothing more.
                if (player == preRollMediaPlayer) {
                    player.start();
                    setState(PlayerState.PRE_ROLL_STARTED);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (player == preRollMediaPlayer) {
                    // Completion and error both end the pre-roll and then start the stream.
                    endPreRoll(PlayerState.PRE_ROLL_COMPLETE);
                    startStreaming();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (player == preRollMediaPlayer) {
                    Log.e("Pre-roll error [" + what + "] with extra [" + extra + "]");
                    endPreRoll(PlayerState.PRE_ROLL_STOPPED);
                    startStreaming();
                }
                // true marks the error handled, so MediaPlayer does not also call onCompletion,
                // which would start the stream a second time.
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            // A failed setDataSource or prepareAsync falls back to the stream at once.
            Log.e("Pre-roll: " + e.getMessage());
            endPreRoll(PlayerState.PRE_ROLL_STOPPED);
            startStreaming();
        }
    }

    public void stopPreRoll() {
        endPreRoll(PlayerState.PRE_ROLL_STOPPED);
    }

    private void endPreRoll(PlayerState state) {
        preRollPlaying = false;
        if (preRollMediaPlayer != null) {
            // Released and nulled before setState, so later callbacks from this player fail the
            // identity checks.
            preRollMediaPlayer.release();
            preRollMediaPlayer = null;
        }
        setState(state);
    }
}
