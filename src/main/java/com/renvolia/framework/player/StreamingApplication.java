/*
 * Acts as the app's player front: it binds the first live stream and on-demand services declared
 * in the manifest and drives playback through their binders, or through the cast sender while a
 * cast device is connected. Requests made before a service is bound are kept in fields (the
 * selected stream, the playlist, a pre-roll URL, a pending start) and replayed in the connection
 * callbacks. Audio event listeners are kept in a list here and attached to each binder once it
 * exists, so listeners added before or after binding both get events. Reported states pass through
 * reportState, which posts them to the application's monitor and pairs PLAYING with STOPPED to
 * time stream and podcast sessions for analytics.
 */
package com.renvolia.framework.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.renvolia.framework.analytics.AimAnalytics;
import com.renvolia.framework.analytics.AudioMode;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.chromecast.ChromecastOnDemandListener;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.receiver.StreamingIntentReceiver;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's player: it binds the app's live stream and on-demand services (the first of
 * each kind in the manifest) and plays through their binders, or through the cast sender while a
 * cast device is connected. Player states go to the application's monitor, and stream and
 * podcast starts and stops to analytics.
 */
public abstract class StreamingApplication extends Application implements StreamingServiceListener, AudioServiceListener {

    public enum PlayerState {
        IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, ERROR, NEXT, PREVIOUS, CLOSE, PROGRESS, METADATA,
        SEEK_FORWARD, SEEK_BACKWARD, CHROMECAST_HIJACK, PRE_ROLL_STARTED, PRE_ROLL_STOPPED, PRE_ROLL_COMPLETE,
        PRE_ROLL_1ST_QUARTILE, PRE_ROLL_MIDPOINT, PRE_ROLL_3RD_QUARTILE;

        /**
         * The ordinal is the int form, and valueOf(int) reverses it; PLAYING is 2. Inserting or
         * reordering constants changes the number of every later one, and an int outside 0..19
         * throws ArrayIndexOutOfBoundsException.
         */
        public static int getValue(PlayerState state) {
            return state.ordinal();
        }

        public static PlayerState valueOf(int value) {
            return values()[value];
        }
    }

    /* Null until the service is bound */
    public StreamingServiceBinder streamingServiceBinder;
    public OnDemandServiceBinder onDemandServiceBinder;

    /**
     * The caller's list itself, replaced by initOnDemand. playlistIdx and currentOnDemand follow
     * the playing item through onDemandEvents.
     */
    public ArrayList<OnDemandItem> playlist = new ArrayList<>();
    public int playlistIdx;
    public OnDemandItem currentOnDemand;

    private PlayerState playerState = PlayerState.IDLE;
    /**
     * Copy-on-write, so the connection callbacks can iterate while listeners are added or removed,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<AudioEventListener> audioEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Held so that a binder which connects later also gets the listener.
     */
    private OnDemandServiceListener onDemandServiceListener;
    private boolean loop;

    /* The live stream selection, handed to the binder once bound */
    private String streamName;
    private String streamDescription;
    private String streamHqUrl;
    private String streamLqUrl;
    private boolean streamUseHq;
    /**
     * Sent to the binder on connect even if initStream was never called, so it starts out true.
     */
    private boolean streamParseMetaData = true;
    /**
     * Held only while the stream binder is missing; it is handed over and cleared on connect.
     */
    private String preRollUrl;

    /* Asked for before the service was bound */
    private boolean startStreamingWhenBound;
    /**
     * -1 means no pending start. A value of 0 or more is the start position in ms; for example,
     * 30000 starts 30 s in once the service is bound.
     */
    private int startOnDemandWhenBound = -1;
    /**
     * Set when bindService is called, not on connect, so repeated start calls during binding don't
     * bind twice. Cleared on disconnect.
     */
    private boolean streamingBound;
    private boolean onDemandBound;

    /* Analytics: when the stream and the podcast started to sound */
    private long streamStartTime;
    /**
     * elapsedRealtime in ms at the first PLAYING of a session; 0 means no session is running.
     */
    private long podcastStartTime;

    private final ServiceConnection streamingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            streamingServiceBinder = (StreamingServiceBinder) service;
            streamingServiceBinder.setListener(StreamingApplication.this);
            // Listeners added before the binder existed are attached now.
            for (AudioEventListener listener : audioEventListeners) {
                streamingServiceBinder.addAudioEventListener(listener);
            }
            streamingServiceBinder.initNotification(null, streamName, null);
            streamingServiceBinder.setSelectedStream(streamName, streamDescription, streamHqUrl, streamLqUrl,
                    streamUseHq, streamParseMetaData);
            // The pre-roll is handed over once and cleared, so a later reconnect doesn't queue the
            // same pre-roll again.
            if (preRollUrl != null) {
                streamingServiceBinder.setPreRollUrl(preRollUrl);
                preRollUrl = null;
            }
            if (startStreamingWhenBound) {
                // Cleared before starting, so the request is served only once.
                startStreamingWhenBound = false;
                streamingServiceBinder.startStreaming();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamingServiceBinder = null;
            // Clearing the flag lets the next start call bind again.
            streamingBound = false;
        }
    };

    private final ServiceConnection onDemandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onDemandServiceBinder = (OnDemandServiceBinder) service;
            // May be null if no listener was set yet; setOnDemandServiceListener pushes it to the
            // binder later.
            onDemandServiceBinder.setListener(onDemandServiceListener);
            // First, so that the other listeners find the playlist index already moved on
            onDemandServiceBinder.addAudioEventListener(onDemandEvents);
            for (AudioEventListener listener : audioEventListeners) {
                onDemandServiceBinder.addAudioEventListener(listener);
            }
            onDemandServiceBinder.initNotification(null, null, null);
            // Remote control is set up only when the manifest declares a StreamingIntentReceiver
            // subclass.
            Class<?> receiver = findComponent(PackageManager.GET_RECEIVERS, StreamingIntentReceiver.class);
            if (receiver != null) {
                onDemandServiceBinder.initRemoteControl(receiver);
            }
            if (!playlist.isEmpty()) {
                onDemandServiceBinder.setSelectedStreamList(playlist, playlistIdx, loop);
            }
            // The pending position is copied and cleared before starting, so the request runs
            // once. The playlist above is pushed first, so the start uses it.
            if (startOnDemandWhenBound >= 0) {
                int position = startOnDemandWhenBound;
                startOnDemandWhenBound = -1;
                onDemandServiceBinder.startStreaming(position);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDemandServiceBinder = null;
            onDemandBound = false;
        }
    };

    /** Keeps playlistIdx and currentOnDemand on the playing item, and reports the states. */
    private final AudioEventListener onDemandEvents = new AudioEventListener() {
        @Override
        public void audioEventReceived(AudioEvent event) {
            // NEXT, PREVIOUS and BUFFERING can mean a new item, so the index and the item are read
            // again from the binder; BUFFERING is also reported below.
            switch (event.state) {
                case NEXT:
                case PREVIOUS:
                case BUFFERING:
                    playlistIdx = onDemandServiceBinder.getCurrentPlaylistIdx();
                    currentOnDemand = onDemandServiceBinder.getSelectedStream();
                    break;
            }
            // Only these states go to reportState as on-demand; NEXT, PREVIOUS and the others
            // reach only the other listeners.
            switch (event.state) {
                case BUFFERING:
                case PLAYING:
                case PAUSED:
                case STOPPED:
                case ERROR:
                case PRE_ROLL_STARTED:
                    reportState(event.state, true);
                    break;
            }
        }
    };

    /**
     * Protected, so a subclass can name its service class instead of relying on the manifest
     * lookup.
     */
    protected Class<?> getStreamingServiceClass() {
        return findComponent(PackageManager.GET_SERVICES, StreamingService.class);
    }

    protected Class<?> getOnDemandServiceClass() {
        return findComponent(PackageManager.GET_SERVICES, OnDemandService.class);
    }

    /** The first service (or receiver) of the manifest that is of the given kind, else null. */
    private Class<?> findComponent(int kind, Class<?> type) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), kind);
            // The flag passed to getPackageInfo fills only its own array, so the same flag picks
            // services or receivers here.
            ComponentInfo[] components = kind == PackageManager.GET_SERVICES ? info.services : info.receivers;
            if (components != null) {
                for (ComponentInfo component : components) {
                    // A name that can't be loaded throws. The catch then ends the whole search and
                    // the method returns null, even if a later entry would match.
                    Class<?> cls = Class.forName(component.name);
                    if (type.isAssignableFrom(cls)) {
                        return cls;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("findComponent: " + e);
        }
        return null;
    }

    private void bindStreamingService() {
        if (!streamingBound) {
            streamingBound = true;
            bindService(new Intent(this, getStreamingServiceClass()), streamingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void bindOnDemandService() {
        if (!onDemandBound) {
            onDemandBound = true;
            bindService(new Intent(this, getOnDemandServiceClass()), onDemandConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static AimChromecastType cast() {
        return AimChromecast.getInstance();
    }

    /* Live stream */

    /**
     * Selects the live stream.
     *
     * @param useHq                  play hqUrl (else lqUrl)
     * @param parseShoutcastMetaData read the stream's ICY titles
     */
    public void initStream(String name, String description, String hqUrl, String lqUrl, boolean useHq,
                           boolean parseShoutcastMetaData) {
        streamName = name;
        streamDescription = description;
        streamHqUrl = hqUrl;
        streamLqUrl = lqUrl;
        streamUseHq = useHq;
        streamParseMetaData = parseShoutcastMetaData;
        if (streamingServiceBinder != null) {
            streamingServiceBinder.setSelectedStream(name, description, hqUrl, lqUrl, useHq, parseShoutcastMetaData);
        }
    }

    public void startStreaming() {
        // While a cast device is connected, the stream goes there, using the HQ or LQ URL
        // according to streamUseHq and an HLS or MP3 content type chosen from the URL's extension.
        if (cast().isConnected()) {
            String url = streamUseHq ? streamHqUrl : streamLqUrl;
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            metadata.putString(MediaMetadata.KEY_TITLE, streamName);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, streamDescription);
            cast().cast(new MediaInfo.Builder(url)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType(Utils.urlHasHLSExtension(url) ? "application/x-mpegurl" : "audio/mpeg")
                    .setMetadata(metadata)
                    .build(), true, 0, new JSONObject());
        } else if (streamingServiceBinder == null) {
            // Remembered here and served in onServiceConnected once the bind completes.
            startStreamingWhenBound = true;
            bindStreamingService();
        } else {
            streamingServiceBinder.startStreaming();
        }
    }

    public void stopStreaming() {
        // Cancels a start that is still waiting for the bind.
        startStreamingWhenBound = false;
        // Only a live cast is stopped, so an on-demand cast keeps playing.
        if (cast().isConnected() && cast().isLive()) {
            cast().stop();
        }
        if (streamingServiceBinder != null) {
            streamingServiceBinder.stopStreaming();
        }
    }

    /** Pauses or resumes a seekable (HLS) live stream. */
    public void pauseResumeLive() {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.pauseResumeStreaming();
        }
    }

    /** The live stream is playing (or buffering) on this device. */
    public boolean isPlaying() {
        return streamingServiceBinder != null && streamingServiceBinder.isPlaying();
    }

    /** A pre-roll to play once before the live stream next starts. */
    public void setPreRollUrl(String url) {
        if (cast().isConnected()) {
            cast().setPreRollUrl(url);
        } else if (streamingServiceBinder != null) {
            streamingServiceBinder.setPreRollUrl(url);
        } else {
            preRollUrl = url;
        }
    }

    public boolean isPreRollPlaying() {
        // True if the stream binder, the on-demand binder or the cast sender is playing a
        // pre-roll.
        return (streamingServiceBinder != null && streamingServiceBinder.isPreRollPlaying())
                || (onDemandServiceBinder != null && onDemandServiceBinder.isPreRollPlaying())
                || cast().isPreRollPlaying();
    }

    /** The last state reported by either player. */
    public PlayerState getPlayerState() {
        return playerState;
    }

    public PlayerState getCurrentStreamingState() {
        return streamingServiceBinder != null ? streamingServiceBinder.getState() : PlayerState.IDLE;
    }

    /** Time in ms the live stream took to fill its buffer, by which it runs behind. */
    public long getBufferTime() {
        return streamingServiceBinder != null ? streamingServiceBinder.getTimeToFillBuffer() : 0;
    }

    /**
     * The mute is not stored here, so a binder that binds afterwards is not muted by this call.
     */
    public void mute() {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.mute();
        }
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.mute();
        }
    }

    public void unMute() {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.unMute();
        }
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.unMute();
        }
    }

    /* On demand */

    public void initOnDemand(ArrayList<OnDemandItem> list, int startIdx, boolean loop) {
        // Stored as given, not copied. currentOnDemand is null for an index out of range, for
        // example startIdx 3 on a three-item list. If the service is unbound and nothing is
        // casting, the list waits for onDemandConnection, which sends it only if it is non-empty.
        playlist = list;
        playlistIdx = startIdx;
        this.loop = loop;
        currentOnDemand = startIdx >= 0 && startIdx < list.size() ? list.get(startIdx) : null;
        if (cast().isConnected()) {
            cast().setSelectedStreamList(list, startIdx, loop);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.setSelectedStreamList(list, startIdx, loop);
        }
    }

    public void startOnDemand(int startPositionMs) {
        if (cast().isConnected()) {
            cast().castOnDemand(true, startPositionMs, new JSONObject());
        } else if (onDemandServiceBinder == null) {
            // The position doubles as the pending flag, so a negative value binds the service but
            // starts nothing on connect.
            startOnDemandWhenBound = startPositionMs;
            bindOnDemandService();
        } else {
            onDemandServiceBinder.startStreaming(startPositionMs);
        }
    }

    public void stopOnDemand() {
        startOnDemandWhenBound = -1;
        if (cast().isConnected() && !cast().isLive()) {
            cast().stop();
        }
        if (onDemandServiceBinder != null) {
            // A running pre-roll is stopped before the stream.
            if (onDemandServiceBinder.isPreRollPlaying()) {
                onDemandServiceBinder.stopPreRoll();
            }
            onDemandServiceBinder.stopStreaming();
        }
    }

    public void pauseResumeOnDemand() {
        if (cast().isConnected()) {
            cast().pauseResumeOnDemand();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.pauseResumeStreaming();
        }
    }

    /** Seeks the item; before it plays, sets where it will start. */
    public void seekOnDemand(int positionMs) {
        if (cast().isConnected()) {
            cast().seekTo(positionMs);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.seekTo(positionMs);
        }
    }

    public void nextOnDemand() {
        if (cast().isConnected()) {
            cast().next();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.next();
        }
    }

    public void previousOnDemand() {
        if (cast().isConnected()) {
            cast().previous();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.previous();
        }
    }

    public boolean isOnDemandPlaying() {
        if (cast().isConnected()) {
            return cast().isOnDemandPlaying();
        }
        // An item that is playing but paused counts as not playing here.
        return onDemandServiceBinder != null && onDemandServiceBinder.isPlaying() && !onDemandServiceBinder.isPaused();
    }

    public boolean isOnDemandPaused() {
        if (cast().isConnected()) {
            return cast().isPaused();
        }
        return onDemandServiceBinder != null && onDemandServiceBinder.isPaused();
    }

    public boolean isOnDemandStopped() {
        return !isOnDemandPlaying() && !isOnDemandPaused();
    }

    /** The item is the playlist's current one. */
    public boolean isOnDemandSelected(OnDemandItem item) {
        // Compares with equals; an index outside the list, such as -1, gives false.
        return playlistIdx >= 0 && playlistIdx < playlist.size() && playlist.get(playlistIdx).equals(item);
    }

    public int getOnDemandPosition() {
        if (cast().isConnected()) {
            return cast().getOnDemandPosition();
        }
        return onDemandServiceBinder != null ? onDemandServiceBinder.getPosition() : 0;
    }

    public int getOnDemandDuration() {
        if (cast().isConnected()) {
            return cast().getOnDemandDuration();
        }
        return onDemandServiceBinder != null ? onDemandServiceBinder.getDuration() : 0;
    }

    public int getOnDemandPlaylistIdx() {
        if (cast().isConnected()) {
            return cast().getOnDemandPlaylistIdx();
        }
        // While the service is unbound, it falls back to the index kept here.
        return onDemandServiceBinder != null ? onDemandServiceBinder.getCurrentPlaylistIdx() : playlistIdx;
    }

    public PlayerState getCurrentOnDemandState() {
        if (cast().isConnected()) {
            return cast().getOnDemandState();
        }
        return onDemandServiceBinder != null ? onDemandServiceBinder.getState() : PlayerState.IDLE;
    }

    /** The saved progress of an item, or null. */
    public OnDemandInfo getOnDemandInfo(String id) {
        OnDemandInfoManager manager = OnDemandInfoManager.getInstance(this);
        // The open and close pair returns the use count to where it was; if another user holds the
        // database open, closeDb leaves it open.
        manager.openDb();
        OnDemandInfo info = manager.getOnDemandInfo(id);
        manager.closeDb();
        return info;
    }

    public void setOnDemandServiceListener(OnDemandServiceListener listener) {
        onDemandServiceListener = listener;
        // Stored first, so a binder bound later also gets it.
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.setListener(listener);
        }
    }

    /* Events */

    public void addAudioEventListener(AudioEventListener listener) {
        // The own list keeps each listener once, but the binders are still asked to add it on
        // every call.
        if (!audioEventListeners.contains(listener)) {
            audioEventListeners.add(listener);
        }
        if (streamingServiceBinder != null) {
            streamingServiceBinder.addAudioEventListener(listener);
        }
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.addAudioEventListener(listener);
        }
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        audioEventListeners.remove(listener);
        if (streamingServiceBinder != null) {
            streamingServiceBinder.removeAudioEventListener(listener);
        }
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.removeAudioEventListener(listener);
        }
    }

    /* The live players' listener (the stream binder and the cast sender) */

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setState(PlayerState state) {
        // Reported with onDemand false, so PLAYING and STOPPED time the stream session, not the
        // podcast session.
        reportState(state, false);
    }

    /**
     * Errors go to the monitor wrapped in an Exception and bypass reportState, so playerState is
     * not set to ERROR here.
     */
    @Override
    public void setError(String message) {
        ((MainApplication) this).monitor.post(new Exception(message));
    }

    @Override
    public void setMetadata(String metadata) {
        // The title reaches the audio event listeners as a METADATA event
    }

    /**
     * Buffer percent is ignored, and getBufferTime asks the binder for the fill time instead of
     * using the value passed here.
     */
    @Override
    public void setBufferPercent(int percent) {
    }

    @Override
    public void setTimeToFillBuffer(long timeToFillBuffer) {
    }

    /* The cast sender's on-demand listener: its states are reported as the phone's episodes' are */
    public final ChromecastOnDemandListener castOnDemandListener = new ChromecastOnDemandListener() {
        @Override
        public void setState(PlayerState state) {
            // PROGRESS is dropped, so playerState stays on the last real state and the monitor
            // gets no progress posts.
            if (state != PlayerState.PROGRESS) reportState(state, true);
        }

        @Override
        public void setError(String message) {
            StreamingApplication.this.setError(message);
        }

        @Override
        public void setProgressPercent(int percent) {
        }
    };

    /**
     * Each state updates playerState and goes to the monitor before analytics is looked at, so
     * both happen even without analytics. PLAYING opens a session only when none is running, and
     * STOPPED closes one and sends its length in whole seconds; PAUSED, BUFFERING and ERROR leave
     * it open. For example, on-demand PLAYING at 10000 ms, PLAYING again after buffering
     * (ignored), then STOPPED at 75500 ms sends podcastStop("65"). A podcast start also needs
     * currentOnDemand, and the mode is read at each call.
     */
    private void reportState(PlayerState state, boolean onDemand) {
        playerState = state;
        // Assumes the application class is a MainApplication; otherwise the cast throws
        // ClassCastException.
        MainApplication app = (MainApplication) this;
        app.monitor.post(state);
        AimAnalytics analytics = app.analytics != null ? app.analytics.aimAnalytics : null;
        if (analytics == null) return;
        AudioMode mode = cast().isConnected() ? AudioMode.CHROMECAST : AudioMode.LOCAL;
        long now = SystemClock.elapsedRealtime();
        if (state == PlayerState.PLAYING) {
            if (onDemand && podcastStartTime == 0 && currentOnDemand != null) {
                podcastStartTime = now;
                analytics.podcastStart(currentOnDemand.hqUrl, mode);
            } else if (!onDemand && streamStartTime == 0) {
                streamStartTime = now;
                analytics.streamStart(streamName, mode);
            }
        } else if (state == PlayerState.STOPPED) {
            if (onDemand && podcastStartTime != 0) {
                analytics.podcastStop(String.valueOf((now - podcastStartTime) / 1000), mode);
                podcastStartTime = 0;
            } else if (!onDemand && streamStartTime != 0) {
                analytics.streamStop(String.valueOf((now - streamStartTime) / 1000), mode);
                streamStartTime = 0;
            }
        }
    }
}
