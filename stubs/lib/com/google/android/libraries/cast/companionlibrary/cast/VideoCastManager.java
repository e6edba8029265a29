/*
 * Stand-in for the cast companion library's VideoCastManager (the library is not served), and for
 * the cast device on the network with its receiver application. Called members only.
 * The device is published to the media router as one cast route. Selecting that route connects to
 * it and launches the receiver application; selecting another route disconnects. The receiver
 * opens the url of the media it is given (a url that cannot be opened fails the load), keeps the
 * player state, position and duration, and ends on-demand media when its duration has played.
 * Consumers hear of each change on the main thread, as the library's consumers do.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The player's state is simulated here and guarded by the manager's lock, since a load finishes on
 * a worker thread of its own, whereas the library's VideoCastManager relays the media status the
 * receiver reports over the network.
 */
public class VideoCastManager {

    private static final String TAG = "VideoCastManager";
    private static final String DEVICE_NAME = "Cast device";
    private static final int DISCONNECT_REASON_EXPLICIT = 3;
    private static final int QUEUE_OPERATION_CLEAR = 1;

    private static VideoCastManager instance;

    private final CastConfiguration configuration;
    private final MediaRouter mediaRouter;
    private final MediaRouteSelector selector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BaseCastConsumer> consumers = new CopyOnWriteArrayList<>();

    private MediaRouter.RouteInfo routeInfo;
    private boolean connected, applicationConnected, routeAvailable;

    // the receiver's player
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE, idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position, duration, playingSince;
    private int loads;
    // the status a status callback brings, which the consumers read during that callback
    private final ThreadLocal<int[]> reported = new ThreadLocal<>();

    private final Runnable mediaEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (VideoCastManager.this) {
                if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
                position = duration;
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
            }
            statusUpdated();
        }
    };

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(context.getApplicationContext(), configuration);
        }
        return instance;
    }

    private VideoCastManager(Context context, CastConfiguration configuration) {
        this.configuration = configuration;
        String category = CastMediaControlIntent.categoryForCast(configuration.getApplicationId());
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        platformRouter(context);
        mediaRouter = MediaRouter.getInstance(context);
        mediaRouter.addProvider(new Device(context, category));
        mediaRouter.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.matchesSelector(selector)) connect(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            if (route.equals(routeInfo)) disconnected(DISCONNECT_REASON_EXPLICIT);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            availabilityChanged(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            availabilityChanged(router);
        }
    };

    private void availabilityChanged(MediaRouter router) {
        boolean available = router.isRouteAvailable(selector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        if (available == routeAvailable) return;
        routeAvailable = available;
        for (BaseCastConsumer consumer : consumers) consumer.onCastAvailabilityChanged(available);
    }

    /** Connects to the device of the route, then launches the receiver application on it. */
    private void connect(MediaRouter.RouteInfo route) {
        log("connect(" + route.getName() + ")");
        routeInfo = route;
        connected = true;
        for (BaseCastConsumer consumer : consumers) consumer.onConnected();
        final String sessionId = UUID.randomUUID().toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) return;
                applicationConnected = true;
                // The application metadata goes out as null, where the library passes the metadata
                // that the receiver application's launch returned.
                for (VideoCastConsumerImpl consumer : videoConsumers())
                    consumer.onApplicationConnected(null, sessionId, true);
            }
        });
    }

    /** The reason goes out while still connected; the receiver's media ends with the session. */
    private void disconnected(int reason) {
        log("disconnected(" + reason + ")");
        synchronized (this) {
            loads++;
            media = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
        }
        mainHandler.removeCallbacks(mediaEnd);
        for (BaseCastConsumer consumer : consumers) consumer.onDisconnectionReason(reason);
        connected = false;
        applicationConnected = false;
        routeInfo = null;
        for (BaseCastConsumer consumer : consumers) consumer.onDisconnected();
    }

    private Iterable<VideoCastConsumerImpl> videoConsumers() {
        CopyOnWriteArrayList<VideoCastConsumerImpl> out = new CopyOnWriteArrayList<>();
        for (BaseCastConsumer consumer : consumers)
            if (consumer instanceof VideoCastConsumerImpl) out.add((VideoCastConsumerImpl) consumer);
        return out;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.addIfAbsent(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void addBaseCastConsumer(BaseCastConsumer consumer) {
        consumers.addIfAbsent(consumer);
    }

    public void removeBaseCastConsumer(BaseCastConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * Makes the platform's media router of the application that shows the cast button or starts
     * discovery. This host (Robolectric) clears the platform's router after each test, while the
     * media router library's router, which uses it, lives on; on a device the router is there.
     */
    private static void platformRouter(Context context) {
        context.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        platformRouter(button.getContext());
        button.setRouteSelector(selector);
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        platformRouter(provider.getContext());
        provider.setRouteSelector(selector);
        return item;
    }

    public void startCastDiscovery() {
        mediaRouter.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public boolean isAnyRouteAvailable() {
        return routeAvailable;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        if (!connected) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            }
        });
    }

    public MediaRouter.RouteInfo getRouteInfo() {
        return routeInfo;
    }

    /** The library's lock screen image is not part of the stand-in. */
    public void setDisableLockScreenImage(boolean disabled) {
    }

    private void checkConnectivity() throws NoConnectionException {
        // Only NoConnectionException is thrown here, and no consumer ever hears
        // onConnectionSuspended or onConnectivityRecovered; the library throws
        // TransientNetworkDisconnectionException while a connection is suspended.
        if (!connected || !applicationConnected) throw new NoConnectionException("receiver application not connected");
    }

    /** The receiver opens the media on a thread of its own; the result arrives on the main thread. */
    public void loadMedia(final MediaInfo mediaInfo, final boolean autoPlay, final int startPosition, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        // The customData argument is ignored here, while the library sends it to the receiver
        // along with the load request.
        checkConnectivity();
        final int load;
        synchronized (this) {
            load = ++loads;
            media = mediaInfo;
            playerState = MediaStatus.PLAYER_STATE_BUFFERING;
            idleReason = MediaStatus.IDLE_REASON_NONE;
            position = startPosition;
        }
        metadataUpdated();
        statusUpdated();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long mediaDuration = open(mediaInfo);
                synchronized (VideoCastManager.this) {
                    if (load != loads) return;
                    if (mediaDuration < 0) {
                        playerState = MediaStatus.PLAYER_STATE_IDLE;
                        idleReason = MediaStatus.IDLE_REASON_ERROR;
                    } else {
                        // The library reports the duration from the receiver's media status; here
                        // it comes from open. So on-demand media with no stream duration, in a
                        // format mp3Duration cannot read, gets 0, and with 0 statusUpdated
                        // schedules no end: it plays on without finishing.
                        duration = mediaDuration;
                        playerState = autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                        playingSince = SystemClock.elapsedRealtime();
                    }
                }
                final int statusCode = mediaDuration < 0 ? CastStatusCodes.FAILED : CastStatusCodes.SUCCESS;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (VideoCastConsumerImpl consumer : videoConsumers()) consumer.onMediaLoadResult(statusCode);
                    }
                });
                statusUpdated();
            }
        }).start();
    }

    /**
     * Opens the media url and reads its start. Returns the duration in ms (0 for a live stream or a
     * length it cannot tell), or -1 when the media cannot be opened.
     */
    private long open(MediaInfo mediaInfo) {
        try {
            URLConnection connection = new URL(mediaInfo.getContentId()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            byte[] start = new byte[4];
            int read;
            try (InputStream in = connection.getInputStream()) {
                read = in.read(start);
            }
            if (read <= 0) return -1;
            if (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) return 0;
            if (mediaInfo.getStreamDuration() > 0) return mediaInfo.getStreamDuration();
            return mp3Duration(start, read, connection.getContentLength());
        } catch (IOException | RuntimeException e) {
            log("open failed: " + e);
            return -1;
        }
    }

    private static final int[] MP3_KBITS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** A constant bit rate MPEG-1 Layer III file's length follows from its first frame's bit rate; other formats give 0. */
    public static long mp3Duration(byte[] header, int read, long length) {
        if (read < 4 || length <= 0 || (header[0] & 0xff) != 0xff || (header[1] & 0xfe) != 0xfa) return 0;
        int index = (header[2] & 0xf0) >> 4;
        return index == 0 || index >= MP3_KBITS.length ? 0 : length * 8 / MP3_KBITS[index];
    }

    private void metadataUpdated() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : videoConsumers()) consumer.onRemoteMediaPlayerMetadataUpdated();
            }
        });
    }

    /** Tells the consumers of the player's status, and schedules the end of playing media. */
    private void statusUpdated() {
        final int[] status;
        synchronized (this) {
            status = new int[]{playerState, idleReason};
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(mediaEnd);
                synchronized (VideoCastManager.this) {
                    if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0)
                        mainHandler.postDelayed(mediaEnd, Math.max(0, duration - currentPosition()));
                }
                reported.set(status);
                for (VideoCastConsumerImpl consumer : videoConsumers()) consumer.onRemoteMediaPlayerStatusUpdated();
                reported.remove();
            }
        });
    }

    private synchronized long currentPosition() {
        long now = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) now += SystemClock.elapsedRealtime() - playingSince;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PAUSED) return;
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            playingSince = SystemClock.elapsedRealtime();
        }
        statusUpdated();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
            position = currentPosition();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        statusUpdated();
    }

    public void seek(int seekPosition) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            if (!isLoaded()) return;
            position = duration > 0 ? Math.min(seekPosition, duration) : seekPosition;
            playingSince = SystemClock.elapsedRealtime();
        }
        statusUpdated();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            loads++;
            position = currentPosition();
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
        }
        statusUpdated();
    }

    public void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            loads++;
            media = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
        }
        statusUpdated();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : videoConsumers())
                    consumer.onMediaQueueOperationResult(QUEUE_OPERATION_CLEAR, CastStatusCodes.SUCCESS);
            }
        });
    }

    private boolean isLoaded() {
        return media != null && getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE;
    }

    public synchronized int getPlaybackStatus() {
        return reported.get() != null ? reported.get()[0] : playerState;
    }

    public synchronized int getIdleReason() {
        return reported.get() != null ? reported.get()[1] : idleReason;
    }

    public synchronized boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return isLoaded();
    }

    public synchronized boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING || getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public synchronized boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public synchronized MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media;
    }

    public synchronized long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return duration;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return currentPosition();
    }

    private void log(String message) {
        if (configuration.isDebugEnabled()) Log.d(TAG, message);
    }

    /** The cast device: one route that takes the receiver's control category and a volume. */
    private static class Device extends MediaRouteProvider {

        private static final String ROUTE_ID = "cast-device";
        private final IntentFilter controlFilter = new IntentFilter();
        private int volume = 10;

        Device(Context context, String category) {
            super(context);
            controlFilter.addCategory(category);
            publish();
        }

        private void publish() {
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                    new MediaRouteDescriptor.Builder(ROUTE_ID, DEVICE_NAME)
                            .setDescription("Ready to cast")
                            .addControlFilter(controlFilter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(20)
                            .setVolume(volume)
                            .build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSetVolume(int newVolume) {
                    volume = Math.max(0, Math.min(20, newVolume));
                    publish();
                }

                @Override
                public void onUpdateVolume(int delta) {
                    onSetVolume(volume + delta);
                }
            };
        }
    }
}
