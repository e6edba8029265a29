/*
 * Plays one HLS video, either locally through ExoPlayer or on a Cast receiver through CastPlayer.
 * onCreate reads the video from one of two Serializable intent extras, then sets up the background
 * image, the controls, the action bar and stops the app's audio. The local player is built in
 * onResume and released in onPause, and setCurrentPlaybackState captures its position in between.
 * Cast session callbacks move the controls between the two players and carry the position and play
 * state through the shared fields playbackPositionMs and playWhenReady. One Player.Listener serves
 * both players: it toggles the immersive system UI on play and pause, and it finishes the activity
 * when playback ends.
 */
package com.bratebex.listen.controller.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.MediaItemConverter;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.dynamite.DynamiteModule;
import com.renvolia.framework.chromecast.AimChromecast;

import org.json.JSONObject;

public class VideoPlayerActivity extends ListenActivity {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    private ListenMainApplication listenApp = null;

    private PlayerView viePlayer;
    private PlayerControlView vieVideoControls;

    /**
     * Non-null only between initPlayer and releasePlayer; a fresh instance is built on each
     * onResume while not casting and dropped on each onPause.
     */
    private SimpleExoPlayer exoPlayer = null;
    private CastContext castContext;
    /**
     * Created lazily by the first initPlayer that has a URL, kept across pauses and released only
     * in onDestroy.
     */
    private CastPlayer castPlayer = null;

    /**
     * When true, updatePlayerControls hides the transport and time layouts of the controls.
     */
    private boolean videoLive = false;
    private String videoTitle;
    private String videoUrl;
    private String videoImageUrl;

    /**
     * Mirrors whether the action bar and system bars are shown; hideSystemUI and showSystemUI
     * return early on it, so repeated calls do not flip the flags back.
     */
    private boolean isShowingSystemUi = true;
    /**
     * Set by onCastSessionAvailable and cleared by onCastSessionUnavailable; while true, onResume
     * builds no local player and the system UI stays shown.
     */
    private boolean isCasting = false;
    /**
     * Attached as the tag of every MediaItem built for casting; onCreate puts "mediaType": "video"
     * into it.
     */
    private JSONObject chromecastCustomData = new JSONObject();

    /**
     * Position in milliseconds that is handed between the players and saved across recreation; it
     * is reset to 0 when playback had ended, and by the STATE_READY handler once a cast seek has
     * used it.
     */
    private long playbackPositionMs = 0L;
    /**
     * Applied only to the cast player when a session starts; local playback always starts playing.
     */
    private boolean playWhenReady = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        /* Cast */
        try {
            // getSharedInstance can fail with a RuntimeException; the loop walks the cause chain,
            // and if any cause is a DynamiteModule.LoadingException it shows an error layout and
            // stops creation. Every other failure is rethrown.
            castContext = CastContext.getSharedInstance(this);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            while (cause != null) {
                if (cause instanceof DynamiteModule.LoadingException) {
                    setContentView(R.layout.cast_context_error);
                    return;
                }
                cause = cause.getCause();
            }
            throw e;
        }

        /* Listen app */
        listenApp = ListenMainApplication.getInstance();
        // Without an initialised application framework, creation stops here with no layout set and
        // no video fields read.
        if (listenApp == null || !listenApp.frameworkInitialised) {
            return;
        }

        setContentView(R.layout.activity_video);

        // the position kept when the screen was recreated, as on a rotation
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            playbackPositionMs = savedInstanceState.getLong("playbackPositionMs");
        }

        /* Chromecast */
        try {
            // JSONObject.put declares a checked JSONException; it is ignored here, which would
            // leave the custom data empty.
            chromecastCustomData.put("mediaType", "video");
        } catch (Exception ex) { }

        /* Intent */
        final Bundle bundle = getIntent().getExtras();
        // Only these two keys are recognised, and videoEventItem wins if both are present; with
        // neither, videoUrl stays null and initPlayer logs an error without building a player.
        // Highlight videos are always treated as not live.
        if (bundle.containsKey("videoEventItem")) {
            final VideoEventItem videoEventItem = (VideoEventItem) bundle.getSerializable("videoEventItem");
            videoTitle = videoEventItem.getTitle();
            videoUrl = videoEventItem.getVideoUrl();
            videoLive = videoEventItem.isLive();
            videoImageUrl = videoEventItem.getImageHeroLargeUrl();
        } else if (bundle.containsKey("videoHighlightItem")) {
            final EventsVideo videoHighlightItem = (EventsVideo) bundle.getSerializable("videoHighlightItem");
            videoTitle = videoHighlightItem.getTitle();
            videoUrl = videoHighlightItem.getVideoUrl();
            videoLive = false;
            videoImageUrl = videoHighlightItem.getThumbnailUrl();
        }
        Log.d(TAG, "videoLive: " + videoLive);
        Log.d(TAG, "videoUrl: " + videoUrl);

        /* Background */
        final ImageView imgBackground = findViewById(R.id.imgBackground);
        // Cross-fades the hero or thumbnail image into the view behind the player.
        GlideApp.with(thisActivity)
                .load(videoImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgBackground);

        viePlayer = findViewById(R.id.viePlayer);
        viePlayer.requestFocus();

        vieVideoControls = findViewById(R.id.vieVideoControls);
        vieVideoControls.addVisibilityListener(visibilityListener);
        // exoPlayer is still null here because onResume has not run yet, so the controls start
        // with no player attached.
        vieVideoControls.setPlayer(exoPlayer);
        updatePlayerControls(vieVideoControls);

        // A tap on the video surface toggles the action bar and system bars.
        viePlayer.setOnClickListener(onPlayerClickListener);

        /* Action bar */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor("#000000")));
        getSupportActionBar().setTitle("");

        // Sent once per activity creation, so a recreation after rotation reports the video again.
        AnalyticsManager.getInstance().sendEvent("event", "play_video", videoTitle, 1L);

        /* Stop currently playing audio */
        listenApp.stopStreaming();
        // The app's live stream and on-demand audio are stopped, and any session of the other
        // Chromecast framework is disconnected, before the video starts.
        listenApp.stopOnDemand();
        if (AimChromecast.getInstance().isConnected())
            AimChromecast.getInstance().disconnect();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // The local player is dropped on every pause, its position kept first; onResume builds a
        // new one at that position unless casting.
        if (exoPlayer != null) {
            // setCurrentPlaybackState reads exoPlayer first, so it has to run before releasePlayer
            // clears that field.
            setCurrentPlaybackState();
        }
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the position captured on the last pause or cast session change; onCreate restores
        // it.
        outState.putLong("playbackPositionMs", playbackPositionMs);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // While casting, the receiver keeps playing and the captured position stays for a later
        // onCastSessionUnavailable.
        if (!isCasting)
            initPlayer();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // The cast player outlives pauses and is released only here.
        releasePlayer();
        releaseCastPlayer();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Re-enters immersive mode whenever focus returns, for example after a dialog, subject
            // to the guards in hideSystemUI.
            this.hideSystemUI();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_menu, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation behaves like back, with RESULT_OK; every item, the media route item
        // included, reports that it was handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    /**
     *  Player click listener
     */
    public View.OnClickListener onPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onPlayerClickListener()");
            Log.d(TAG, "showingSystemUi: " + isShowingSystemUi);
            // While casting, a tap can only show the UI; hideSystemUI would return early anyway.
            if (!isShowingSystemUi || isCasting) {
                showSystemUI();
            } else {
                hideSystemUI();
            }
        }
    };

    @SuppressLint("InlinedApi")
    public void hideSystemUI() {
        Log.d(TAG, "hideSystemUI()");
        Log.d(TAG, "isShowingSystemUi: " + isShowingSystemUi);
        Log.d(TAG, "isCasting: " + isCasting);
        if (!isShowingSystemUi || isCasting) {
            return;
        }

        // Get the current visibility
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        // Only chooses the log message; the flags below are toggled either way.
        if ((visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == visibility) {
            Log.d(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Build the new visibility
        int newVisibility = visibility;
        // XOR toggles each flag. When the three flags are clear, as after showSystemUI writes a
        // value without them, all three become set; a flag that was already set would be cleared
        // instead.
        newVisibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newVisibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newVisibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Set the new visibility
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);

        // Hide the app bar
        getSupportActionBar().hide();

        isShowingSystemUi = false;
    }

    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        Log.d(TAG, "showSystemUI()");
        Log.d(TAG, "isShowingSystemUi: " + isShowingSystemUi);
        if (isShowingSystemUi) {
            return;
        }

        // Build the new visibility to show the system UI
        int newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        newVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        // Set the new visibility
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);

        // Show the app bar
        getSupportActionBar().show();

        isShowingSystemUi = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also returns RESULT_OK and finishes, bypassing the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Internal ExoPlayer
     */
    private void initPlayer() {
        Log.d(TAG, "initPlayer()");

        // Drops any previous local player first, so two ExoPlayer instances never exist at once.
        releasePlayer();

        if (videoUrl != null) {
            final DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            exoPlayer = new SimpleExoPlayer.Builder(this)
                    .setTrackSelector(trackSelector)
                    .build();
            viePlayer.setPlayer(exoPlayer);
            // The cast player gets the same listener as the local player, so its state changes
            // reach the same handlers.
            if (castPlayer == null) {
                castPlayer = new CastPlayer(castContext);
                castPlayer.addListener(listener);
                castPlayer.setSessionAvailabilityListener(castSessionAvailabilityListener);
            }

            // Requests send the platform's http.agent system property as the user agent.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(System.getProperty("http.agent"));
            DefaultHlsDataSourceFactory defaultHlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);
            Uri streamingVideoUrl = Uri.parse(videoUrl);
            // The URL is always treated as an HLS playlist, whatever its extension.
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(defaultHlsDataSourceFactory).createMediaSource(streamingVideoUrl);

            exoPlayer.addListener(listener);
            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();

            // Local playback always starts playing; the captured playWhenReady is applied only to
            // the cast player. The seek uses the position last captured by
            // setCurrentPlaybackState, on a pause or a cast session change.
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.seekTo(playbackPositionMs);

        } else {
            Log.e(TAG, "videoUrl: null");
        }
    }

    private void setCurrentPlaybackState() {
        Log.d(TAG, "setCurrentPlaybackState()");
        // These defaults remain when no player exists or playback had ended, so a finished video
        // resumes from 0 and plays.
        playbackPositionMs = 0L;
        playWhenReady = true;
        // The local player is preferred; the cast player is read only when no local player exists,
        // as during a cast session after releasePlayer.
        if (exoPlayer != null) {
            if (exoPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = exoPlayer.getCurrentPosition();
                playWhenReady = exoPlayer.getPlayWhenReady();
            }
        } else if (castPlayer  != null) {
            if (castPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = castPlayer.getCurrentPosition();
                playWhenReady = castPlayer.getPlayWhenReady();
            }
        }
        Log.d(TAG, "playbackPositionMs: " + playbackPositionMs);
        Log.d(TAG, "playWhenReady: " + playWhenReady);
    }

    /** MediaItemConverter to build the CastPlayer MediaItem **/
    public class CustomConverter implements MediaItemConverter {

        @Override
        public MediaQueueItem toMediaQueueItem(MediaItem mediaItem) {
            return (MediaQueueItem) mediaItem.playbackProperties.tag;
        }

        @NonNull
        @Override
        public MediaItem toMediaItem(MediaQueueItem mediaQueueItem) {
            // Rebuilds a MediaItem from the receiver's content URL, tagged with the shared custom
            // data.
            return
                    new MediaItem.Builder()
                        .setUri(mediaQueueItem.getMedia().getContentUrl())
                        .setTag(chromecastCustomData)
                            .build();
        }
    }

    /** Build the CastPlayer MediaItem **/
    private MediaItem buildMediaItem() {
        Log.d(TAG, "buildMediaItem()");

        // Only the title is sent as metadata to the receiver.
        MediaMetadata mediaMetadata = new MediaMetadata.Builder().setTitle(videoTitle).build();
        return
            new MediaItem.Builder().setUri(videoUrl)
                    .setMimeType("application/vnd.apple.mpegurl")
                    .setTag(chromecastCustomData)
                    .setMediaMetadata(mediaMetadata)
                    .build();
    }

    private void releasePlayer() {
        Log.d(TAG, "releasePlayer()");
        if (exoPlayer != null) {
            // After stop, clear and release, the field is nulled so every later null check treats
            // the player as gone.
            exoPlayer.stop(true);
            exoPlayer.clearMediaItems();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void releaseCastPlayer() {
        Log.d(TAG, "releaseCastPlayer()");
        if (castPlayer != null) {
            castPlayer.stop(true);
            castPlayer.clearMediaItems();
            castPlayer.release();
            castPlayer = null;
        }
    }

    /** Cast player */
    SessionAvailabilityListener castSessionAvailabilityListener = new SessionAvailabilityListener() {

        @Override
        public void onCastSessionAvailable() {
            Log.d(TAG, "onCastSessionAvailable()");
            // exoPlayer is still alive here, so the local position and play state are captured
            // before it is released.
            setCurrentPlaybackState();
            releasePlayer();

            castPlayer.setMediaItem(buildMediaItem());
            // Loading paused, seeking and then applying the captured play state starts the
            // receiver at the local position, e.g. 90000 ms, instead of at 0.
            castPlayer.setPlayWhenReady(false);
            castPlayer.seekTo(playbackPositionMs);
            castPlayer.setPlayWhenReady(playWhenReady);

            vieVideoControls.setPlayer(castPlayer);
            vieVideoControls.setVisibility(View.VISIBLE);
            // A timeout of -1 keeps the controls permanently visible while casting, because the
            // local player view is hidden.
            vieVideoControls.setShowTimeoutMs(-1);
            viePlayer.setVisibility(View.GONE);

            showSystemUI();
            isCasting = true;
        }

        @Override
        public void onCastSessionUnavailable() {
            Log.d(TAG, "onCastSessionUnavailable()");
            // The local player was released when the session started, so the position is read from
            // castPlayer.
            setCurrentPlaybackState();
            viePlayer.setVisibility(View.VISIBLE);
            vieVideoControls.setPlayer(exoPlayer);
            // Restores a 2-second auto-hide for local playback.
            vieVideoControls.setShowTimeoutMs(2000);

            isCasting = false;
            // Builds a new local player that seeks to the position just captured from the
            // receiver.
            initPlayer();
        }
    };

    /**
     *  Player visibility listener. Called when the playback controls of a PlayerControlView are hidden or shown
     */
    PlayerControlView.VisibilityListener visibilityListener = new PlayerControlView.VisibilityListener() {

        @Override
        public void onVisibilityChange(int visibility) {
            Log.d(TAG, "onVisibilityChange()");
            Log.d(TAG, "visibility: " + visibility);
        }
    };

    /**
     *  ExoPlayer listener
     */
    private Player.Listener listener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged()");
            if (playbackState == Player.STATE_IDLE) {
                Log.d(TAG, "STATE_IDLE");
            } else if (playbackState == Player.STATE_BUFFERING) {
                Log.d(TAG, "STATE_BUFFERING");
            } else if (playbackState == Player.STATE_READY) {
                Log.d(TAG, "STATE_READY");
                // A one-shot seek for the cast player. With 90000 captured, the first READY while
                // casting seeks the receiver to 90000, and resetting the field to 0 stops later
                // READY events from seeking back.
                if (isCasting && castPlayer != null && playbackPositionMs != 0L) {
                    /* Set player position for casting later */
                    castPlayer.seekTo(playbackPositionMs);
                    playbackPositionMs = 0L;
                }
            } else if (playbackState == Player.STATE_ENDED) {
                Log.d(TAG, "STATE_ENDED");
                /* Playback ended - finish this activity */
                finish();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged()");
            // The UI is shown when playback pauses or while casting, and hidden only while the
            // local player is playing.
            if (!isPlaying || isCasting) {
                showSystemUI();
            } else {
                hideSystemUI();
            }
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException error) {
        }


        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(@Player.PlaybackSuppressionReason int playbackSuppressionReason) {
        }

    };

    /**
     *  Update view when live stream
     */
    public void updatePlayerControls(PlayerControlView playerControlView) {
        // A live stream has no fixed timeline, so its transport and time rows are hidden; nothing
        // here shows them again.
        if (videoLive) {
            playerControlView.findViewById(R.id.lytExoControls).setVisibility(View.GONE);
            playerControlView.findViewById(R.id.lytExoTime).setVisibility(View.GONE);
        }
    }
}
