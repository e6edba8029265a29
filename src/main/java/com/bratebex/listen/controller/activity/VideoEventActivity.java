/*
 * Shows the detail screen for one video event, which arrives in the launching intent under
 * "videoEventItem". onCreate fills in the hero image, title, date and optional description, plus a
 * horizontal row of other events from VideoManager and a vertical list of highlight videos.
 * update() then works out whether the event is isPost, live or neither, and sets the premium and
 * sign-in buttons. It wires each button to login(), showPremiumDialog or VideoPlayerActivity. The
 * handler repeats update() every 10 seconds through progressTimer: startTimer in onResume begins
 * it and stopTimer in onPause ends it. Login and the player are started for a result, and a live
 * stream that ends with RESULT_OK may open VideoPromoActivity.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.VideoEventAdapter;
import com.bratebex.listen.controller.adapter.VideoHighlightAdapter;
import com.bratebex.listen.controller.adapter.VideoOdEventAdapter;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.view.AimButton;

import java.util.List;

public class VideoEventActivity extends ListenActivity {

    private final static String TAG = VideoEventActivity.class.getSimpleName();

    private Toolbar tlbMain;
    /**
     * Set once in onCreate from the intent extras; update(), showPromo, login() and the listeners
     * all dereference it, so they assume onCreate found it.
     */
    private VideoEventItem videoEventItem = null;
    private SpeedLinearLayoutManager videoEventsLayoutManager;
    private VideoEventAdapter videoEventAdapter;
    private VideoHighlightAdapter videoHighlightAdapter;
    private RecyclerView recItems;
    private RecyclerView recHighlightItems;
    /**
     * Login state captured at the end of onCreate; onResume compares against it to notice a login
     * that happened while another screen was in front.
     */
    private boolean loggedIn = false;

    /**
     * True only when onWatchNowListener started the player while the event was live; a highlight
     * launch sets it false, and onActivityResult reads it to decide whether to show the promo.
     */
    private boolean watchingLiveStream = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_event);

        // When the framework is not initialised, all setup is skipped: the layout stays unfilled
        // and no receiver is registered.
        if (app != null && app.frameworkInitialised) {

            tlbMain = findViewById(R.id.tlbMain);
            // Aggregator apps tint the toolbar with the app colour; otherwise the current
            // station's background colour is used.
            if (listenApp.isAggregator()) tlbMain.setBackgroundColor(listenApp.getAppColor());
            else tlbMain.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
            setSupportActionBar(tlbMain);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Bundle bundle = getIntent().getExtras();
            // getExtras returns null when the intent carries no extras, so every launcher must put
            // the item; the listeners in this class always do.
            videoEventItem = (VideoEventItem) bundle.getSerializable("videoEventItem");

            if (videoEventItem != null) {

                Log.d(TAG, "videoEventItem: " + videoEventItem.toString());

                ((TextView) findViewById(R.id.txtToolbar)).setText(videoEventItem.getTitle());

                // Glide loads the small hero image asynchronously and cross-fades it into imgEvent
                // once it arrives.
                GlideApp.with(app)
                        .load(videoEventItem.getImageHeroSmallUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(((ImageView) findViewById(R.id.imgEvent)));
                ((TextView) findViewById(R.id.txtEventTitle)).setText(videoEventItem.getTitle());
                ((TextView) findViewById(R.id.txtEventDate)).setText(videoEventItem.getLiveStartAtDate());

                String description = videoEventItem.getDescription();
                // A null or empty description hides both the "about" heading and the text view
                // instead of showing an empty section.
                if (description != null && !description.isEmpty()) {

                    ((TextView) findViewById(R.id.txtAbout)).setText(listenApp.getLanguageString("video_about"));
                    ((TextView) findViewById(R.id.txtDescription)).setText(videoEventItem.getDescription());

                } else {

                    findViewById(R.id.txtAbout).setVisibility(View.GONE);
                    findViewById(R.id.txtDescription).setVisibility(View.GONE);

                }

                /* Event items */
                recItems = findViewById(R.id.recItems);
                // Other events come from the VideoManager singleton; a null or empty list hides
                // the "more videos" heading and the row.
                List<VideoEventItem> eventItems = VideoManager.getInstance().getMoreEvents(videoEventItem);
                if (eventItems != null && eventItems.size() > 0) {

                    ((TextView) findViewById(R.id.txtMore)).setText(listenApp.getLanguageString("video_more_videos"));

                    videoEventsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
                    videoEventsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

                    // Fixed size lets RecyclerView skip relayout when adapter contents change, and
                    // nested scrolling is off so the row does not take scroll gestures from the
                    // outer page.
                    recItems.setHasFixedSize(true);
                    recItems.setNestedScrollingEnabled(false);
                    recItems.setLayoutManager(videoEventsLayoutManager);

                    // Each tapped item reaches onVideoEventButtonListener, which reads the
                    // VideoEventItem from the tapped view's tag.
                    videoEventAdapter = new VideoOdEventAdapter(eventItems);
                    videoEventAdapter.setEventButtonListener(onVideoEventButtonListener);

                    recItems.setAdapter(videoEventAdapter);

                } else {

                    findViewById(R.id.txtMore).setVisibility(View.GONE);
                    recItems.setVisibility(View.GONE);

                }

                /* Highlights */
                List<EventsVideo> videoHighlightItems = videoEventItem.getHighlights();
                TextView txtHighlights = findViewById(R.id.txtHighlights);
                recHighlightItems = findViewById(R.id.recHighlightItems);
                // Both views are shown or hidden explicitly in each branch, so the result does not
                // depend on their visibility in the layout file.
                if (videoHighlightItems != null && videoHighlightItems.size() > 0) {

                    txtHighlights.setVisibility(View.VISIBLE);
                    txtHighlights.setText(listenApp.getLanguageString("video_highlights"));

                    recHighlightItems.setVisibility(View.VISIBLE);

                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ListenMainApplication.getInstance());
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                    recHighlightItems.setHasFixedSize(true);
                    recHighlightItems.setNestedScrollingEnabled(false);
                    recHighlightItems.setLayoutManager(linearLayoutManager);

                    videoHighlightAdapter = new VideoHighlightAdapter(videoHighlightItems);
                    // Highlight taps go to onVideoHighlightButtonListener, which casts each view
                    // tag to EventsVideo.
                    videoHighlightAdapter.setVideoButtonListener(onVideoHighlightButtonListener);

                    recHighlightItems.setAdapter(videoHighlightAdapter);

                } else {

                    txtHighlights.setVisibility(View.GONE);
                    recHighlightItems.setVisibility(View.GONE);

                }

                // First draw of the button state; update() also posts the first 10-second refresh
                // when the handler exists.
                update();

            }

            loggedIn = listenApp.isUserLoggedIn();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // Not exported, so broadcasts from other apps cannot reach the receiver; it is
            // unregistered in onDestroy.
            ContextCompat.registerReceiver(this, clearActivityStackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        }

    }

    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // Removing the pending refresh keeps update() from touching this screen's views while it
        // is in the background.
        stopTimer();
    }

    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // startTimer also calls update() at once, so returning from login or the player redraws
        // buttons for the new login or premium state.
        startTimer();

        // Only a change from logged out to logged in is recorded; the buttons themselves were
        // already redrawn by startTimer's update().
        if (!loggedIn) if (listenApp.isUserLoggedIn()) {
            loggedIn = true;
            Log.d(TAG, "Should we start the video now?");
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        try {
            // The receiver is registered only when the framework was initialised; unregistering
            // one that never was throws, and the catch just logs it.
            unregisterReceiver(clearActivityStackReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // 1234 is the request code login() passes; both outcomes are only logged, because
            // onResume, which runs after this, redraws the buttons.
            case 1234:
                Log.d(TAG, "LOGIN_ACTIVITY_ID");
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");
                } else {
                    Log.e(TAG, "RESULT_CANCEL");
                }
                break;

            // Both player launches use 1242. The promo follows only a RESULT_OK return after a
            // live-stream launch; highlight launches cleared watchingLiveStream.
            case 1242:
                Log.d(TAG, "VIDEO_ACTIVITY_ID");
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");
                    Log.d(TAG, "watchingLiveStream: " + watchingLiveStream);
                    if (watchingLiveStream)
                        showPromo();
                } else {
                    Log.e(TAG, "RESULT_CANCEL");
                }
                break;

        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /* LISTENERS */

    private void login() {
        Log.d(TAG, "login()");
        // Records that the login screen was shown for this event title, with a value of 1.
        AnalyticsManager.getInstance().sendEvent("event", "view_event_login_screen", videoEventItem.title, 1L);
        Intent intent = new Intent(thisActivity, LoginActivity.class);
        intent.putExtra("fromSettings", true);
        intent.putExtra("showEventFlow", true);
        // Started for a result so onActivityResult sees request code 1234 when login finishes.
        startActivityForResult(intent, 1234);
    }

    private void showPromo() {
        // Events with isLivePopupEnabled false skip the promo entirely.
        if (videoEventItem.isLivePopupEnabled) {
            Intent intent = new Intent(thisActivity, VideoPromoActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivity(intent);
        }
    }

    private View.OnClickListener onSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "onSignInListener()");

            login();

        }
    };

    public void onShareButtonListener(View view) {

        Log.d(TAG, "onShareButtonListener()");

        // The template's placeholders are replaced in turn. For example, "Watch #EVENT_TITLE# on
        // #BRAND_NAME#" with title "Final" and brand "Brand" becomes "Watch Final on Brand".
        final String eventShare = listenApp.getLanguageString("video_event_share");
        int appIdNo = listenApp.getAppIdNo();
        int stationIdNo = listenApp.getStationIdNo();
        // replace() would throw on a null link, but update() hides the share button whenever this
        // URL is null.
        final String shuttleLink = videoEventItem.getShuttleLinkUrl(appIdNo, stationIdNo);
        String videoEventShare = eventShare.replace("#EVENT_TITLE#", videoEventItem.getTitle())
                .replace("#BRAND_NAME#", listenApp.getBrandName())
                .replace("#SHUTTLE_LINK#", shuttleLink);
        Log.d(TAG, "videoEventShare: " + videoEventShare);

        listenApp.share(VideoEventActivity.this, videoEventItem.getTitle(), videoEventShare, shuttleLink);

    }

    public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "onVideoEventButtonListener()");

            // The adapter puts the tapped event in the view's tag; this local shadows the field so
            // the new screen gets the tapped event, not the current one.
            VideoEventItem videoEventItem = (VideoEventItem) view.getTag();

            // Opens a new instance of this activity on top of the current one for the chosen
            // event.
            Intent intent = new Intent(thisActivity, VideoEventActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivity(intent);

        }
    };

    private View.OnClickListener onWatchNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "onWatchNowListener()");
            // Records whether the event is live at tap time, so a later RESULT_OK can trigger the
            // promo.
            watchingLiveStream = videoEventItem.isLive();

            Intent intent = new Intent(thisActivity, VideoPlayerActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivityForResult(intent, 1242);

        }
    };

    private View.OnClickListener onPremiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "onPremiumListener()");

            showPremiumDialog(0);

        }
    };

    public View.OnClickListener onVideoHighlightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "onVideoHighlightButtonListener()");

            EventsVideo eventsVideo = (EventsVideo) view.getTag();

            // do they need to be premium for the video?
            boolean needToBePremium = videoEventItem.isPremiumOnly && !listenApp.isUserPremium();

            if (needToBePremium) {
                showPremiumDialog(0);
            } else if (!listenApp.isUserLoggedIn() && eventsVideo.isLoginRequired()) {
                // they need to login for the video
                login();
            } else {
                // Highlights are never live streams, so clearing the flag prevents a promo when
                // the player returns.
                watchingLiveStream = false;
                Intent intent = new Intent(thisActivity, VideoPlayerActivity.class);
                intent.putExtra("videoHighlightItem", eventsVideo);
                startActivityForResult(intent, 1242);
            }

        }
    };

    /* TIMER */

    public void startTimer() {
        Log.d(TAG,"startTimer()");
        // update() posts the next tick itself, so progressTimer keeps firing every 10 seconds
        // after this first post until stopTimer.
        handler.postDelayed(progressTimer, 10000L);
        update();
    }

    public void stopTimer() {
        Log.d(TAG,"stopTimer()");
        // removeCallbacks drops every pending post of progressTimer, which ends the
        // self-rescheduling chain.
        handler.removeCallbacks(progressTimer);
    }

    private Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Re-derives the whole header and button state from videoEventItem and the app's login and
     * premium state, so repeated calls give the same views for the same inputs.
     */
    private void update() {

        TextView txtEventDate = findViewById(R.id.txtEventDate);
        LinearLayout lytEventStreamStatus = findViewById(R.id.lytEventStreamStatus);
        TextView txtEventStreamStatus = findViewById(R.id.txtEventStreamStatus);

        ImageView imgButtonPlay = findViewById(R.id.imgButtonPlay);

        ImageView imgPlayEvent = findViewById(R.id.imgPlayEvent);

        LinearLayout lytLive = findViewById(R.id.lytLive);

        CardView carButton = findViewById(R.id.carButton);
        TextView txtButton = findViewById(R.id.txtButton);
        FrameLayout lytButton = findViewById(R.id.lytButton);

        AimButton btnShare = findViewById(R.id.btnShare);

        CardView carPremiumButton = findViewById(R.id.carPremiumButton);
        TextView txtPremiumButton = findViewById(R.id.txtPremiumButton);
        FrameLayout lytPremiumButton = findViewById(R.id.lytPremiumButton);

        FrameLayout lytHeading = findViewById(R.id.lytHeading);

        // VideoManager fills the heading layout and the stream-status row for this event.
        VideoManager.getInstance().updateHeading(lytHeading, videoEventItem);

        VideoManager.getInstance().updateLiveStreamStatus(lytEventStreamStatus, txtEventStreamStatus, videoEventItem);

        // The share button shows only when a shuttle link exists, which onShareButtonListener
        // relies on.
        btnShare.setVisibility(videoEventItem.getShuttleLinkUrl(listenApp.getAppIdNo(), listenApp.getStationIdNo()) != null ? View.VISIBLE : View.GONE);

        // The main button's tag holds the event.
        lytButton.setTag(videoEventItem);

        carButton.setCardBackgroundColor(videoEventItem.getHighlightColor());
        carPremiumButton.setCardBackgroundColor(getResources().getColor(R.color.premium_gold));

        // Three states: isPost hides the date, live badge and play overlay; live shows the badge
        // and overlay but not the date; otherwise only the date shows.
        if (videoEventItem.isPost()) {

            txtEventDate.setVisibility(View.GONE);
            lytLive.setVisibility(View.GONE);
            imgPlayEvent.setVisibility(View.GONE);

        } else if (videoEventItem.isLive()) {

            lytLive.setVisibility(View.VISIBLE);

            txtEventDate.setVisibility(View.GONE);

            imgPlayEvent.setVisibility(View.VISIBLE);

        } else {

            lytLive.setVisibility(View.GONE);

            txtEventDate.setVisibility(View.VISIBLE);

            imgPlayEvent.setVisibility(View.GONE);

        }

        findViewById(R.id.imgPremium).setVisibility(videoEventItem.isPremiumOnly ? View.VISIBLE : View.GONE);

        // The premium gate needs a premium-only event, a premium-enabled app and a non-premium
        // user; the normal button is replaced by the gold card, and the play overlay opens the
        // premium dialog.
        if (videoEventItem.isPremiumOnly && listenApp.isAppPremium() && !listenApp.isUserPremium()) {

            carButton.setVisibility(View.GONE);
            imgButtonPlay.setVisibility(View.GONE);
            findViewById(R.id.txtPremiumInfo).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtPremiumInfo)).setText(listenApp.getLanguageString("premium_video_event_info"));
            carPremiumButton.setVisibility(View.VISIBLE);
            lytPremiumButton.setOnClickListener(onPremiumListener);
            imgPlayEvent.setOnClickListener(onPremiumListener);

            PremiumInfoItem premiumInfoItem = listenApp.premiumInfoFeed.getPremiumInfoItem();
            // The premium button offers a trial when one is available, otherwise activation.
            if (listenApp.isTrialAvailable()) {
                txtPremiumButton.setText(premiumInfoItem.premiumButtonTrial);
            } else {
                txtPremiumButton.setText(premiumInfoItem.premiumButtonActivate);
            }

        } else {

            findViewById(R.id.txtPremiumInfo).setVisibility(View.GONE);
            carPremiumButton.setVisibility(View.GONE);

            if (videoEventItem.isPost()) {

                carButton.setVisibility(View.GONE);
                imgButtonPlay.setVisibility(View.GONE);

                // do they need to login for the video?
                boolean needToLogin = videoEventItem.isLoginRequired && !listenApp.isUserLoggedIn();

                if (needToLogin) {

                    txtButton.setText(listenApp.getLanguageString("video_sign_in_before"));

                    lytButton.setOnClickListener(onSignInListener);

                } else {

                    txtButton.setText(listenApp.getLanguageString("video_watch_on_demand"));

                    lytButton.setOnClickListener(onWatchNowListener);

                }

            } else if (videoEventItem.isLive()) {

                // For a live event, the button and the play overlay share one listener, so both
                // lead to sign-in or both to the player.
                carButton.setVisibility(View.VISIBLE);
                imgButtonPlay.setVisibility(View.VISIBLE);

                // do they need to login for the video?
                boolean needToLogin = videoEventItem.isLoginRequired && !listenApp.isUserLoggedIn();

                if (needToLogin) {

                    txtButton.setText(listenApp.getLanguageString("video_sign_in_during"));

                    lytButton.setOnClickListener(onSignInListener);

                    imgPlayEvent.setOnClickListener(onSignInListener);

                } else {

                    txtButton.setText(listenApp.getLanguageString("video_watch_live"));

                    lytButton.setOnClickListener(onWatchNowListener);

                    imgPlayEvent.setOnClickListener(onWatchNowListener);

                }

            } else {

                // For an event that is neither isPost nor live, nothing can be played: logged-in
                // users see no button, and others get a sign-in prompt.
                imgButtonPlay.setVisibility(View.GONE);

                if (listenApp.isUserLoggedIn()) {

                    carButton.setVisibility(View.GONE);

                } else {

                    carButton.setVisibility(View.VISIBLE);
                    txtButton.setText(listenApp.getLanguageString("video_sign_in_before"));
                    lytButton.setOnClickListener(onSignInListener);

                }

            }
        }

        // Schedules the next refresh in 10 seconds; together with progressTimer this makes the
        // view redraw periodically.
        if (handler != null) handler.postDelayed(progressTimer, 10000L);

    }
}
