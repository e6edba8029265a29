/*
 * Stand-in for ExoPlayer's cast extension CastPlayer (the extension is not served): the Player of
 * the cast receiver. Its session follows the cast context's state: while it is connected, the
 * media items set are loaded on the receiver, which plays them from the position given, on its own
 * clock, until stopped; when the session ends the receiver's player goes idle at the position it
 * had reached. Called members only, and the rest of the Player contract in its plainest form.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("deprecation")
public class CastPlayer extends BasePlayer {

    private final CastContext castContext;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final List<MediaItem> mediaItems = new ArrayList<>();
    private SessionAvailabilityListener sessionAvailabilityListener;
    private boolean sessionAvailable;

    private int windowIndex = 0;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private int repeatMode = REPEAT_MODE_OFF;
    /** The position when the receiver's clock last started or stopped, and when that was. */
    private long positionMs = 0;
    private long sinceMs = 0;

    private final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int castState) {
            boolean available = castState == CastState.CONNECTED;
            if (available == sessionAvailable) return;
            sessionAvailable = available;
            if (!available) {
                positionMs = getCurrentPosition();
                setPlaybackState(STATE_IDLE);
            }
            if (sessionAvailabilityListener != null) {
                if (available) sessionAvailabilityListener.onCastSessionAvailable();
                else sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    };

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
        sessionAvailable = castContext.getCastState() == CastState.CONNECTED;
        castContext.addCastStateListener(castStateListener);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return sessionAvailable;
    }

    private void setPlaybackState(int state) {
        if (state == playbackState) return;
        boolean wasPlaying = isPlaying();
        playbackState = state;
        sinceMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPlaybackStateChanged(state);
            if (wasPlaying != isPlaying()) listener.onIsPlayingChanged(isPlaying());
        }
    }

    // Media items

    @Override
    public void setMediaItems(List<MediaItem> items, boolean resetPosition) {
        setMediaItems(items, resetPosition ? 0 : windowIndex, resetPosition ? C.TIME_UNSET : getCurrentPosition());
    }

    /** With a session the items are loaded on the receiver, which is then ready. */
    @Override
    public void setMediaItems(List<MediaItem> items, int startWindowIndex, long startPositionMs) {
        // Items are kept and listeners told even without a session, while the state stays idle;
        // ExoPlayer's CastPlayer returns without changing its playlist when it has no remote media
        // client.
        mediaItems.clear();
        mediaItems.addAll(items);
        windowIndex = startWindowIndex == C.INDEX_UNSET ? 0 : startWindowIndex;
        positionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        sinceMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(getCurrentTimeline(), TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            listener.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        }
        setPlaybackState(sessionAvailable && !mediaItems.isEmpty() ? STATE_READY : STATE_IDLE);
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> items) {
        mediaItems.addAll(Math.min(index, mediaItems.size()), items);
        timelineChanged();
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        List<MediaItem> moved = new ArrayList<>(mediaItems.subList(fromIndex, toIndex));
        mediaItems.subList(fromIndex, toIndex).clear();
        mediaItems.addAll(Math.min(newIndex, mediaItems.size()), moved);
        timelineChanged();
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        mediaItems.subList(fromIndex, Math.min(toIndex, mediaItems.size())).clear();
        windowIndex = Math.max(0, Math.min(windowIndex, mediaItems.size() - 1));
        timelineChanged();
        if (mediaItems.isEmpty()) setPlaybackState(STATE_IDLE);
    }

    private void timelineChanged() {
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(getCurrentTimeline(), TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        }
    }

    /** One window of unknown length per media item. */
    @Override
    public Timeline getCurrentTimeline() {
        final List<MediaItem> items = new ArrayList<>(mediaItems);
        return new Timeline() {
            @Override
            public int getWindowCount() {
                return items.size();
            }

            @Override
            public Window getWindow(int index, Window window, long defaultPositionProjectionUs) {
                return window.set(index, items.get(index), null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
                        true, false, null, 0, C.TIME_UNSET, index, index, 0);
            }

            @Override
            public int getPeriodCount() {
                return items.size();
            }

            @Override
            public Period getPeriod(int index, Period period, boolean setIds) {
                return period.set(index, index, index, C.TIME_UNSET, 0);
            }

            @Override
            public int getIndexOfPeriod(Object uid) {
                return uid instanceof Integer && (Integer) uid < items.size() ? (Integer) uid : C.INDEX_UNSET;
            }

            @Override
            public Object getUidOfPeriod(int index) {
                return index;
            }
        };
    }

    @Override
    public int getCurrentPeriodIndex() {
        return windowIndex;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        MediaItem item = getCurrentMediaItem();
        return item != null ? item.mediaMetadata : MediaMetadata.EMPTY;
    }

    // Playback

    @Override
    public void prepare() {
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        // Takes effect and notifies listeners whether or not a session is available; ExoPlayer's
        // CastPlayer ignores the call when it has no remote media client.
        if (play == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        sinceMs = SystemClock.elapsedRealtime();
        playWhenReady = play;
        for (EventListener listener : listeners) {
            listener.onPlayWhenReadyChanged(play, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
            if (wasPlaying != isPlaying()) listener.onIsPlayingChanged(isPlaying());
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(int index, long position) {
        boolean transition = index != windowIndex;
        windowIndex = index;
        positionMs = position == C.TIME_UNSET ? 0 : position;
        sinceMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            if (transition) listener.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_SEEK);
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (isPlaying()) {
            return positionMs + SystemClock.elapsedRealtime() - sinceMs;
        }
        return positionMs;
    }

    @Override
    public void stop(boolean reset) {
        positionMs = reset ? 0 : getCurrentPosition();
        if (reset) {
            mediaItems.clear();
            windowIndex = 0;
            timelineChanged();
        }
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        castContext.removeCastStateListener(castStateListener);
        sessionAvailabilityListener = null;
        listeners.clear();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public Commands getAvailableCommands() {
        return new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
                COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_SET_REPEAT_MODE, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_MEDIA_ITEMS,
                COMMAND_GET_MEDIA_ITEMS_METADATA, COMMAND_CHANGE_MEDIA_ITEMS).build();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        for (EventListener listener : listeners) listener.onRepeatModeChanged(repeatMode);
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    // What the receiver does not report: its fixed answers

    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray();
    }

    @Override
    public List<Metadata> getCurrentStaticMetadata() {
        return Collections.emptyList();
    }

    @Override
    public long getDuration() {
        // Always unknown in this stub, even while an item plays; ExoPlayer's CastPlayer reports
        // the duration the receiver gives for the current item.
        return C.TIME_UNSET;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public void setVolume(float audioVolume) {
    }

    @Override
    public float getVolume() {
        return 1;
    }

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public List<Cue> getCurrentCues() {
        return Collections.emptyList();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(DeviceInfo.PLAYBACK_TYPE_REMOTE, 0, 0);
    }

    @Override
    public int getDeviceVolume() {
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceVolume(int volume) {
    }

    @Override
    public void increaseDeviceVolume() {
    }

    @Override
    public void decreaseDeviceVolume() {
    }

    @Override
    public void setDeviceMuted(boolean muted) {
    }
}
