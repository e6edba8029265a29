package com.renvolia.framework.chromecast.V3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import com.google.android.gms.common.images.WebImage;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.chromecast.ChromecastOnDemandListener;
import com.renvolia.framework.chromecast.GetStreamingUrl;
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
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.UrlDecorationListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.RemoteVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cast sender built on the cast framework (CastContext sessions and their RemoteMediaClient) in
 * place of the companion library. The framework finds its receiver through the app's cast
 * OptionsProvider; initialise may override the receiver id. Its calls are made on the main thread.
 * States go to the listeners as in AimChromecast: live ones to the AudioServiceListener, on-demand
 * ones to the ChromecastOnDemandListener, all to the audio event listeners.
 */
public class AimChromecastV3 extends Observable implements AimChromecastType {

    private static final int DEFAULT_FORWARD_SEEK_DURATION = 5 * 60000, DEFAULT_REWIND_SEEK_DURATION = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private CastContext castContext;
    private CastSession castSession;
    private RemoteMediaClient client;
    private AudioServiceListener listener;
    private ChromecastOnDemandListener odListener;
    private OnDemandInfoManager infoManager;
    private AimChromecastService chromecastService;
    private AimPlayerNotification.Builder notificationBuilder;
    private MediaButtonConfig mediaButtonConfig, mediaButtonOnDemandConfig;
    private String namespace, sessionGuid, preRollUrl;
    private boolean initialised, streamIsLive = true, loop, preRollPlaying;
    private PlayerState state = PlayerState.IDLE, preRollState = PlayerState.IDLE;
    private ArrayList<OnDemandItem> playlist;
    private int playlistIdx;
    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION, rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    private PreRollListener preRollListener;

    public AimChromecastV3() {
    }

    @Override
    public void initialise(AudioServiceListener listener, String receiverApplicationId, Class serviceClass) {
        this.listener = listener;
        context = listener.getContext();
        infoManager = OnDemandInfoManager.getInstance(context);
        infoManager.openDb();
        notificationBuilder = new AimPlayerNotification.Builder();

        castContext = CastContext.getSharedInstance(context);
        if (receiverApplicationId != null) castContext.setReceiverApplicationId(receiverApplicationId);
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        castContext.addCastStateListener(new CastStateListener() {
            @Override
            public void onCastStateChanged(int castState) {
                setChanged();
                notifyObservers(castState == CastState.NO_DEVICES_AVAILABLE
                        ? AimChromecast.ConnectionState.NO_CAST_DEVICES_PRESENT : AimChromecast.ConnectionState.CAST_DEVICES_PRESENT);
            }
        });
        if (castContext.getSessionManager().getCurrentCastSession() != null)
            attach(castContext.getSessionManager().getCurrentCastSession());

        Intent intent = new Intent(context, serviceClass == null ? AimChromecastService.class : serviceClass);
        try {
            context.startService(intent);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        initialised = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            chromecastService = ((AimChromecastService.ChromecastBinder) binder).getService();
            chromecastService.setNotificationBuilder(notificationBuilder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chromecastService = null;
        }
    };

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
            postState(PlayerState.ERROR, "cast session failed: " + error, null);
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

    private void attach(CastSession session) {
        castSession = session;
        client = session.getRemoteMediaClient();
        client.registerCallback(clientCallback);
        client.addProgressListener(progressListener, 1000);
        if (namespace != null) {
            try {
                session.setMessageReceivedCallbacks(namespace, new Cast.MessageReceivedCallback() {
                    @Override
                    public void onMessageReceived(CastDevice device, String ns, String message) {
                        Bundle data = new Bundle();
                        data.putString("metadata_chromecast", message);
                        postState(PlayerState.METADATA, "", data);
                    }
                });
            } catch (IOException | IllegalStateException e) {
                Log.e("AimChromecastV3 namespace: " + e);
            }
        }
        MediaSessionHandler.getInstance(MainApplication.getInstance())
                .setPlaybackToRemote(new RemoteVolume(MediaRouter.getInstance(context).getSelectedRoute()));
        setChanged();
        notifyObservers(AimChromecast.ConnectionState.CONNECTED);
    }

    private void detach() {
        postState(PlayerState.STOPPED, "", null);
        if (client != null) {
            client.unregisterCallback(clientCallback);
            client.removeProgressListener(progressListener);
        }
        client = null;
        castSession = null;
        preRollPlaying = false;
        hideNotification();
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToLocal();
        setChanged();
        notifyObservers(AimChromecast.ConnectionState.DISCONNECTED);
    }

    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            if (client == null) return;
            if (preRollPlaying && client.getMediaInfo() != null && !client.getMediaInfo().getContentId().equals(preRollMediaId)) {
                preRollPlaying = false;
                preRollState = PlayerState.IDLE;
                postState(PlayerState.PRE_ROLL_STOPPED, "", null);
                postState(PlayerState.PRE_ROLL_COMPLETE, "", null);
            }
            switch (client.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_LOADING:
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    postState(PlayerState.BUFFERING, "", null);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    postState(PlayerState.PAUSED, "", null);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    postState(PlayerState.PLAYING, "", null);
                    if (preRollPlaying && preRollState == PlayerState.IDLE)
                        postState(preRollState = PlayerState.PRE_ROLL_STARTED, "", null);
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    postState(PlayerState.IDLE, "", null);
                    if (client.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED && !isLive()) next();
                    else if (client.getIdleReason() == MediaStatus.IDLE_REASON_ERROR)
                        postState(PlayerState.ERROR, "media error", null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMetadataUpdated() {
            // media loaded by another sender is reported, and this sender lets go
            MediaInfo info = client == null ? null : client.getMediaInfo();
            JSONObject customData = info == null ? null : info.getCustomData();
            if (customData != null && customData.has(AimChromecast.KEY_SESSION_GUID)
                    && !customData.optString(AimChromecast.KEY_SESSION_GUID).equals(sessionGuid)) {
                postState(PlayerState.CHROMECAST_HIJACK, "", null);
                disconnect();
            }
        }
    };

    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            if (durationMs <= 0 || (isLive() && !preRollPlaying)) return;
            int percent = (int) (progressMs * 100 / durationMs);
            Bundle bundle = new Bundle();
            bundle.putInt("bufferedPercent", 0);
            bundle.putInt("progressPercent", percent);
            bundle.putInt("progressMs", (int) progressMs);
            bundle.putInt("durationMs", (int) durationMs);
            postState(PlayerState.PROGRESS, "", bundle);
            if (odListener != null) odListener.setProgressPercent(percent);
            if (preRollPlaying) {
                if (preRollListener != null) preRollListener.setProgressPercent(percent);
                PlayerState next = percent > 75 ? PlayerState.PRE_ROLL_3RD_QUARTILE
                        : percent > 50 ? PlayerState.PRE_ROLL_MIDPOINT : percent > 25 ? PlayerState.PRE_ROLL_1ST_QUARTILE : preRollState;
                if (next != preRollState) postState(preRollState = next, "", null);
            } else if (infoManager != null && client != null && client.getMediaInfo() != null && client.isPlaying()) {
                MediaMetadata metadata = client.getMediaInfo().getMetadata();
                String id = metadata == null ? null : metadata.getString(AimChromecast.KEY_MEDIA_ID);
                infoManager.updateOnDemandInfo(id == null ? client.getMediaInfo().getContentId() : id, (int) progressMs, (int) durationMs);
            }
        }
    };

    /** Live states go to the live listener, on-demand ones to the on-demand listener; all to the audio event listeners. */
    private void postState(final PlayerState newState, final String error, final Bundle extra) {
        state = newState;
        updateNotification();
        final boolean live = isLive();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (live && listener != null) {
                    listener.setState(newState);
                    if (newState == PlayerState.ERROR) listener.setError(error);
                } else if (!live && odListener != null) {
                    odListener.setState(newState);
                    if (newState == PlayerState.ERROR) odListener.setError(error);
                }
                Bundle data = new Bundle();
                data.putBoolean("live", live);
                data.putString("error", error);
                if (extra != null) data.putAll(extra);
                AudioEvent event = new AudioEvent(AimChromecastV3.this, newState, live ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, data);
                for (AudioEventListener audioEventListener : listeners) audioEventListener.audioEventReceived(event);
            }
        });
    }

    // playback

    private String preRollMediaId;

    @Override
    public void cast(final MediaInfo mediaInfo, final boolean shouldStartPlayback, final int positionToStartPlaying, final JSONObject customData) {
        if (!isConnected() || customData == null) return;
        try {
            customData.put(AimChromecast.KEY_SESSION_GUID, sessionGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        streamIsLive = true;
        final String contentId = mediaInfo.getContentId();
        if (!"audio/x-scpls".equals(mediaInfo.getContentType()) && !contentId.endsWith(".m3u") && !contentId.endsWith(".pls")) {
            load(mediaInfo, shouldStartPlayback, positionToStartPlaying, customData);
            return;
        }
        // an indirection playlist is resolved to its first stream off the main thread
        postState(PlayerState.BUFFERING, "", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String link : new GetStreamingUrl(context).getStreamingUrl(contentId)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            load(new MediaInfo.Builder(link).setContentType(mediaInfo.getContentType()).setStreamType(mediaInfo.getStreamType())
                                    .setMetadata(mediaInfo.getMetadata()).setCustomData(mediaInfo.getCustomData()).build(),
                                    shouldStartPlayback, positionToStartPlaying, customData);
                        }
                    });
                    return;
                }
                postState(PlayerState.ERROR, "no stream in " + contentId, null);
            }
        }).start();
    }

    /** A pending preroll is queued before the media, and plays once. */
    private void load(MediaInfo mediaInfo, boolean autoplay, int position, JSONObject customData) {
        if (client == null) return;
        if (preRollUrl != null) {
            preRollMediaId = preRollUrl;
            MediaInfo preRoll = new MediaInfo.Builder(preRollUrl).setContentType("audio/mp3")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaInfo.getMetadata()).build();
            preRollUrl = null;
            preRollPlaying = true;
            preRollState = PlayerState.IDLE;
            client.queueLoad(new MediaQueueItem[]{new MediaQueueItem.Builder(preRoll).build(),
                    new MediaQueueItem.Builder(mediaInfo).setAutoplay(autoplay).setStartTime(position / 1000.0).build()},
                    0, MediaStatus.REPEAT_MODE_REPEAT_OFF, customData);
        } else {
            client.load(mediaInfo, new MediaLoadOptions.Builder().setAutoplay(autoplay).setPlayPosition(position).setCustomData(customData).build());
        }
    }

    @Override
    public void castOnDemand(boolean shouldStartPlayback, int positionToStartPlaying, JSONObject customData) {
        if (!isConnected() || playlist == null || playlist.isEmpty()) return;
        if (playlistIdx >= playlist.size()) playlistIdx = 0;
        OnDemandItem item = playlist.get(playlistIdx);
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(AimChromecast.KEY_MEDIA_ID, item.id);
        metadata.putString(MediaMetadata.KEY_TITLE, item.title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);
        if (item.chromecastCustomMetadata != null)
            for (String key : item.chromecastCustomMetadata.keySet()) metadata.putString(key, item.chromecastCustomMetadata.get(key));
        if (item.imageUrl != null) metadata.addImage(new WebImage(Uri.parse(item.imageUrl)));
        if (item.chromecastCustomData != null) customData = item.chromecastCustomData;
        String type = item.mimeType == null ? "" : item.mimeType.toLowerCase().contains("x-mpegurl") ? "application/x-mpegurl" : item.mimeType;
        cast(new MediaInfo.Builder(item.remoteUrlForChromecast != null ? item.remoteUrlForChromecast : item.hqUrl)
                .setContentType(type).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).setCustomData(customData).build(),
                shouldStartPlayback, positionToStartPlaying, customData);
        streamIsLive = false;
    }

    @Override
    public void play() {
        if (client == null) return;
        if (isPaused()) client.play();
        else if (isLive() && client.getMediaInfo() != null) cast(client.getMediaInfo(), true, 0, new JSONObject());
    }

    @Override
    public void stop() {
        if (isMediaLoaded()) client.stop();
    }

    @Override
    public void pauseResumeOnDemand() {
        if (!isMediaLoaded() || isLive()) return;
        if (client.isPlaying()) client.pause();
        else client.play();
    }

    @Override
    public void seekTo(int position) {
        if (isMediaLoaded() && !isLive()) client.seek(position);
    }

    @Override
    public void forward() {
        if (!isMediaLoaded() || isLive()) return;
        int position = getOnDemandPosition() + forwardSeekDuration;
        if (position < getOnDemandDuration()) seekTo(position);
        else next();
    }

    @Override
    public void rewind() {
        if (isMediaLoaded() && !isLive()) seekTo(Math.max(0, getOnDemandPosition() - rewindSeekDuration));
    }

    @Override
    public void next() {
        next(0);
    }

    @Override
    public void next(int startPoint) {
        if (isLive()) {
            postState(PlayerState.NEXT, "", null);
        } else if (playlist != null && (playlistIdx < playlist.size() - 1 || (loop && playlist.size() > 1))) {
            playlistIdx = (playlistIdx + 1) % playlist.size();
            postState(PlayerState.NEXT, "", null);
            postState(PlayerState.STOPPED, "", null);
            castOnDemand(true, startPoint, new JSONObject());
        }
    }

    @Override
    public void previous() {
        previous(0);
    }

    @Override
    public void previous(int startPoint) {
        if (isLive()) {
            postState(PlayerState.PREVIOUS, "", null);
        } else if (playlist != null && (playlistIdx > 0 || (loop && playlist.size() > 1))) {
            playlistIdx = (playlistIdx + playlist.size() - 1) % playlist.size();
            postState(PlayerState.PREVIOUS, "", null);
            postState(PlayerState.STOPPED, "", null);
            castOnDemand(true, startPoint, new JSONObject());
        }
    }

    @Override
    public void close() {
        postState(PlayerState.CLOSE, "", null);
    }

    @Override
    public void disconnect() {
        if (castContext != null) castContext.getSessionManager().endCurrentSession(true);
    }

    @Override
    public void cleanUp() {
        if (chromecastService != null) {
            chromecastService.cancelNotification();
            context.unbindService(serviceConnection);
            chromecastService = null;
        }
        if (castContext != null) castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        if (infoManager != null) {
            infoManager.closeDb();
            infoManager = null;
        }
    }

    // state

    @Override
    public boolean isConnected() {
        return castSession != null && castSession.isConnected() && client != null;
    }

    @Override
    public boolean isMediaLoaded() {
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
    public boolean isStopped() {
        return isConnected() && !isPlaying() && !isPaused();
    }

    @Override
    public boolean isLive() {
        return preRollPlaying || streamIsLive;
    }

    @Override
    public boolean isLivePlaying() {
        return isLive() && isPlaying();
    }

    @Override
    public boolean isOnDemandPlaying() {
        return !isLive() && isPlaying();
    }

    @Override
    public PlayerState getOnDemandState() {
        return !isMediaLoaded() || isLive() ? PlayerState.IDLE : state;
    }

    @Override
    public int getOnDemandDuration() {
        return !isMediaLoaded() || (isLive() && !preRollPlaying) ? Integer.MAX_VALUE : (int) client.getStreamDuration();
    }

    @Override
    public int getOnDemandPosition() {
        return !isMediaLoaded() || (isLive() && !preRollPlaying) ? 0 : (int) client.getApproximateStreamPosition();
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public boolean isRouteAvailable() {
        return castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    }

    @Override
    public String getSelectedCastRoutName() {
        return castSession == null || castSession.getCastDevice() == null ? null : castSession.getCastDevice().getFriendlyName();
    }

    // the cast button

    @Override
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {
        if (initialised && mediaRouteButton != null) CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    @Override
    public void addMediaRouterButton(Menu menu, int menuResId) {
        if (initialised && menu != null) CastButtonFactory.setUpMediaRouteButton(context, menu, menuResId);
    }

    @Override
    public void startCastDiscovery() {
        if (castContext != null)
            MediaRouter.getInstance(context).addCallback(castContext.getMergedSelector(), new MediaRouter.Callback() {
            }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    // what to play

    @Override
    public void setSelectedStream(String lqUrl, String name, String description) {
        setSelectedStream(null, lqUrl, lqUrl, name, description, null);
    }

    @Override
    public void setSelectedStream(String id, String lqUrl, String name, String description) {
        setSelectedStream(id, lqUrl, lqUrl, name, description, null);
    }

    @Override
    public void setSelectedStream(String id, String lqUrl, String hqUrl, String name, String description, String imageUrl) {
        OnDemandItem item = new OnDemandItem();
        item.id = id;
        item.lqUrl = lqUrl;
        item.hqUrl = hqUrl;
        item.title = name;
        item.description = description;
        item.imageUrl = imageUrl;
        setSelectedStream(item);
    }

    @Override
    public void setSelectedStream(OnDemandItem item) {
        if (item == null) return;
        playlist = new ArrayList<>();
        playlist.add(item);
        loop = false;
    }

    @Override
    public void setSelectedStreamList(OnDemandItem[] playlist, int initialPlaylistIdx, boolean loop) {
        setSelectedStreamList(new ArrayList<>(Arrays.asList(playlist)), initialPlaylistIdx, loop);
    }

    @Override
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> playlist, int initialPlaylistIdx, boolean loop) {
        this.playlist = (ArrayList<OnDemandItem>) playlist;
        playlistIdx = initialPlaylistIdx >= playlist.size() ? 0 : initialPlaylistIdx;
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

    @Override
    public void setOnDemandPlaylistIdx(int playlistIdx) {
        if (playlist == null || this.playlistIdx == playlistIdx || playlistIdx >= playlist.size()) return;
        this.playlistIdx = playlistIdx;
        if (isPlaying()) postState(PlayerState.STOPPED, "", null);
        castOnDemand(true, 0, new JSONObject());
    }

    @Override
    public void updateOnDemandPlaylistIdx(int playlistIdx) {
        if (playlist != null && playlistIdx < playlist.size()) this.playlistIdx = playlistIdx;
    }

    @Override
    public void setForwardSeekDuration(int seekDuration) {
        forwardSeekDuration = seekDuration;
    }

    @Override
    public void setRewindSeekDuration(int seekDuration) {
        rewindSeekDuration = seekDuration;
    }

    @Override
    public void setPreRollUrl(String preRollUrl) {
        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    @Override
    public void setPreRollListener(PreRollListener preRollListener) {
        this.preRollListener = preRollListener;
    }

    @Override
    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    /** Skips the rest of the preroll: the receiver moves on to the queued media. */
    @Override
    public void stopPreRoll() {
        if (preRollPlaying && client != null) client.queueNext(null);
    }

    @Override
    public void clearOnDemandInfo() {
        if (infoManager != null) infoManager.reset();
    }

    @Override
    public OnDemandInfo getOnDemandInfo(String id) {
        return infoManager == null ? null : infoManager.getOnDemandInfo(id);
    }

    // listeners and settings

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public void setSessionGuid(String sessionGuid) {
        this.sessionGuid = sessionGuid;
    }

    @Override
    public String getSessionGuid() {
        return sessionGuid;
    }

    public UrlDecorationListener urlDecorationListener = null;

    @Override
    public void setUrlDecorationListener(UrlDecorationListener urlDecorationListener) {
        this.urlDecorationListener = urlDecorationListener;
    }

    @Override
    public void addAudioEventListener(AudioEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setOnDemandListener(ChromecastOnDemandListener odListener) {
        this.odListener = odListener;
    }

    @Override
    public ChromecastOnDemandListener getOnDemandListener() {
        return odListener;
    }

    // notification, through the cast service once it is bound

    @Override
    public AimChromecastService getChromecastService() {
        return chromecastService;
    }

    @Override
    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
        if (chromecastService != null) chromecastService.setNotificationBuilder(notificationBuilder);
    }

    @Override
    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    @Override
    public void setMediaButtonConfig(MediaButtonConfig config) {
        mediaButtonConfig = config;
    }

    @Override
    public void setMediaButtonOnDemandConfig(MediaButtonConfig config) {
        mediaButtonOnDemandConfig = config;
    }

    @Override
    public void initNotification(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable) {
        if (chromecastService == null) return;
        chromecastService.addMediaButtons(mediaButtonConfig);
        chromecastService.initNotification(serviceClass, icon, image, largeIcon, cancellable);
    }

    @Override
    public void initNotificationOnDemand(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable) {
        if (chromecastService == null) return;
        chromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
        chromecastService.initNotificationOnDemand(serviceClass, icon, image, largeIcon, cancellable);
    }

    @Override
    public void initNotificationOnDemand(Class serviceClass, String icon, Object image) {
        if (chromecastService == null) return;
        chromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
        chromecastService.initNotificationOnDemand(serviceClass, icon, image);
    }

    @Override
    public AimPlayerNotificationProtocol getNotification() {
        return chromecastService == null ? null : chromecastService.getNotification();
    }

    @Override
    public void updateNotification() {
        if (chromecastService != null) chromecastService.updateNotification();
    }

    @Override
    public void updateNotification(String info) {
        if (chromecastService != null) chromecastService.updateNotification(info);
    }

    @Override
    public void updateNotification(int placeholderId, String info) {
        if (chromecastService != null) chromecastService.updateNotification(placeholderId, info);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap) {
        if (chromecastService != null) chromecastService.updateNotification(placeholderId, imageBitmap);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description) {
        if (chromecastService != null) chromecastService.updateNotification(placeholderId, imageBitmap, title, description);
    }

    @Override
    public void updateNotification(int placeholderId, String imageUrl, String title, String description) {
        if (chromecastService != null) chromecastService.updateNotification(placeholderId, imageUrl, title, description);
    }

    @Override
    public void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description, String info) {
        if (chromecastService != null) chromecastService.updateNotification(placeholderId, imageBitmap, title, description, info);
    }

    /** Shown only while the receiver plays; otherwise removed. */
    @Override
    public void showNotification(String showMessage) {
        if (chromecastService == null) return;
        if (isPlaying()) chromecastService.showNotification(showMessage);
        else chromecastService.cancelNotification();
    }

    @Override
    public void hideNotification() {
        if (chromecastService != null) chromecastService.cancelNotification();
    }
}
