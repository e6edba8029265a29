/*
 * Shows an overlay of extra actions for one station, chosen by the "stationId" intent extra.
 * onCreate looks the station up, first in the all-stations feed and then in the app feed, and
 * finishes at once if neither has it. It fills the labels from language strings, replacing
 * "#STATION#" with the station name, and hides the playlist, message and schedule rows, with their
 * dividers, when the station lacks the data they need. The station field is set once in onCreate
 * and then read by the button handlers. Most handlers send an analytics event, hide the root view,
 * finish with no transition animation and start the chosen screen: browser, email chooser, car
 * mode, sleep timer or share.
 */
package com.bratebex.listen.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class StationMoreActivity extends ListenOverlayActivity {

    /**
     * Set in onCreate and read by the button handlers; it stays null when the framework is not
     * initialised or neither feed knows the id.
     */
    private StationListItem station = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_more);
        // If the framework is not initialised, the layout stays without text and station stays
        // null; the handlers that read station then do nothing.
        if (app == null || !app.frameworkInitialised) {
            return;
        }

        setTitle(listenApp.getLanguageString("access_more_station_page"));

        // lock screen in portrait mode
        try {
            // Any exception from the orientation request is ignored, so the screen keeps its
            // default orientation and the rest of the setup still runs.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        String stationId = getIntent().getStringExtra("stationId");
        station = listenApp.allStationsFeed.getStationListItem(stationId);
        // station will be null if only available on app feed
        if (station == null) {
            station = listenApp.appStationsFeed.getStationListItem(stationId);
        }
        if (station != null) {
            // logo
            ImageView logo = findViewById(R.id.imgLogo);
            // Glide request
            try {
                // Glide loads the logo asynchronously, crops it to a circle and fades it in; if
                // building the request throws, the image view is cleared instead.
                GlideApp.with(thisActivity)
                        .load(station.stationListenBarLogo)
                        .transform(new GlideCircleTransformation())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(logo);
            } catch (Exception e) {
                logo.setImageBitmap(null);
            }
            // station name
            TextView txtStation = findViewById(R.id.txtStation);
            txtStation.setText(station.getName());
            // The playlist row shows only for a URL starting with "http", which also admits
            // "https"; a null or other URL hides both the row and its divider.
            if (station.stationPlaylistUrl != null && station.stationPlaylistUrl.startsWith("http")) {
                // playlist
                TextView txtPlaylist = findViewById(R.id.txtPlaylist);
                txtPlaylist.setText(listenApp.getLanguageString("more_playlist").replace("#STATION#", station.getName()));
                // The spoken label comes from a separate lookup that adds the
                // "access_suffix_button" key, with the same station-name substitution.
                txtPlaylist.setContentDescription(listenApp.getLanguageString("more_playlist", "access_suffix_button").replace("#STATION#", station.getName()));
            } else {
                findViewById(R.id.lytPlaylist).setVisibility(View.GONE);
                findViewById(R.id.lytPlaylistDivider).setVisibility(View.GONE);
            }
            // The message row needs a non-null, non-empty studio email.
            if (!(station.stationStudioEmail == null || station.stationStudioEmail.isEmpty())) {
                // message
                TextView txtMessage = findViewById(R.id.txtMessage);
                txtMessage.setText(listenApp.getLanguageString("more_message").replace("#STATION#", station.getName()));
                txtMessage.setContentDescription(listenApp.getLanguageString("more_message", "access_suffix_button").replace("#STATION#", station.getName()));
            } else {
                findViewById(R.id.lytMessage).setVisibility(View.GONE);
                findViewById(R.id.lytMessageDivider).setVisibility(View.GONE);
            }
            // hasSchedule is an int flag, and only the value 1 shows the schedule row.
            if (station.hasSchedule == 1) {
                // Schedule
                TextView txtSchedule = findViewById(R.id.txtSchedule);
                txtSchedule.setText(listenApp.getLanguageString("more_schedule").replace("#STATION#", station.getName()));
                txtSchedule.setContentDescription(listenApp.getLanguageString("more_schedule", "access_suffix_button").replace("#STATION#", station.getName()));
            } else {
                findViewById(R.id.lytSchedule).setVisibility(View.GONE);
                findViewById(R.id.lytScheduleDivider).setVisibility(View.GONE);
            }
            // car mode
            TextView txtCarMode = findViewById(R.id.txtCarMode);
            txtCarMode.setText(listenApp.getLanguageString("more_car_mode"));
            // sleep timer
            TextView txtSleepTimer = findViewById(R.id.txtSleepTimer);
            txtSleepTimer.setText(listenApp.getLanguageString("more_sleep_timer"));
            txtSleepTimer.setContentDescription(listenApp.getLanguageString("more_sleep_timer", "access_suffix_button"));
            // share
            TextView txtShare = findViewById(R.id.txtShare);
            txtShare.setText(listenApp.getLanguageString("more_share"));
            txtShare.setContentDescription(listenApp.getLanguageString("more_share", "access_suffix_button"));
            // close button contentDescription
            ImageView btnClose = findViewById(R.id.btnClose);
            btnClose.setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
        } else {
            // Closes the overlay when neither feed returned a station for the id.
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void updateNowPlaying() {

    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hiding the root view first and passing 0, 0 to overridePendingTransition makes the
            // overlay vanish at once with no exit animation; the key is still passed on to super.
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onCloseButtonListener(View v) {
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Every exception is swallowed. When something throws before finish(), the overlay stays open.
     */
    public void onPlaylistButtonListener(View v) {
        try {
            // The analytics event is sent before the null checks, so it is recorded even when no
            // browser is opened; the overlay closes in both cases.
            AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);
            if (listenApp != null) {
                // playlist
                if (station != null && station.stationPlaylistUrl != null) {
                    Intent intent = new Intent(thisActivity, BrowserActivity.class);
                    intent.putExtra("url", station.stationPlaylistUrl);
                    intent.putExtra("showControls", false);
                    intent.putExtra("title", station.getName() + " " + listenApp.getLanguageString("settings_playlist_title"));
                    intent.putExtra("headerColor", getBrandColour());
                    startActivity(intent);
                }
            }
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    public void onMessageButtonListener(View v) {
        if (station == null) return;
        // The event carries the station code, unlike the playlist and schedule events, which pass
        // null.
        AnalyticsManager.getInstance().sendEvent("station list", "message studio", station.stationCode, 0);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
// Set the to email address.
        String stationEmail = station.stationStudioEmail;
        // Only a null address is replaced by the fixed fallback; an empty string is passed on
        // unchanged.
        if (stationEmail == null) {
            stationEmail = "studio@radio.example";
        }
        // The "message/rfc822" type asks for apps that handle email, and the chooser lets the user
        // pick one.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{stationEmail});
        try {
            startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        } catch (ActivityNotFoundException ex) {
            // With no email app the user sees a toast, and the overlay still closes below.
            Toast.makeText(thisActivity, listenApp.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
        }
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onScheduleButtonListener(View v) {
        if (station == null) return;
        AnalyticsManager.getInstance().sendEvent("station list", "schedule", null, 0);
        Intent intent = new Intent(thisActivity, BrowserActivity.class);
        // The schedule URL is passed unchecked, and the browser title reuses the same
        // "more_schedule" label shown in the row.
        intent.putExtra("url", station.stationScheduleURL);
        intent.putExtra("showControls", false);
        intent.putExtra("title", listenApp.getLanguageString("more_schedule").replace("#STATION#", station.getName()));
        intent.putExtra("headerColor", getBrandColour());
        startActivity(intent);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The station's brand colour; one that is missing or not a colour gives the app colour.
     */
    private int getBrandColour() {
        try {
            // Color.parseColor accepts forms such as "#FF0000", which gives 0xFFFF0000; a name it
            // does not know makes it throw, and the app colour is used instead.
            return Color.parseColor(station.stationBrandColour);
        } catch (Exception e) {
            return listenApp.getAppColor();
        }
    }

    public void onCarModeButtonListener(View v) {
        AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
        // The new activity starts after finish(), because finish() only schedules this activity's
        // end.
        startActivity(new Intent(thisActivity, CarModeActivity.class));
    }

    public void onSleepTimerButtonListener(View v) {
        AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
        // sleep
        startActivity(new Intent(this, SleepActivity.class));
    }

    public void onShareButtonListener(View v) {
        // "#APP#" in the subject becomes the app name taken from the string resources.
        String subject = listenApp.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
        AnalyticsManager.getInstance().sendEvent("drawer", "share", station.stationCode, 0);
        String message = null;
        Log.d("SHA currentStation: " + station);
        // A station with a current show uses the template with "#SHOW#" replaced by the show name;
        // otherwise the template without a show is used.
        if (station.hasShow()) {
            message = listenApp.getLanguageString("share_station").replace("#SHOW#", station.getShow());
        } else {
            message = listenApp.getLanguageString("share_station_no_show");
        }
        if (station.getStationTwitter() != null) {
            message = message.replace("#HANDLE#", station.getStationTwitter());
        } else {
            // Without a Twitter handle the "@" goes too, so "on @#HANDLE#" becomes "on " followed
            // by the station name.
            message = message.replace("@#HANDLE#", station.getName());
        }
        // The smart link is put into the message text and also passed separately as the share
        // link.
        message = message.replace("#SHUTTLE_LINK#", station.getStationSmartLink());
        String link = station.getStationSmartLink();
        listenApp.share(this, subject, message, link);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void tint() {
        super.tint();
    }

}
