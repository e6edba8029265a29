package com.bratebex.listen.model.video;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a queue of videos on the local player, shown in the player view, or on the cast receiver
 * while a cast session is on, driven from the control view. When the session starts or ends the
 * queue moves to the other player at the item and position reached.
 */
public class VideoPlayerManager implements Player.Listener, SessionAvailabilityListener {

    private static final String TAG = VideoPlayerManager.class.getSimpleName();

    public interface Listener {
        void onVideoPlay();

        void onVideoStop();

        void onQueuePositionChanged(int previousIndex, int newIndex);

        /**
         * @param trackType a C.TRACK_TYPE_* of the local player's current media that none of its
         *                  renderers can play
         */
        void onUnsupportedTrack(int trackType);
    }

    private final PlayerView localPlayerView;
    private final PlayerControlView castControlView;
    private final Listener listener;
    private final DefaultTrackSelector trackSelector;
    private final SimpleExoPlayer exoPlayer;
    private final CastPlayer castPlayer;
    private final List<MediaItem> mediaQueue = new ArrayList<>();

    private Player currentPlayer = null;
    private int currentItemIndex = C.INDEX_UNSET;
    private TrackGroupArray lastTrackGroups = null;

    public VideoPlayerManager(Context context, PlayerView localPlayerView, PlayerControlView castControlView, Listener listener, CastContext castContext) {
        this.localPlayerView = localPlayerView;
        this.castControlView = castControlView;
        this.listener = listener;

        trackSelector = new DefaultTrackSelector(context);
        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        exoPlayer.addListener(this);
        localPlayerView.setPlayer(exoPlayer);

        castPlayer = new CastPlayer(castContext);
        castPlayer.addListener(this);
        castPlayer.setSessionAvailabilityListener(this);
        castControlView.setPlayer(castPlayer);

        setCurrentPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : exoPlayer);
    }

    /**
     * Appends the item to the queue; it is not played until selected.
     */
    public void addItem(MediaItem item) {
        mediaQueue.add(item);
        currentPlayer.addMediaItem(item);
    }

    /**
     * Plays the queue's item from its start.
     */
    public void selectQueueItem(int itemIndex) {
        setCurrentItem(itemIndex, C.TIME_UNSET, true);
    }

    public void release() {
        currentItemIndex = C.INDEX_UNSET;
        mediaQueue.clear();
        castPlayer.setSessionAvailabilityListener(null);
        castPlayer.release();
        castControlView.setPlayer(null);
        localPlayerView.setPlayer(null);
        exoPlayer.release();
    }

    // Player.Listener

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        updateCurrentItemIndex();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateCurrentItemIndex();
    }

    @Override
    public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, int reason) {
        updateCurrentItemIndex();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            listener.onVideoPlay();
        } else {
            listener.onVideoStop();
        }
    }

    /**
     * Each new set of tracks of the local player is checked once for a video or audio track that
     * no renderer supports.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (currentPlayer != exoPlayer || trackGroups == lastTrackGroups) {
            return;
        }
        lastTrackGroups = trackGroups;
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return;
        }
        for (int trackType : new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO}) {
            if (info.getTypeSupport(trackType) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                listener.onUnsupportedTrack(trackType);
            }
        }
    }

    // SessionAvailabilityListener

    @Override
    public void onCastSessionAvailable() {
        setCurrentPlayer(castPlayer);
    }

    @Override
    public void onCastSessionUnavailable() {
        setCurrentPlayer(exoPlayer);
    }

    private void updateCurrentItemIndex() {
        int state = currentPlayer.getPlaybackState();
        int index = state != Player.STATE_IDLE && state != Player.STATE_ENDED ? currentPlayer.getCurrentWindowIndex() : C.INDEX_UNSET;
        if (index != currentItemIndex) {
            int previousIndex = currentItemIndex;
            currentItemIndex = index;
            listener.onQueuePositionChanged(previousIndex, index);
        }
    }

    /**
     * The new player takes over the queue at the item and position the old one had reached, and
     * plays if the old one played; the old one is stopped and emptied.
     */
    private void setCurrentPlayer(Player player) {
        if (currentPlayer == player) {
            return;
        }
        Log.d(TAG, "setCurrentPlayer(" + (player == castPlayer ? "cast" : "local") + ")");
        localPlayerView.setVisibility(player == exoPlayer ? View.VISIBLE : View.GONE);
        castControlView.setVisibility(player == castPlayer ? View.VISIBLE : View.GONE);
        if (player == castPlayer) {
            castControlView.show();
        }

        long position = C.TIME_UNSET;
        boolean playWhenReady = false;
        Player previous = currentPlayer;
        if (previous != null) {
            if (previous.getPlaybackState() != Player.STATE_ENDED && previous.getCurrentWindowIndex() == currentItemIndex) {
                position = previous.getCurrentPosition();
                playWhenReady = previous.getPlayWhenReady();
            }
            previous.stop(true);
        }
        currentPlayer = player;
        lastTrackGroups = null;
        currentPlayer.setMediaItems(mediaQueue, currentItemIndex, position);
        if (currentItemIndex != C.INDEX_UNSET) {
            setCurrentItem(currentItemIndex, position, playWhenReady);
        }
    }

    private void setCurrentItem(int itemIndex, long positionMs, boolean playWhenReady) {
        if (currentPlayer.getPlaybackState() == Player.STATE_IDLE || currentPlayer.getPlaybackState() == Player.STATE_ENDED) {
            currentPlayer.prepare();
        }
        currentPlayer.seekTo(itemIndex, positionMs);
        currentPlayer.setPlayWhenReady(playWhenReady);
        updateCurrentItemIndex();
    }
}
