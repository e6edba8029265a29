/*
 * Base activity for the app's screens. It ties each screen to the shared application object: it
 * registers with the application's life-cycle registry and, while resumed, subscribes to the
 * player monitor, the playout and EPG feeds and the cast singleton. Player state updates from the
 * monitor keep the play/stop button and buffering indicator in step, and a volume seek bar is
 * synced with the music stream and saved settings. It also shows message dialogs for network
 * failure, forced update, disabled app and timeout, routes their buttons by fragment tag, and
 * downloads and hands off an APK update. When the config enables it, a shake triggers a debug
 * report.
 */
package com.renvolia.framework.controller.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.ExitDialogFragment;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.APKDownloadManager;
import com.renvolia.framework.utils.AimDebugReportManager;
import com.renvolia.framework.utils.AimShakeDetector;
import com.renvolia.framework.utils.DebugReportUtils;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it is the Observer for several sources and the listener for several dialogs, one update
 * method and one pair of dialog callbacks sort incoming events by source object or dialog tag.
 */
public abstract class FrameworkActivity extends AppCompatActivity implements Observer, MessageDialogFragment.MessageDialogListener, AimDebugReportManager.AimDebugReportListener, ExitDialogFragment.ExitDialogListener {


// Final Variables
    protected static final int DIALOG_NETWORK_ERROR_ID = 0;
    protected static final int DIALOG_EXIT_ID = 1;

    /**
     * Shared by all instances and atomic, so concurrent callers of generateViewId never receive
     * the same value from one advance.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Request code passed with the wireless settings intent started from the network error dialog.
     */
    protected static final int NETWORK_SETTINGS_ACTIVITY_RESULT_CODE = 1234;
    protected static final int ADVERT_ACTIVITY_REQUEST_CODE = 1235;
    protected static final int ADVERT_BROWSER_ACTIVITY_REQUEST_CODE = 1236;

// Static Variables
    protected static boolean back = false;

// Variables
    protected FrameworkActivity thisActivity = null;

    /**
     * Set last in onDestroy; update and the Runnables it posts check it, because observer
     * callbacks and posted work can arrive after teardown.
     */
    public boolean destroyed = false;

    protected Handler handler = new Handler();

    protected MainApplication app;

    /**
     * Cached from the audio manager in onCreate and left at zero when there is none; maxVolume is
     * the seek bar range and the divisor for the volume fraction sent to analytics.
     */
    protected int maxVolume = 0;
    protected int currentVolume;

    /**
     * Subclasses may swap these drawable ids before the display is refreshed; every state change
     * only picks among them.
     */
    protected ImageButton btnPlayerPlayStop = null;
    protected int playButtonResourceId = R.drawable.play_button;
    protected int stopButtonResourceId = R.drawable.stop_button;
    protected int blankButtonResourceId = R.drawable.blank_button;
    protected int pauseButtonResourceId = R.drawable.pause_button;

    /**
     * Looked up by id in updateDisplay and null on layouts without it; every state refresh
     * requires both this and the button to be non-null.
     */
    protected View prgBuffering = null;

    protected int currentStationIdx = 0;

    /**
     * Created on the UI thread in downloadUpdatedApk; APK download updates set its message or
     * dismiss it.
     */
    private ProgressDialog dlDialog;

    /**
     * Compared by identity in update to recognise download events.
     */
    private APKDownloadManager apkDownloadManager;

    protected String selectedTrackName = null;
    protected String selectedTrackArtist = null;

    protected PlayoutItem nowPlayingItem = null;

    /**
     * When true, pressing back with no earlier screen shows the exit dialog instead of finishing
     * or exiting.
     */
    protected boolean showExitDialog = false;
    protected boolean showActionBar = false;

    /**
     * Read once in onCreate; only the exact config string "true" enables it. It gates sensor
     * registration and report generation.
     */
    private boolean shakeDetectorEnabled = false;

    /**
     * Passed to the application's life-cycle registry in onCreate and handed back to it in
     * onDestroy.
     */
    private WeakReference<AppCompatActivity> activityWR;

    /**
     * Drags change the stream volume at once, but the settings write and the analytics event wait
     * until the finger lifts.
     */
    private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the stream; setProgress calls from updateDisplay and onKeyUp
            // arrive with fromUser false and are ignored here.
            if (fromUser) {
                currentVolume = progress;
                app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The saved value is the level from before the gesture, so one event is sent per drag.
            // For example, saved 5 and dragged to 8 with max 15 sends sendVolumeUp(0.533); ending
            // on the same level sends nothing.
            int previousVolume = app.settings.getInt("volume");
            if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                if (previousVolume < currentVolume) {
                    app.analytics.sendVolumeUp((float) currentVolume / maxVolume);
                } else if (previousVolume > currentVolume) {
                    app.analytics.sendVolumeDown((float) currentVolume / maxVolume);
                }
            }

            // Saving after the comparison makes this level the baseline for the next gesture.
            app.settings.set("volume", currentVolume);
            app.settings.save();
        }
    };
    private SeekBar skVolume = null;

    /**
     * Flag 0 sets the music stream without the system volume UI. It does not touch currentVolume,
     * the seek bar or saved settings.
     */
    public void setVolume(int volume){
        app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Queries the audio manager live, unlike the maxVolume and currentVolume fields cached in
     * onCreate.
     */
    public int getMaxVolume(){
        return app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume(){
        return app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Returns the current counter and advances it with compare-and-set, retrying if another thread
     * moved the counter between the read and the swap. Values run from 1 to 0x00FFFFFF: at
     * 0x00FFFFFF it returns that value and stores 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // Keep generated IDs within 24 bits.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
}

    /**
     * Walks the tree depth-first, detaching each background drawable's callback so drawables stop
     * referring to their views. Children are visited before removeAllViews, because removal would
     * empty the list being walked.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // AdapterView subclasses throw on removeAllViews, so the exception is swallowed
                // and that subtree keeps its children.
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch(UnsupportedOperationException e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must come first: every later step and most other methods read app.
        app = (MainApplication) getApplication();

        thisActivity = this;

        activityWR = new WeakReference<AppCompatActivity>(this);
        app.registerLifeCycleManagement(activityWR);

        // Hardware volume keys adjust the music stream while this screen is in front, which
        // onKeyUp relies on when reading back the new level.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Without an audio manager both cached levels stay 0, so the seek bar range is 0.
        if (app.audioManager != null) {
            maxVolume = app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        back = false;

        // Default analytics page name; setPageName can replace it before onResume reports it.
        pageName = getClass().getSimpleName();

        shakeDetectorEnabled = app.config != null && "true".equals(app.config.getValue("app", "shakeDetectorEnabled"));
    }

    /**
     * Runs after the subclass onCreate has set its content view, so the ids looked up in
     * updateDisplay can be found.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Observers are removed while paused, so the button is resynced from the current state.
        // Here IDLE shows the play icon and the indicator becomes INVISIBLE; any other state
        // leaves the views as they are.
        StreamingApplication.PlayerState playerState = app.getPlayerState();

        if (prgBuffering != null && btnPlayerPlayStop != null) {
            if (playerState == StreamingApplication.PlayerState.STOPPED || playerState == StreamingApplication.PlayerState.IDLE) {
                btnPlayerPlayStop.setImageResource(playButtonResourceId);
                prgBuffering.setVisibility(View.INVISIBLE);
            } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {
                btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                prgBuffering.setVisibility(View.VISIBLE);
            } else if (playerState == StreamingApplication.PlayerState.PLAYING) {
                btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                prgBuffering.setVisibility(View.INVISIBLE);
            }
        }

        // Each subscription pairs with a removal in onPause, so only resumed screens receive feed,
        // monitor and cast updates.
        if (app.monitor != null) {
            app.monitor.addObserver(this);
        }

        if (app.playoutFeed != null) {
            app.playoutFeed.addObserver(this);
        }

        if (app.epgFeed != null) {
            app.epgFeed.addObserver(this);
        }

        AimChromecast.getInstance().addObserver(this);

        activityWR = new WeakReference<AppCompatActivity>(this);

        if(app.analytics != null && app.analytics.aimAnalytics != null)
            app.analytics.aimAnalytics.pageDidAppear(pageName);

        // The sensor is registered on every resume and unregistered on pause, while the observer
        // and report listener stay until onDestroy. Observable skips an observer it already holds,
        // so repeated resumes add it once.
        if (shakeDetectorEnabled) {
            AimShakeDetector.getInstance(getApplicationContext()).register();
            AimShakeDetector.getInstance(getApplicationContext()).addObserver(this);
            AimDebugReportManager.getInstance(getApplicationContext()).addListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (app.monitor != null) {
            app.monitor.deleteObserver(this);
        }

        if (app.playoutFeed != null) {
            app.playoutFeed.deleteObserver(this);
        }

        if (app.epgFeed != null) {
            app.epgFeed.deleteObserver(this);
        }

        AimChromecast.getInstance().deleteObserver(this);

        if(app.analytics != null && app.analytics.aimAnalytics != null)
            app.analytics.aimAnalytics.pageWillDisappear(pageName);

        if (shakeDetectorEnabled) {
            AimShakeDetector.getInstance(getApplicationContext()).unRegister();
        }
    }

    @Override
    protected void onDestroy() {
        // After super, the shake subscriptions end, views are unbound and the registry entry is
        // returned. Fields are then nulled to drop references, and destroyed is set last.
        super.onDestroy();

        if (shakeDetectorEnabled) {
            AimShakeDetector.getInstance(getApplicationContext()).deleteObserver(this);
            AimDebugReportManager.getInstance(getApplicationContext()).removeListener(this);
        }

        // The root is found by id and may be null on layouts without it, which unbindDrawables
        // accepts.
        unbindDrawables(findViewById(R.id.lytRoot));

        app.unRegisterLifeCycleManagement(activityWR);

        app = null;
        thisActivity = null;
        skVolume = null;
        btnPlayerPlayStop = null;
        prgBuffering = null;
        selectedTrackName = null;
        selectedTrackArtist = null;
        nowPlayingItem = null;
        seekBarOnChangeListener = null;
        handler = null;

        destroyed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Timing starts before the refresh, so the page view duration covers the whole visible
        // period.
        analyticsPageViewStart();

        updateDisplay();
    }

    protected void analyticsPageViewStart() {
        // Set even when standard events are off, so a later call to analyticsPageViewEnd can still
        // measure from it if they are on by then.
        startTime = new Date();

        if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
            app.analytics.sendAnalyticsPageView(getPackageName()+"."+getClass().getSimpleName(), null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        analyticsPageViewEnd();
    }

    protected void analyticsPageViewEnd() {
        // Duration is sent in whole seconds by integer division: 12,750 ms gives 12. Clearing
        // startTime means a second call without a new start sends no duration event.
        if (app != null && app.analytics != null && app.analytics.getStandardEventsEnabled()) {
            if (startTime != null) {
                Date stopTime = new Date();
                long duration = stopTime.getTime() - startTime.getTime();
                app.analytics.sendAnalyticsEvent("page", "page view duration", getClass().getSimpleName(), duration/1000);
                startTime = null;
            }

            app.analytics.sendAnalyticsStopActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * With an earlier screen in the history, it records this activity and finishes back to it.
     * Otherwise, without the exit dialog, it finishes if audio is playing or exits the app; with
     * showExitDialog set it shows the exit dialog.
     */
    public void onKeyBack() {
        if (app.activityHistory.hasPreviousActivity()) {
            back = true;
            app.activityHistory.setPreviousActivity(this.thisActivity);
            finish();
        } else if (!showExitDialog) {
            // Finishing alone lets playback continue while the app leaves the foreground; app.exit
            // is used only when nothing is playing.
            if (app.isPlaying()) {
                // Leave audio playing in the background
                finish();
            } else {
                app.exit();
            }
        } else {
            new ExitDialogFragment().show(getSupportFragmentManager(), "ExitDialogFragment");
        }
    }

    @Override
    public void onExit() {
        app.exit();
    }

    @Override
    public void onMinimise() {
        // true lets this work from any activity in the task, not only its root, and sends the
        // whole task to the back.
        moveTaskToBack(true);
    }

    /**
     * Looks the views up on every call, so a newly set layout is picked up. Both catches swallow
     * failures: NoSuchFieldError is an Error, not an Exception, and so needs its own clause.
     */
    protected void updateDisplay() {
        try {
            btnPlayerPlayStop = findViewById(R.id.btnPlayerPlayStop);
            prgBuffering = findViewById(R.id.prgBuffering);

            // Set the play/stop button state based on the current player state
            StreamingApplication.PlayerState playerState = app.getPlayerState();
            // This path hides the indicator with GONE rather than INVISIBLE, and IDLE and PAUSED
            // leave the views unchanged.
            if (prgBuffering != null && btnPlayerPlayStop != null) {
                if (playerState == StreamingApplication.PlayerState.STOPPED) {
                    btnPlayerPlayStop.setImageResource(playButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {
                    btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                    prgBuffering.setVisibility(View.VISIBLE);
                } else if (playerState == StreamingApplication.PlayerState.PLAYING) {
                    btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                }
            }

            // The max is set before the progress because progress is clamped to the current max.
            // The number appended to the description lets TalkBack read out the level.
            skVolume = findViewById(R.id.skVolume);
            if (skVolume != null) {
                skVolume.setOnSeekBarChangeListener(seekBarOnChangeListener);
                skVolume.setMax(maxVolume);
                skVolume.setProgress(currentVolume);
                skVolume.setContentDescription(getString(R.string.talkback_volume_control) + " " + currentVolume);
            }

        } catch (NoSuchFieldError exception) {
        } catch(Exception er) {
        }
    }

    // The following event triggers when a menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false for other items leaves them unconsumed.
        if (item.getItemId() == R.id.option_exit) {
            app.exit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On key release the system has already changed the stream, so the new level is read back,
        // saved in the background and mirrored on the seek bar.
        if (app != null && app.audioManager != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {                 // UP/DOWN
                if (app != null) {
                    currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    app.settings.set("volume", currentVolume);
                    app.settings.saveAsync();
                    if (skVolume != null) {
                        skVolume.setProgress(currentVolume);
                        skVolume.setContentDescription(getString(R.string.talkback_volume_control) + " " + currentVolume);
                    }

                    // The direction comes from the key, not from a change in level, so volume up
                    // at 15 of 15 still sends sendVolumeUp(1.0).
                    if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {                                                // UP
                            app.analytics.sendVolumeUp((float) currentVolume / maxVolume);
                        } else {                                                                                    // DOWN
                            app.analytics.sendVolumeDown((float) currentVolume / maxVolume);
                        }
                    }
                }
            }
        }

        // Always passes to super, so the key is never consumed here.
        return super.onKeyUp(keyCode, event);
    }

    public void onPlayStopButtonListener(View target) {
        // Starts only when there is no local playback, no live cast playback and no pre-roll; in
        // every other case it stops.
        if (!app.isPlaying() && !AimChromecast.getInstance().isLivePlaying() && !app.isPreRollPlaying() ) {
            startStreaming();
        } else {
            stopStreaming();
        }
    }

    /**
     * The buffering look is set at once, before the player reports; the real state later arrives
     * through the monitor in update. runOnUiThread makes this callable from any thread.
     */
    public void startStreaming() {
        if (btnPlayerPlayStop != null && prgBuffering != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                    prgBuffering.setVisibility(View.VISIBLE);
                }
            });
        }

        if (app != null) {
            app.startStreaming();
        }
    }

    /**
     * The play icon is shown at once, ahead of the monitor's report that playback has stopped.
     */
    public void stopStreaming() {
        if (btnPlayerPlayStop != null && prgBuffering != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnPlayerPlayStop.setImageResource(playButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                }
            });
        }

        if (app != null) {
            app.stopStreaming();
        }
    }

    @Override
    public void update(Observable object, final Object data) {
        // Dispatches by the identity of the notifying object. Feed hooks run on the notifier's
        // thread, while monitor and download work is posted to the UI thread.
        if (app != null && !isFinishing() && !destroyed) {
            if (object == app.playoutFeed || object == app.epgFeed) {

                // Types are matched with getClass equality, so subclasses of these item types
                // would not match. A Boolean false hides the feed that sent it; true is ignored.
                if (data != null && data.getClass() == Boolean.class) { // Hide Feeds
                    if ((Boolean) data == false) {
                        if (object == app.epgFeed) {
                            hideEPGFeed();
                        } else {
                            hidePlayoutFeed();
                        }
                    }
                } else if (data != null && data.getClass() == PlayoutItem.class) { // PlayoutItem
                    updatePlayoutItemDisplay((PlayoutItem) data);
                } else if (data != null && data.getClass() == EPGItem.class) { // EPGItem
                    updateEPGItemDisplay((EPGItem) data);
                }

            } else if (object == app.monitor) {

                if (data != null && data.getClass() == StreamingApplication.PlayerState.class) {
                    final StreamingApplication.PlayerState playerState = (StreamingApplication.PlayerState) data;
                    if (prgBuffering != null && btnPlayerPlayStop != null) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Checked again because the Runnable runs later, possibly after
                                // onDestroy has nulled the views.
                                if (!destroyed && btnPlayerPlayStop != null && prgBuffering != null) {

                                    // PAUSED also shows the play icon, so tapping it resumes
                                    // through startStreaming.
                                    if (playerState == StreamingApplication.PlayerState.STOPPED
                                            || playerState == StreamingApplication.PlayerState.IDLE
                                            || playerState == StreamingApplication.PlayerState.PAUSED) {

                                        Log.d("Set Play Button");
                                        btnPlayerPlayStop.setImageResource(playButtonResourceId);
                                        btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_play_button));
                                        prgBuffering.setVisibility(View.INVISIBLE);

                                    } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {

                                        Log.d("Set Buffering");
                                        btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                                        btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
                                        prgBuffering.setVisibility(View.VISIBLE);

                                    } else if (playerState == StreamingApplication.PlayerState.PLAYING || playerState == StreamingApplication.PlayerState.PRE_ROLL_STARTED) {

                                        if(app.isOnDemandPlaying()){
                                            Log.d("Set Pause Button");
                                            btnPlayerPlayStop.setImageResource(pauseButtonResourceId);
                                            btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
                                        }
                                        else {
                                            Log.d("Set Stop Button");
                                            btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                                            btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_stop_button));
                                        }

                                        prgBuffering.setVisibility(View.INVISIBLE);

                                        // Each time playback is reported as started, the playout
                                        // feed receives the player's current buffer time.
                                        if(app != null && app.playoutFeed != null)
                                            app.playoutFeed.setBufferTime(app.getBufferTime());

                                    }
                                }
                            }
                        });
                    }
                } else if (data != null && data.getClass() == Exception.class) {
                    if(app.analytics != null && app.analytics.getStandardEventsEnabled()){
                        // The error is labelled by whether a network is connected when it arrives:
                        // connected gives networkConnectionError, disconnected gives
                        // networkDropout.
                        String streamError = Utils.isNetworkConnected(thisActivity) ? "networkConnectionError" : "networkDropout";
                        app.analytics.sendAnalyticsStreamError(streamError);
                    }
                }

            } else if (object == apkDownloadManager) { // APK download

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An Integer is the byte count so far, shown in whole KB: 204800 gives
                        // Downloaded 200Kb. A String is the finished file path, and anything else
                        // is handled as an Exception.
                        if (data.getClass() == Integer.class) { // Progress

                            dlDialog.setMessage("Downloaded " + (int) data / 1024 + "Kb");

                        } else if (data.getClass() == String.class) { // File Path

                            dlDialog.dismiss();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Keeps only the last path segment and places it under the app files
                            // directory: a path ending in /app.apk becomes filesDir/app.apk.
                            final String installFile = getFilesDir() + "/" + ((String) data).substring(((String) data).lastIndexOf('/') + 1);
                            // The installer reads the private file through the app's file provider
                            intent.setDataAndType(FileProvider.getUriForFile(thisActivity, getPackageName() + ".fileprovider", new File(installFile)), "application/vnd.android.package-archive");
                            // The installer gets temporary read access to the content URI; without
                            // it, it could not open the private file.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            // This screen closes once the installer has been launched.
                            finish();

                        } else { // Exception

                            Log.e("Exception: " + ((Exception)data).getMessage());
                            dlDialog.dismiss();

                        }
                    }
                });

            } else if(shakeDetectorEnabled && object == AimShakeDetector.getInstance(getApplicationContext())) {
                // Every notification from the shake detector starts a new debug report.
                AimDebugReportManager.getInstance(getApplicationContext()).generateReport();
            }
        }
    }

    /**
     * Empty hooks for subclasses, called from update when a feed sends false.
     */
    protected void hidePlayoutFeed() {

    }

    protected void hideEPGFeed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Empty hooks for subclasses, called from update on the notifier's thread with each new EPG or
     * playout item.
     */
    protected void updateEPGItemDisplay(EPGItem item) {
    }

    protected void updatePlayoutItemDisplay(PlayoutItem item) {
    }

    /**
     * Returns false at the first element missing from the superset, and true for an empty subset.
     * Duplicates in the subset are checked each time: ["a","a"] against ["a"] is true.
     */
    protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    public void downloadUpdatedApk (final JSONObject jsonObject) {
        // The observer is attached before the download starts, so no progress or completion event
        // is missed.
        apkDownloadManager = new APKDownloadManager(this, null);
        apkDownloadManager.addObserver(this);
        apkDownloadManager.setUpdateProgress(true);
        apkDownloadManager.setOverwriteExisting(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing DownloadUrl throws before anything starts, and the catch ends the
                    // whole step quietly. A missing Notes throws after the dialog is shown, so
                    // only the toast is skipped.
                    final String downloadUrl = jsonObject.getString("DownloadUrl");
                    apkDownloadManager.startDownload(downloadUrl);

                    dlDialog =  new ProgressDialog(thisActivity);
                    dlDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dlDialog.setIndeterminate(true);
                    dlDialog.setTitle("Downloading new version...");
                    dlDialog.setMessage("Connecting...");
                    // Cancel stops the download, closes the dialog and exits the whole app.
                    dlDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            apkDownloadManager.cancelDownload(downloadUrl);
                            dialog.dismiss();
                            app.exit();
                        }
                    });
                    dlDialog.show();

                    String updateMessage = jsonObject.getString("Notes");
                    if (updateMessage != null) {
                        Toast.makeText(thisActivity, "Update info: \n" + updateMessage, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                }
            }
        });
    }

    protected void showActionBar(boolean show) {
        // Only records the flag; nothing here acts on it.
        showActionBar = show;
    }

    /**
     * Not cancelable, so the user must choose. The NoNetwork tag routes the settings button to the
     * positive callback and the exit button to the negative one.
     */
    protected void showNetworkErrorDialog() {
        try {
            MessageDialogFragment messageDialog = new MessageDialogFragment();
            messageDialog.init(	getString(R.string.fatal_network_error_title_text),
                    getString(R.string.fatal_network_error_text),
                    true);
            messageDialog.setButtonText(getString(R.string.fatal_network_error_settings_button_text),
                    getString(R.string.fatal_network_error_exit_button_text));
            messageDialog.setCancelable(false);
            messageDialog.show(getSupportFragmentManager(), "NoNetwork");
        }
        catch (Exception e) {
        }
    }

    protected void showForceUpdateDialog() {
        try {
            MessageDialogFragment messageDialog = new MessageDialogFragment();

            // Config text is used only when both title and message are present; otherwise both
            // come from string resources.
            if (app.config.hasValue("app", "forceUpdateMessageTitle") && app.config.hasValue("app", "forceUpdateMessage")) {
                messageDialog.init( app.config.getValue("app", "forceUpdateMessageTitle"),
                        app.config.getValue("app", "forceUpdateMessage"),
                        true);
            }
            else {
                messageDialog.init(	getString(R.string.update_title_text),
                        getString(R.string.update_message_text),
                        true);
            }
            messageDialog.setButtonText(getString(R.string.update_update_button_text),
                    getString(R.string.update_cancel_button_text));
            messageDialog.setCancelable(false);
            messageDialog.show(getSupportFragmentManager(), "ForceUpdateDialogFragment");
        }
        catch (Exception e) {
        }
    }

    protected void showDisabledDialog() {
        try {
            MessageDialogFragment messageDialog = new MessageDialogFragment();

            // As with the update dialog, config text needs both title and message. The third
            // argument reflects whether an info URL is configured.
            if (app.config.hasValue("app", "disableAppMessageTitle") && app.config.hasValue("app", "disableAppMessage")) {
                messageDialog.init( app.config.getValue("app", "disableAppMessageTitle"),
                        app.config.getValue("app", "disableAppMessage"),
                        app.config.hasValue("app", "disableAppUrl"));
            }
            else {
                messageDialog.init( getString(R.string.disable_title_text),
                        getString(R.string.disable_message_text),
                        app.config.hasValue("app", "disableAppUrl"));
            }
            messageDialog.setButtonText(getString(R.string.disable_info_button_text),
                    getString(R.string.disable_cancel_button_text));
            messageDialog.setCancelable(false);
            messageDialog.show(getSupportFragmentManager(), "DisableDialogFragment");
        }
        catch (Exception e) {
        }
    }

    protected void showTimeoutDialog() {
        try {
            MessageDialogFragment messageDialog = new MessageDialogFragment();

            if (app.config.hasValue("app", "timeoutAppMessageTitle") && app.config.hasValue("app", "timeoutAppMessage")) {
                messageDialog.init( app.config.getValue("app", "timeoutAppMessageTitle"),
                        app.config.getValue("app", "timeoutAppMessage"),
                        false);
            }
            else {
                messageDialog.init( getString(R.string.timeout_title_text),
                        getString(R.string.timeout_message_text),
                        false);
            }

            // Only one button text is given; the second is null.
            messageDialog.setButtonText(getString(R.string.timeout_exit_button_text), null);
            messageDialog.setCancelable(false);
            messageDialog.show(getSupportFragmentManager(), "TimeoutDialogFragment");
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Callbacks are routed by the tag given at show time, compared without case. The NoNetwork
        // case opens wireless settings and then exits the app.
        if(dialog.getTag().equalsIgnoreCase("NoNetwork")) {
            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), FrameworkActivity.NETWORK_SETTINGS_ACTIVITY_RESULT_CODE);
            app.exit();
            finish();
        }
        else if(dialog.getTag().equalsIgnoreCase("ForceUpdateDialogFragment")) {
            Toast.makeText(thisActivity, android.os.Build.MANUFACTURER, Toast.LENGTH_LONG).show();
            // A manufacturer check picks the store link. Each launch is guarded, since a device
            // may lack an app that handles the URI.
            if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")) { // Amazon App Store
                Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + thisActivity.getPackageName());
                Intent amazonIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(amazonIntent);
                } catch(ActivityNotFoundException anfe) {
                    Toast.makeText(thisActivity, "Couldn't launch the Amazon App Store", Toast.LENGTH_LONG).show();
                }
            }
            else { // Google Play
                Uri uri = Uri.parse("market://details?id=" + thisActivity.getPackageName());
                Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(googlePlayIntent);
                } catch(ActivityNotFoundException anfe) {
                    Toast.makeText(thisActivity, "Couldn't launch the Google Play", Toast.LENGTH_LONG).show();
                }
            }
            // Whether or not a store opened, the app is cleaned up and this screen closes.
            app.clean();
            finish();
        }
        else if(dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
            app.clean();
            finish();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining the network dialog exits, declining a forced update cleans up and closes, and
        // the disabled dialog's button may first open the configured URL.
        if(dialog.getTag().equalsIgnoreCase("NoNetwork")) {
            app.exit();
            finish();
        }
        else if(dialog.getTag().equalsIgnoreCase("ForceUpdateDialogFragment")) {
            app.clean();
            finish();
        }
        else if(dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
            String disableAppUrl = app.config.getValue("app", "disableAppUrl");
            // The prefix check also accepts https URLs; launch failures are ignored so cleanup
            // still runs.
            if(disableAppUrl != null && disableAppUrl.startsWith("http")){
                Uri uri = Uri.parse(disableAppUrl);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                try{
                    startActivity(browserIntent);
                }catch(Exception e){
                }
            }
            app.clean();
            finish();
        }
    }

    // keeps a track of when we started the activity to know how long the user viewed the activity
    protected Date startTime = null;

    /**
     * Overrides the name used by pageDidAppear and pageWillDisappear. onCreate sets the default,
     * so call this after super.onCreate.
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    private String pageName = null;

    @Override
    public ArrayList<Uri> addUriData(String reportName) {
        ArrayList<Uri> uriArrayList = new ArrayList<>();
        Uri uri = DebugReportUtils.takeScreenshot(thisActivity);
        if (uri != null) {
            uriArrayList.add(uri);
        }

        return uriArrayList;
    }

    @Override
    public String addStringData(String reportName) {
        return reportName;
    }


}
