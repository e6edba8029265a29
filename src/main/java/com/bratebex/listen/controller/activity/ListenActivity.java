/*
 * Runs the play bar and station actions that the app's screens share, on top of the framework's
 * cast-aware activity. The play bar is found in setContentView, coloured by tint() and filled by
 * updateNowPlaying(). Those two run again on resume, on each non-progress audio event and on each
 * change of the current-station or stations feed. The app listens for those events and feed
 * changes only between onResume and onPause. changeStation() applies login, preview and region
 * rules before it makes a station current or plays it. The class also has helpers for screen
 * transitions, a hidden logged-in web view and permission checks.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.GlideApp;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Base of the app's screens: the play bar (lytControls) with what is playing, station colours,
 * station changes with their login and region rules, and the screens most of them open.
 */
public class ListenActivity extends AimChromecastActivity implements AudioEventListener {

    /**
     * The framework's app object (app) cast to this app's type; set in onCreate, so it is null
     * before then.
     */
    protected ListenMainApplication listenApp;
    protected ActionBar actionBar;
    /**
     * Looked up again on each setContentView, so it is null for any layout without
     * R.id.lytControls, and tint() and updateNowPlaying() then leave it alone.
     */
    protected View lytControls;
    protected WebView hiddenWebView;

    /**
     * Finishes the screen when the app asks to clear the activity stack.
     */
    protected BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenApp = (ListenMainApplication) app;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        lytControls = findViewById(R.id.lytControls);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read here rather than in onCreate so that it comes after the subclass's setContentView
        // has set up its toolbar.
        actionBar = getSupportActionBar();
        onActionBarInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added only once the framework is up, because the feeds and the player they
        // read are not ready before that.
        if (listenApp != null && listenApp.frameworkInitialised) {
            listenApp.addAudioEventListener(this);
            listenApp.currentStationFeed.addObserver(this);
            listenApp.appStationsFeed.addObserver(this);
            // Both run on each return to the screen, because the station or track may have changed
            // while another screen was in front.
            tint();
            updateNowPlaying();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike onResume, this does not check frameworkInitialised;
        // java.util.Observable.deleteObserver does nothing for an observer that was never added.
        if (listenApp != null) {
            listenApp.removeAudioEventListener(this);
            listenApp.currentStationFeed.deleteObserver(this);
            listenApp.appStationsFeed.deleteObserver(this);
        }
    }

    public void onActionBarInit() {
        if (actionBar != null) {
            // Screens show no text title by default; a subclass that wants one overrides this
            // method.
            actionBar.setTitle("");
        }
    }

    /**
     * Colours the player controls with the current station's colour.
     */
    protected void tint() {
        if (lytControls != null && listenApp != null) {
            lytControls.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
        }
    }

    /**
     * Shows in the play bar what plays: the episode and its show, or the station and its track.
     */
    public void updateNowPlaying() {
        // The views are looked up on the calling thread, which may be a player or feed thread;
        // only the text and image changes are posted to the UI thread.
        final TextView txtTitle = findViewById(R.id.txtPlayBarTitle);
        final TextView txtInfo = findViewById(R.id.txtPlayBarInfo);
        final ImageView imgLogo = findViewById(R.id.imgPlayBar);
        if (txtTitle == null || listenApp == null) {
            return;
        }
        String title = null, info = null, imageUrl = null;
        // A loaded episode takes priority over the station. The index must be in range: with 3
        // items and playlistIdx 3 the check fails and the station is shown instead.
        if (listenApp.playlist.size() > 0 && listenApp.playlistIdx >= 0 && listenApp.playlistIdx < listenApp.playlist.size()) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
            title = audible.title;
            info = audible.show;
            imageUrl = audible.imageUrl;
        } else if (listenApp.currentStation != null) {
            title = listenApp.currentStation.getRootAttribute("name");
            NowPlayingItem nowPlaying = listenApp.getNowPlayingItem();
            // A known track gives its info, joined with the localised "by"; without one the
            // station's description is shown.
            info = nowPlaying != null ? nowPlaying.getTrackInfo(listenApp.getLanguageString("by")) : listenApp.currentStation.getDescription();
            imageUrl = listenApp.currentStation.getLogoUrl();
        }
        // Final copies, so that the Runnable can capture the values.
        final String playBarTitle = title, playBarInfo = info, playBarImageUrl = imageUrl;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The post can run after the screen has started closing, and Glide must not load
                // into a destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                txtTitle.setText(playBarTitle);
                if (txtInfo != null) {
                    txtInfo.setText(playBarInfo);
                }
                if (imgLogo != null && playBarImageUrl != null) {
                    GlideApp.with(ListenActivity.this).load(playBarImageUrl).into(imgLogo);
                }
                if (lytControls != null) {
                    // If there is neither an episode nor a station, the title stays null and the
                    // whole bar is hidden.
                    lytControls.setVisibility(playBarTitle != null ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void audioEventReceived(AudioEvent event) {
        // Progress events skip the refresh, so the bar is not rebuilt on every playback tick;
        // every other state change redraws it.
        if (event.state != StreamingApplication.PlayerState.PROGRESS) {
            updateNowPlaying();
            // tint touches a view, so it goes to the UI thread; updateNowPlaying posts its own UI
            // work.
            runOnUiThread(this::tint);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (listenApp != null && (observable == listenApp.currentStationFeed || observable == listenApp.appStationsFeed)) {
            updateNowPlaying();
        }
        // The superclass still receives every observable, including the two feeds already handled
        // here.
        super.update(observable, data);
    }

    /**
     * The play button pauses or resumes the episode when one is loaded (starts it on the phone when
     * stopped there, as after casting), else starts or stops the station.
     */
    @Override
    public void onPlayStopButtonListener(View target) {
        // An empty playlist means station mode, which the framework's play and stop handling
        // covers.
        if (listenApp.playlist.isEmpty()) {
            super.onPlayStopButtonListener(target);
        } else if (listenApp.isOnDemandStopped()) {
            listenApp.restartAudibleOnDemand(listenApp.playlistIdx, true);
        } else {
            listenApp.pauseResumeOnDemand();
        }
    }

    public void updatePlayStopButton(StreamingApplication.PlayerState state) {
        if (btnPlayerPlayStop == null) {
            return;
        }
        if (state == StreamingApplication.PlayerState.PLAYING) {
            // While playing, an episode can be paused, so it shows pause; a live station can only
            // be stopped, so it shows stop.
            btnPlayerPlayStop.setImageResource(listenApp.playlist.size() > 0 ? pauseButtonResourceId : stopButtonResourceId);
        } else {
            btnPlayerPlayStop.setImageResource(playButtonResourceId);
        }
        if (prgBuffering != null) {
            // INVISIBLE rather than GONE keeps the spinner's space, so the button does not move
            // when buffering starts or ends.
            prgBuffering.setVisibility(state == StreamingApplication.PlayerState.BUFFERING ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Plays a station. A login-only station asks a logged-out user to log in first (after an audio
     * preview where the app offers one); a station with several locations and none chosen opens
     * the region choice.
     *
     * @param keepStopped make it current without starting the stream
     */
    public void changeStation(StationItem station, boolean keepStopped) {
        if (station == null) {
            return;
        }
        if (station.isLoginRequired() && !listenApp.isUserLoggedIn()) {
            if (listenApp.isAudioPreviewEnabled()) {
                listenApp.startAudioPreview(station);
            } else {
                // Saved on the app so that the station can still be reached after the login screen
                // returns with request code 1234.
                listenApp.postLoginStation = station;
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("fromStation", true);
                intent.putExtra("incentiveText", station.getLoginMessage());
                startActivityForResult(intent, 1234);
            }
        } else {
            // The region screen opens without blocking, and the station is still made current or
            // played just below. Unity apps never get the region choice.
            if (station.hasMultipleLocations() && !station.isLocationSet() && !listenApp.isUnityApp()) {
                startRegionActivity(station, false);
            }
            if (keepStopped) {
                StationManager.getInstance().setCurrentStation(station);
            } else {
                StationManager.getInstance().play(station);
            }
        }
        // Runs on the login paths too, so the bar reflects whatever is current after the call.
        updateNowPlaying();
        tint();
    }

    public void initCastButton(Menu menu) {
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (item != null) {
            // When Chromecast is off, the menu item is hidden and no media route button is
            // attached; a menu without the item is left unchanged.
            item.setVisible(chromecastEnabled);
            if (chromecastEnabled) {
                AimChromecast.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);
            }
        }
    }

    /**
     * Leaves the screen, sliding it down.
     */
    public void close() {
        finish();
        // The outgoing screen slides down while the one below stays still, which mirrors
        // startTransitionActivity's slide up.
        overridePendingTransition(R.anim.transition_nothing, R.anim.transition_slide_down);
    }

    /**
     * Opens a screen that slides up over this one.
     */
    public void startTransitionActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.transition_slide_up, R.anim.transition_nothing);
    }

    public void startRegionActivity(StationItem station, boolean fromSettings) {
        Intent intent = new Intent(this, RegionActivity.class);
        // RegionActivity finds the station with initFeed.getStation, which knows a multi-location
        // station by its locations' ids, not by its root id
        intent.putExtra("stationId", station.getId());
        intent.putExtra("fromSettings", fromSettings);
        startActivity(intent);
        // Zero for both animations means the switch happens without an animation.
        overridePendingTransition(0, 0);
    }

    public void startStationMoreActivity(String stationCode) {
        Intent intent = new Intent(this, StationMoreActivity.class);
        // Takes the station's code and sends it under the same "stationId" key that the region
        // screen uses.
        intent.putExtra("stationId", stationCode);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the premium upsell after the delay.
     */
    public void showPremiumDialog(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delay ends, because the screen may have closed in the meantime;
                // 1237 is the request code for the result.
                if (!isFinishing()) {
                    startTransitionActivity(new Intent(ListenActivity.this, PremiumActivity.class), 1237);
                }
            }
        }, delayMs);
    }

    public void displayMessage(final String message) {
        // Posted to the UI thread so that callers on any thread can show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ListenActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the web session in a hidden web view with the user's token, so that pages opened in
     * the app later are logged in, then calls onHiddenWebViewLoaded.
     */
    public void loadHiddenWebView() {
        // Feeds call this from their threads; a web view is made on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call makes a new web view and replaces the one kept in the field.
                hiddenWebView = new WebView(ListenActivity.this);
                hiddenWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // WebView can report onPageFinished more than once for one load, for
                        // example after redirects, so overriders should expect repeat calls.
                        onHiddenWebViewLoaded();
                    }
                });
                Map<String, String> headers = new HashMap<>();
                // The header is sent only when a token exists; a logged-out user loads the session
                // URL without it.
                if (listenApp.getAuthorizationToken() != null) {
                    headers.put("Authorization", listenApp.getAuthorizationToken());
                }
                hiddenWebView.loadUrl(APIManager.getWebSessionUrl(), headers);
            }
        });
    }

    /**
     * Empty hook that subclasses override to act once the session page has loaded.
     */
    public void onHiddenWebViewLoaded() {
    }

    public boolean hasNotificationsPermission() {
        // Before Android 13 (TIRAMISU) notifications need no runtime permission, so this counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Does nothing before Android 13; 1240 is the request code that comes back in the
            // permission result.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1240);
        }
    }

    public boolean hasLocationPermission() {
        // Either coarse or fine location is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
