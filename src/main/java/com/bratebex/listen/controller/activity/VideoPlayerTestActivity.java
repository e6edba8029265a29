/*
 * Plays one HLS video full screen, with Google Cast support, and hides the system bars while it
 * plays. onCreate gets the shared Cast context and reads the title, URL and live flag from the
 * intent extras. It then wires up the player view and controls and halts the app's other playback.
 * From there, onResume builds a VideoPlayerManager and queues the single item, and onPause
 * releases it. Between those calls, taps on the player and play or stop callbacks switch between
 * immersive and normal system UI, tracked in showingSystemUi. Both the Back key and the Up button
 * set RESULT_OK and finish.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoPlayerManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.dynamite.DynamiteModule;

public class VideoPlayerTestActivity extends ListenActivity implements VideoPlayerManager.Listener {

    private static final String TAG = VideoPlayerTestActivity.class.getSimpleName();

    // -------------------------------------------------------------------------------------------
    // Class member variables
    // ----------------------
    private ListenMainApplication listenApp = null;                 // The ListenMainApplication instance

    private SimpleExoPlayer exoPlayer = null;
    private CastPlayer castPlayer = null;

    private PlayerView viePlayer;                                   // The player view
    private PlayerControlView vieVideoControls;                     // The player controls

    /**
     * Set true only when a VideoEventItem reports itself live; updateControls reads it to hide the
     * transport and time layouts.
     */
    private boolean videoLive = false;

    /**
     * Exists only between onResume and onPause, so each resume gets a fresh manager for the
     * current views and Cast context.
     */
    private VideoPlayerManager videoPlayerManager;
    /**
     * Left null when the Cast module fails to load, which makes onResume and onPause skip all
     * player work.
     */
    private CastContext castContext;

    private String videoTitle;
    /**
     * When no known extra key is present this stays null, and initPlayer then logs an error and
     * queues nothing.
     */
    private String videoUrl;
    /**
     * Starts true because the bars are visible at launch; the click listener reads it to decide
     * which way to toggle.
     */
    private boolean showingSystemUi = true;

    // -------------------------------------------------------------------------------------------
    // Activity lifecycle
    // ------------------

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialised after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            // getSharedInstance can throw a RuntimeException whose cause chain holds the real
            // module loading failure.
            castContext = CastContext.getSharedInstance(this);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            // Walks the whole cause chain, so a LoadingException nested two levels deep is still
            // found. In that case the error layout is shown and castContext stays null. Any other
            // cause is rethrown unchanged.
            while (cause != null) {
                if (cause instanceof DynamiteModule.LoadingException) {
                    setContentView(R.layout.cast_context_error);
                    return;
                }
                cause = cause.getCause();
            }
            // Unknown error. We simply rethrow the exception.
            throw e;
        }

        this.listenApp = ListenMainApplication.getInstance();

        // Only continue when the framework is fully initialised
        if ((this.listenApp == null) || (this.listenApp.frameworkInitialised == false)) {
            // Without an initialised framework the activity stops here, before setting the video
            // layout or reading the intent.
            return;
        }

        setContentView(R.layout.activity_video);

        // Process intent
        Bundle extras = getIntent().getExtras();

        // Event items carry their own live flag, while highlight items are always treated as
        // recorded video.
        if (extras.containsKey("videoEventItem")) {
            VideoEventItem videoEventItem = (VideoEventItem) extras.getSerializable("videoEventItem");
            videoTitle = videoEventItem.getTitle();
            videoUrl = videoEventItem.getVideoUrl();
            videoLive = videoEventItem.isLive();
        } else if (extras.containsKey("videoHighlightItem")) {
            EventsVideo eventsVideo = (EventsVideo) extras.getSerializable("videoHighlightItem");
            videoTitle = eventsVideo.getTitle();
            videoUrl = eventsVideo.getVideoUrl();
            videoLive = false;
        }

        Log.d(TAG, "videoLive: " + videoLive);

        this.viePlayer = this.findViewById(R.id.viePlayer);
        // Gives the player view focus so it receives input first.
        this.viePlayer.requestFocus();

        this.vieVideoControls = this.findViewById(R.id.vieVideoControls);
        // Must run after videoLive is set from the extras, because it reads that flag.
        updateControls(vieVideoControls);

        viePlayer.setOnClickListener(onPlayerClickListener);

        // Set up the Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        getSupportActionBar().setTitle("");

        // Analytics event labelled with the video title, which may be null if neither extra was
        // present.
        AnalyticsManager.getInstance().sendEvent("event", "play_video", videoTitle, 1L);

        // Stop streaming and on demand if necessary
        listenApp.stopStreaming();
        // Halts the application's streaming and on-demand playback so they don't play over the
        // video.
        listenApp.stopOnDemand();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        if (castContext == null) {
            // Nothing to do because castContext is unavailable.
            return;
        }
        // Releasing and nulling here, then rebuilding in onResume, keeps one manager per visible
        // period of the activity.
        videoPlayerManager.release();
        videoPlayerManager = null;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        if (castContext == null) {
            // Nothing to do because castContext is unavailable.
            return;
        }
        // Passes this activity as the manager's listener so onVideoPlay and onVideoStop arrive
        // here. The manager must exist before initPlayer queues the item.
        videoPlayerManager = new VideoPlayerManager(this, viePlayer, vieVideoControls, this, castContext);
        initPlayer();
    }

    /**
     * Called when the activity is destroyed. Releases the player.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // Each player is released only if it was set.
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        if (castPlayer != null) {
            castPlayer.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode whenever the window regains focus, since the bars can return
        // while another window has focus.
        if (hasFocus) hideSystemUI();
    }

    // -------------------------------------------------------------------------------------------
    // Overridden methods
    // ------------------

    /**
     * Creates the menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.video_menu, menu);
        // Binds the Cast route button to its menu item so the user can pick a cast device.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button returns RESULT_OK like Back. Every item returns true, including ones not
        // handled here.
        if (itemId == android.R.id.home) {
            // Set a custom result and then finish
            setResult(Activity.RESULT_OK);
            finish();
        }
        return true;   // Say we processed this item
    }

    private void hideSystemUI() {
        Log.d(TAG, "hideSystemUI()");
        // The hide flags remove the status and navigation bars, and IMMERSIVE keeps them hidden
        // until the user swipes. The LAYOUT flags keep content laid out as if the bars were
        // absent, so the video doesn't shift when they toggle.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        showingSystemUi = false;
    }

    private void showSystemUI() {
        Log.d(TAG, "showSystemUI()");
        // Keeps the same LAYOUT flags but drops the hide flags, so the bars reappear over the
        // content without a relayout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        showingSystemUi = true;
    }

    /**
     * Special event for Back button - set the result and finish
     * @param keyCode The key code of the key that the user pressed
     * @param event   A value supplied by the operating system with details of the key event
     * @return        A flag to say if we have processed this event. If we haven't then the OS can.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the activity the same way as the Up button, with RESULT_OK.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Set a custom result and then finish
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        } else {
            // We still want the system to process this event
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Toggles the system UI when the player is tapped
     */
    public View.OnClickListener onPlayerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.d(TAG, "onPlayerClickListener()");
            Log.d(TAG, "showingSystemUi: " + showingSystemUi);

            // Flips between the two states, so tapping twice returns to the starting bar
            // visibility.
            if (showingSystemUi) {
                hideSystemUI();
            } else {
                showSystemUI();
            }

        }
    };

    private void initPlayer() {

        Log.d(TAG, "initPlayer()");

        if (videoUrl != null) {
            Log.d(TAG, "videoUrl: " + videoUrl);

            // The MIME type is set to M3U8 explicitly so the player treats the URL as an HLS
            // stream whatever its extension. The title goes into the metadata, where Cast
            // receivers can show it.
            MediaItem mediaItem = new MediaItem.Builder().setUri(videoUrl)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(videoTitle).build())
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();

            videoPlayerManager.addItem(mediaItem);

            // Index 0 is the item just added, the only one this activity queues.
            videoPlayerManager.selectQueueItem(0);
        } else {
            Log.e(TAG, "videoUrl: null");
        }
    }

    /**
     * Player.Listener which receives ExoPlayer callbacks and state updates
     */
    private Player.Listener listener = new Player.Listener() {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.d(TAG, "onTimelineChanged()");
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            Log.d(TAG, "onMediaItemTransition()");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroup, TrackSelectionArray trackSelection) {
            Log.d(TAG, "onTracksChanged()");
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Log.d(TAG, "onIsLoadingChanged()");
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged()");
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.d(TAG, "onPlayWhenReadyChanged()");
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Log.d(TAG, "onPlaybackSuppressionReasonChanged()");
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged()");
            // Playing hides the bars and pausing or stopping shows them, matching onVideoPlay and
            // onVideoStop.
            if (isPlaying) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.d(TAG, "onRepeatModeChanged()");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.d(TAG, "onShuffleModeEnabledChanged()");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d(TAG, "onPlayerError()");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.d(TAG, "onPlaybackParametersChanged()");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(TAG, "onPlaybackParametersChanged()");
        }
    };

    /**
     * Called by VideoPlayerManager through its Listener interface when playback starts.
     */
    @Override
    public void onVideoPlay() {
        hideSystemUI();
    }

    @Override
    public void onVideoStop() {
        showSystemUI();
    }

    /**
     * Queue changes need no handling because only one item is ever queued.
     */
    @Override
    public void onQueuePositionChanged(int previousIndex, int newIndex) {

    }

    @Override
    public void onUnsupportedTrack(int trackType) {

    }

    public void updateControls(PlayerControlView controls) {
        // For live streams both layouts are removed with GONE, taking the time display and its
        // controls out of the layout.
        if (videoLive) {
            findViewById(R.id.lytExoControls).setVisibility(View.GONE);
            findViewById(R.id.lytExoTime).setVisibility(View.GONE);
        }
    }
}
