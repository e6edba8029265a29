/*
 * Runs the cast sender by listening to the shared CastContext. Session start and resume call
 * attach, which stores the session and its RemoteMediaClient and hooks status, progress and
 * namespace callbacks. Session end and suspension call detach, which tears all of that down.
 * Receiver status and progress are translated into PlayerState posts through the inherited
 * updateAndPostState, and observers receive ConnectionState values. Every control call checks
 * isConnected or isMediaLoaded first, so calls made before a session exists, or after it ends, do
 * nothing.
 */
package com.renvolia.framework.chromecast.V3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.GetStreamingUrl;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.RemoteVolume;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cast sender built on the cast framework (CastContext sessions and their RemoteMediaClient) in
 * place of the companion library. The playlist, notification and listener handling are
 * AimChromecast's; the receiver is reached through the session's media client, on the main
 * thread. The framework finds its receiver through the app's cast OptionsProvider; initialise may
 * override the receiver id. A preroll is queued before the media it precedes.
 */
public class AimChromecastV3 extends AimChromecast {

    /**
     * Playlist resolution runs on a worker thread, and this handler brings its result back to the
     * main thread before the media client is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CastContext castContext;
    private CastSession castSession;
    private RemoteMediaClient client;
    private PreRollListener preRollListener;
    /**
     * Holds the content id of the queued preroll; the status callback compares the current media
     * against it to tell when the receiver has moved past the preroll.
     */
    private String preRollMediaId;
    /**
     * Tracks the last preroll event that was posted, so each of STARTED and the three quartiles
     * goes out at most once per preroll.
     */
    private PlayerState preRollState = PlayerState.IDLE;

    public AimChromecastV3() {
    }

    /**
     * The inherited fields must be filled before the cast listeners are registered, because those
     * listeners post state through them.
     */
    @Override
    public void initialise(AudioServiceListener listener, String receiverApplicationId, Class serviceClass) {
        this.listener = listener;
        context = listener.getContext();
        infoManager = OnDemandInfoManager.getInstance(context);
        infoManager.openDb();
        notificationBuilder = new AimPlayerNotification.Builder();
        mPlaybackState = PlayerState.IDLE;

        castContext = CastContext.getSharedInstance(context);
        // A null id leaves the receiver id that the cast OptionsProvider supplies.
        if (receiverApplicationId != null) castContext.setReceiverApplicationId(receiverApplicationId);
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        // Only NO_DEVICES_AVAILABLE maps to NO_CAST_DEVICES_PRESENT; any other cast state,
        // connecting and connected included, is reported as CAST_DEVICES_PRESENT.
        castContext.addCastStateListener(new CastStateListener() {
            @Override
            public void onCastStateChanged(int castState) {
                setChanged();
                notifyObservers(castState == CastState.NO_DEVICES_AVAILABLE
                        ? ConnectionState.NO_CAST_DEVICES_PRESENT : ConnectionState.CAST_DEVICES_PRESENT);
            }
        });
        // A session that was already running, for example one that outlived an earlier activity,
        // starts no new session event, so it is attached here directly.
        if (castContext.getSessionManager().getCurrentCastSession() != null)
            attach(castContext.getSessionManager().getCurrentCastSession());

        Intent intent = new Intent(context, serviceClass == null ? AimChromecastService.class : serviceClass);
        // startService can throw IllegalStateException when Android does not allow the app to
        // start a service at that moment; the exception is logged and setup continues.
        try {
            context.startService(intent);
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        initialised = true;
    }

    /**
     * Started and resumed sessions attach, ended and suspended ones detach, and failures are only
     * logged. The remaining callbacks are intentionally empty.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attach(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            attach(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            detach();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            detach();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.e("AimChromecastV3: session failed: " + error);
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }
    };

    /**
     * Runs on each start or resume and replaces the session and client it held before, so the old
     * client's callbacks are not unregistered here.
     */
    private void attach(CastSession session) {
        castSession = session;
        selectedRoutName = session.getCastDevice() == null ? null : session.getCastDevice().getFriendlyName();
        client = session.getRemoteMediaClient();
        client.registerCallback(clientCallback);
        // Asks for progress roughly every 1000 ms, which sets how often PROGRESS and the preroll
        // quartile checks fire.
        client.addProgressListener(progressListener, 1000);
        // Messages from the receiver on the custom namespace arrive as METADATA, with the raw
        // message under metadata_chromecast; this is set up only if a namespace was set before the
        // session attached.
        if (namespace != null) {
            try {
                session.setMessageReceivedCallbacks(namespace, new Cast.MessageReceivedCallback() {
                    @Override
                    public void onMessageReceived(CastDevice device, String ns, String message) {
                        Bundle data = new Bundle();
                        data.putString("metadata_chromecast", message);
                        updateAndPostState(PlayerState.METADATA, "", data);
                    }
                });
            } catch (IOException | IllegalStateException e) {
                Log.e("AimChromecastV3 namespace: " + e);
            }
        }
        // Hands the media session to remote volume control for the selected route, so the hardware
        // volume keys adjust the cast device.
        MediaSessionHandler.getInstance(MainApplication.getInstance())
                .setPlaybackToRemote(new RemoteVolume(MediaRouter.getInstance(context).getSelectedRoute()));
        setChanged();
        notifyObservers(ConnectionState.CONNECTED);
    }

    /** STOPPED goes out while the session still counts as connected. */
    private void detach() {
        updateAndPostState(PlayerState.STOPPED, "");
        // Unregistering the callbacks and then nulling client makes isConnected false, and makes
        // any callback that still arrives return early on its null check.
        if (client != null) {
            client.unregisterCallback(clientCallback);
            client.removeProgressListener(progressListener);
        }
        client = null;
        castSession = null;
        // Clearing the flag stops a preroll that was cut off from affecting the next session's
        // progress or state handling.
        preRollPlaying = false;
        hideNotification();
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToLocal();
        setChanged();
        notifyObservers(ConnectionState.DISCONNECTED);
    }

    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            if (client == null) return;
            MediaInfo media = client.getMediaInfo();
            // A preroll is over once the receiver reports media whose content id differs from the
            // preroll's. For example, with a queue of preroll then stream, advancing to the stream
            // posts PRE_ROLL_STOPPED and then PRE_ROLL_COMPLETE.
            if (preRollPlaying && media != null && !media.getContentId().equals(preRollMediaId)) {
                preRollPlaying = false;
                preRollState = PlayerState.IDLE;
                updateAndPostState(PlayerState.PRE_ROLL_STOPPED, "");
                updateAndPostState(PlayerState.PRE_ROLL_COMPLETE, "");
            }
            switch (client.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_LOADING:
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    updateAndPostState(PlayerState.BUFFERING, "");
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    updateAndPostState(PlayerState.PAUSED, "");
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    updateAndPostState(PlayerState.PLAYING, "");
                    // The first PLAYING while a preroll is queued posts PRE_ROLL_STARTED. Moving
                    // preRollState away from IDLE prevents it from repeating on later status
                    // updates.
                    if (preRollPlaying && preRollState == PlayerState.IDLE)
                        updateAndPostState(preRollState = PlayerState.PRE_ROLL_STARTED, "");
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    updateAndPostState(PlayerState.IDLE, "");
                    // Only an idle state caused by natural completion moves to the next playlist
                    // entry; stopping, an error or cancellation leaves the position unchanged.
                    if (client.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) next();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMetadataUpdated() {
            // media another sender loaded is reported, and this sender lets go
            MediaInfo media = client == null ? null : client.getMediaInfo();
            JSONObject customData = media == null ? null : media.getCustomData();
            // Media without a session guid is left alone; only a guid that differs from this
            // sender's counts as another sender taking over.
            if (customData != null && customData.has(KEY_SESSION_GUID) && !customData.optString(KEY_SESSION_GUID).equals(sessionGuid)) {
                updateAndPostState(PlayerState.CHROMECAST_HIJACK, "");
                disconnect();
            }
        }
    };

    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            // Skips updates with unknown or zero duration, which also avoids dividing by zero.
            // Live streams report progress only while their preroll plays.
            if (durationMs <= 0 || (isLive() && !preRollPlaying)) return;
            // Integer percentage, for example 30000 of 120000 ms gives 25.
            int percent = (int) (progressMs * 100 / durationMs);
            Bundle bundle = new Bundle();
            bundle.putInt("bufferedPercent", 0);
            bundle.putInt("progressPercent", percent);
            bundle.putInt("progressMs", (int) progressMs);
            bundle.putInt("durationMs", (int) durationMs);
            updateAndPostState(PlayerState.PROGRESS, "", bundle);
            if (odListener != null) odListener.setProgressPercent(percent);
            if (preRollPlaying) {
                if (preRollListener != null) preRollListener.setProgressPercent(percent);
                // A percentage of 25 or less keeps the current state, 26 to 50 gives the 1st
                // quartile, and so on up to the 3rd quartile. For example, 32000 of 120000 ms is
                // 26, which posts PRE_ROLL_1ST_QUARTILE once.
                PlayerState quartile = percent > 75 ? PlayerState.PRE_ROLL_3RD_QUARTILE
                        : percent > 50 ? PlayerState.PRE_ROLL_MIDPOINT : percent > 25 ? PlayerState.PRE_ROLL_1ST_QUARTILE : preRollState;
                if (quartile != preRollState) updateAndPostState(preRollState = quartile, "");
            } else if (infoManager != null && client != null && client.isPlaying()) {
                MediaMetadata metadata = client.getMediaInfo().getMetadata();
                String id = metadata == null ? null : metadata.getString(KEY_MEDIA_ID);
                infoManager.updateOnDemandInfo(id == null ? client.getMediaInfo().getContentId() : id, (int) progressMs, (int) durationMs);
            }
        }
    };

    /** An indirection playlist (.pls, .m3u) is resolved to its first stream off the main thread. */
    @Override
    public void cast(final MediaInfo mediaInfo, final boolean shouldStartPlayback, final int positionToStartPlaying, final JSONObject customData) {
        if (!isConnected() || customData == null) return;
        try {
            // The guid stamp lets onMetadataUpdated tell this sender's media apart from media
            // loaded by another sender.
            customData.put(KEY_SESSION_GUID, sessionGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        streamIsLive = true;
        final String contentId = mediaInfo.getContentId();
        // A stream counts as a playlist if it has the scpls content type or its id ends in .m3u or
        // .pls; anything else loads directly.
        if (!"audio/x-scpls".equals(mediaInfo.getContentType()) && !contentId.endsWith(".m3u") && !contentId.endsWith(".pls")) {
            load(mediaInfo, shouldStartPlayback, positionToStartPlaying, customData);
            return;
        }
        updateAndPostState(PlayerState.BUFFERING, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The return after the first post means only the first listed url is loaded; if
                // the playlist yields no urls, ERROR is posted from the worker thread.
                for (final String link : new GetStreamingUrl(context).getStreamingUrl(contentId)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Swaps in the resolved url while keeping the original content type,
                            // stream type, metadata and custom data.
                            load(new MediaInfo.Builder(link).setContentType(mediaInfo.getContentType()).setStreamType(mediaInfo.getStreamType())
                                    .setMetadata(mediaInfo.getMetadata()).setCustomData(mediaInfo.getCustomData()).build(),
                                    shouldStartPlayback, positionToStartPlaying, customData);
                        }
                    });
                    return;
                }
                updateAndPostState(PlayerState.ERROR, "no stream in " + contentId);
            }
        }).start();
    }

    private void load(MediaInfo mediaInfo, boolean autoplay, int position, JSONObject customData) {
        if (client == null) return;
        if (preRollUrl != null) {
            // Any other media reported after this id means the receiver has left the preroll.
            preRollMediaId = preRollUrl;
            MediaInfo preRoll = new MediaInfo.Builder(preRollUrl).setContentType("audio/mp3")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaInfo.getMetadata()).build();
            // Clearing the url right away makes the preroll play once, before just the next load.
            preRollUrl = null;
            preRollPlaying = true;
            preRollState = PlayerState.IDLE;
            // The queue starts at index 0, the preroll. The main item's start time is in seconds,
            // so a position of 90000 ms becomes 90.0, whereas the single load below takes
            // milliseconds.
            client.queueLoad(new MediaQueueItem[]{new MediaQueueItem.Builder(preRoll).build(),
                    new MediaQueueItem.Builder(mediaInfo).setAutoplay(autoplay).setStartTime(position / 1000.0).build()},
                    0, MediaStatus.REPEAT_MODE_REPEAT_OFF, customData);
        } else {
            client.load(mediaInfo, new MediaLoadOptions.Builder().setAutoplay(autoplay).setPlayPosition(position).setCustomData(customData).build());
        }
    }

    @Override
    public void play() {
        if (client == null) return;
        // Paused media resumes. A live stream is cast again from the start with fresh custom data,
        // which also stamps the guid again.
        if (isPaused()) client.play();
        else if (isLive() && client.getMediaInfo() != null) cast(client.getMediaInfo(), true, 0, new JSONObject());
    }

    @Override
    public void stop() {
        if (isMediaLoaded()) client.stop();
    }

    @Override
    public void pauseResumeOnDemand() {
        // Live streams cannot be paused or resumed here, so the call is ignored for them.
        if (!isMediaLoaded() || isLive()) return;
        if (client.isPlaying()) client.pause();
        else client.play();
    }

    @Override
    public void seekTo(int position) {
        if (isMediaLoaded() && !isLive()) client.seek(position);
    }

    /** Skips the rest of the preroll: the receiver moves on to the queued media. */
    @Override
    public void stopPreRoll() {
        // Passing null custom data simply moves the receiver to the next queue item, which is the
        // media queued behind the preroll.
        if (preRollPlaying && client != null) client.queueNext(null);
    }

    @Override
    public void setPreRollListener(PreRollListener preRollListener) {
        this.preRollListener = preRollListener;
    }

    @Override
    public void disconnect() {
        // Passing true also stops the receiver app. The session listener's onSessionEnded then
        // runs detach, which posts STOPPED and DISCONNECTED.
        if (castContext != null) castContext.getSessionManager().endCurrentSession(true);
    }

    @Override
    public void cleanUp() {
        // Removing the session listener stops later sessions from attaching to this sender.
        super.cleanUp();
        if (castContext != null) castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }

    @Override
    public boolean isConnected() {
        // All three parts must hold: the session must exist and be connected, and attach must have
        // set the client.
        return castSession != null && castSession.isConnected() && client != null;
    }

    @Override
    public boolean isMediaLoaded() {
        // A media session alone is not enough; a player state of IDLE still counts as nothing
        // loaded.
        return isConnected() && client.hasMediaSession() && client.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
    }

    @Override
    public boolean isPlaying() {
        return isMediaLoaded() && (client.isPlaying() || client.isBuffering());
    }

    @Override
    public boolean isPaused() {
        return isMediaLoaded() && !isLive() && client.isPaused();
    }

    @Override
    public int getOnDemandDuration() {
        // Integer.MAX_VALUE marks an unknown or endless duration, and the cast narrows the long
        // duration to int.
        return !isMediaLoaded() || (isLive() && !preRollPlaying) ? Integer.MAX_VALUE : (int) client.getStreamDuration();
    }

    @Override
    public int getOnDemandPosition() {
        return !isMediaLoaded() || (isLive() && !preRollPlaying) ? 0 : (int) client.getApproximateStreamPosition();
    }

    @Override
    public boolean isRouteAvailable() {
        return castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    }

    @Override
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {
        // setUpMediaRouteButton needs the context that initialise stores, which is why the button
        // waits for initialise.
        if (initialised && mediaRouteButton != null) CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    @Override
    public void addMediaRouterButton(Menu menu, int menuResId) {
        if (initialised && menu != null) CastButtonFactory.setUpMediaRouteButton(context, menu, menuResId);
    }

    @Override
    public void startCastDiscovery() {
        // The empty callback exists only to register an active scan using the framework's merged
        // route selector.
        if (castContext != null)
            MediaRouter.getInstance(context).addCallback(castContext.getMergedSelector(), new MediaRouter.Callback() {
            }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }
}
