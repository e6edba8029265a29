/*
 * Shows the playing episode or station in full and lets the user step, open menus or go back to
 * the main screen. Every view change in updateNowPlaying runs on the UI thread, and the buttons
 * are shown or hidden by the same episode-or-station choice as the play bar. Previous and next go
 * to the playlist for an episode and to StationManager for a station, then refresh the screen at
 * once. The static isOpen flag is true from a successful onCreate until onDestroy.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.OnSwipeTouchListener;

/**
 * The full player of the station or episode playing. Its result names the page (and show) the
 * main screen opens: "page" is one of MainActivity's pages, "show" a show's title.
 */
public class NowPlayingActivity extends ListenActivity {

    /**
     * Static, so other code can tell whether the player is on screen; it is set only after the
     * framework check below.
     */
    public static boolean isOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // With the framework down, the layout is set but no listeners or labels are set up, and
        // isOpen stays false.
        if (app == null || !app.frameworkInitialised) {
            return;
        }
        isOpen = true;
        // A downward swipe anywhere on the root closes the player the same way as the back key and
        // the close button.
        findViewById(R.id.root).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeDown() {
                close();
            }
        });
        findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
        findViewById(R.id.btnPrevious).setContentDescription(listenApp.getLanguageString("access_now_playing_previous_station_button"));
        findViewById(R.id.btnNext).setContentDescription(listenApp.getLanguageString("access_now_playing_next_station_button"));
    }

    @Override
    public void onDestroy() {
        isOpen = false;
        super.onDestroy();
    }

    /**
     * Uses the same bounds check as the play bar; null means station mode, including when
     * playlistIdx is out of range.
     */
    private AudibleOnDemandItem getOnDemand() {
        if (listenApp.playlist.size() > 0 && listenApp.playlistIdx >= 0 && listenApp.playlistIdx < listenApp.playlist.size()) {
            return (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
        }
        return null;
    }

    @Override
    public void updateNowPlaying() {
        // This override does all its work on the UI thread, including the view lookups that the
        // base version does on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listenApp == null || isFinishing()) {
                    return;
                }
                TextView txtTitle = findViewById(R.id.txtTitle);
                TextView txtInfo = findViewById(R.id.txtInfo);
                TextView txtShow = findViewById(R.id.txtShow);
                String imageUrl = null;
                boolean previous, next;
                AudibleOnDemandItem onDemand = getOnDemand();
                if (onDemand != null) {
                    txtTitle.setText(onDemand.title);
                    txtInfo.setText(onDemand.getInfo());
                    txtShow.setText(onDemand.show);
                    txtShow.setVisibility(onDemand.show != null ? View.VISIBLE : View.GONE);
                    imageUrl = onDemand.imageUrl;
                    // Arrows follow the playlist ends: with 3 episodes, index 0 hides previous,
                    // index 2 hides next, and index 1 shows both.
                    previous = listenApp.playlistIdx > 0;
                    next = listenApp.playlistIdx < listenApp.playlist.size() - 1;
                } else if (listenApp.currentStation != null) {
                    NowPlayingItem nowPlaying = listenApp.getNowPlayingItem();
                    txtTitle.setText(listenApp.currentStation.getRootAttribute("name"));
                    txtInfo.setText(nowPlaying != null ? nowPlaying.getTrackInfo(listenApp.getLanguageString("by")) : listenApp.currentStation.getDescription());
                    txtShow.setVisibility(View.GONE);
                    // An image from the current event is preferred; without one, the station's
                    // hero image is used.
                    imageUrl = nowPlaying != null && nowPlaying.eventImageUrl != null ? nowPlaying.eventImageUrl : listenApp.currentStation.getHeroUrl();
                    // For a station, both arrows depend only on whether the current station
                    // supports stepping.
                    previous = next = listenApp.isCurrentStationNextPreviousSupported();
                } else {
                    previous = next = false;
                }
                // INVISIBLE keeps the arrows' space, so the title layout does not move when one is
                // hidden.
                findViewById(R.id.btnPrevious).setVisibility(previous ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.btnNext).setVisibility(next ? View.VISIBLE : View.INVISIBLE);
                if (imageUrl != null) {
                    GlideApp.with(NowPlayingActivity.this).load(imageUrl).into((ImageView) findViewById(R.id.imgNowPlaying));
                }
            }
        });
    }

    @Override
    protected void tint() {
        super.tint();
        // The whole screen takes the station colour, not just the play bar that the base method
        // colours.
        findViewById(R.id.root).setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes with the slide-down animation instead of the default finish.
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onCloseButtonListener(View v) {
        close();
    }

    public void onPreviousButtonListener(View v) {
        if (getOnDemand() != null) {
            listenApp.previousOnDemand();
        } else {
            StationManager.getInstance().previous();
        }
        // Refreshes at once rather than waiting for the player's events, so the screen changes as
        // soon as the tap lands.
        updateNowPlaying();
        tint();
    }

    public void onNextButtonListener(View v) {
        if (getOnDemand() != null) {
            listenApp.nextOnDemand();
        } else {
            StationManager.getInstance().next();
        }
        updateNowPlaying();
        tint();
    }

    /**
     * The station's or the episode's menu.
     */
    public void onMoreButtonListener(View v) {
        AudibleOnDemandItem onDemand = getOnDemand();
        if (onDemand != null) {
            // The episode is handed over through the app object; the intent below carries no
            // extras.
            listenApp.currentOnDemand = onDemand;
            startActivity(new Intent(this, OnDemandMoreActivity.class));
            overridePendingTransition(0, 0);
        } else if (listenApp.currentStation != null) {
            startStationMoreActivity(listenApp.currentStation.getRootAttribute("id"));
        }
    }

    /**
     * Back to the main screen, on the episode's show.
     */
    public void onShowButtonListener(View v) {
        AudibleOnDemandItem onDemand = getOnDemand();
        // Does nothing for a station, or for an episode that has no show.
        if (onDemand != null && onDemand.show != null) {
            setResult(RESULT_OK, new Intent().putExtra("page", MainActivity.SHOWS_PAGE).putExtra("show", onDemand.show));
            close();
        }
    }

    /**
     * Back to the main screen, on the stations.
     */
    public void onStationsButtonListener(View v) {
        // Only in station mode; while an episode is loaded the tap is ignored.
        if (getOnDemand() == null) {
            setResult(RESULT_OK, new Intent().putExtra("page", MainActivity.STATIONS_PAGE));
            close();
        }
    }
}
