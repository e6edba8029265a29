/*
 * Robolectric tests for the screens built on AimFragmentActivity and AimFragment, covering their
 * dialogs, fragment switching, volume handling, shake reports, app exit and WebPageActivity.
 * HostActivity supplies a content frame and records what the OK/cancel and volume dialogs report,
 * so tests read those fields after clicking. Dialogs and fragment changes are committed through
 * the main looper, so the helpers idle it before a fragment is looked up and after a click. Tests
 * share the MainApplication instance and change its fields (config, frameworkInitialised,
 * settings), and tearDown stops ContentServer, which some tests start.
 */
package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.StartupTest;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.controller.fragment.OKCancelDialogFragment;
import com.renvolia.framework.controller.fragment.VolumeDialogFragment;
import com.renvolia.framework.model.ConfigFeed;
import com.renvolia.framework.utils.AimShakeDetector;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FrameworkActivityTest {

    /** An app screen: fragments in lytContentFrame, and the listeners of the dialogs it opens. */
    public static class HostActivity extends AimFragmentActivity implements OKCancelDialogFragment.OKCancelDialogListener, VolumeDialogFragment.VolumeDialogListener {
        /**
         * All three start at -1, so a test can tell a callback that never fired from one that
         * reported 0.
         */
        int okId = -1;
        int cancelId = -1;
        int volume = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The frame carries the lytContentFrame id, which is the container id the fragment
            // tests read back with findFragmentById.
            frame.setId(R.id.lytContentFrame);
            setContentView(frame);
        }

        public void onOK(DialogFragment dialog, int id) {
            // Keeps only the last id, so after several dialogs it holds the id of the most recent
            // OK.
            okId = id;
        }

        public void onCancel(DialogFragment dialog, int id) {
            cancelId = id;
        }

        public void onVolumeChange(DialogFragment dialog, int newVolume) {
            // Stores the value the VolumeDialogFragment passed, which the volume test compares
            // with the stream volume.
            volume = newVolume;
        }
    }

    /** A fragment that hosts child fragments. */
    public static class HostFragment extends AimFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getContext());
            // Reusing lytContentFrame lets child fragments be found by the same id in the child
            // fragment manager.
            frame.setId(R.id.lytContentFrame);
            return frame;
        }
    }

    private MainApplication app;

    @Before
    public void setUp() {
        // The cast holds because @Config makes MainApplication the test application.
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the server.
        ContentServer.stop();
    }

    private HostActivity host() {
        // setup() drives the new activity through create, start and resume, so dialogs can be
        // shown on it at once.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private AlertDialog dialog(HostActivity host, String tag) {
        // DialogFragment.show only commits a transaction; idling runs it, otherwise
        // findFragmentByTag returns null and the cast would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dismissal and the listener callback run on the main looper, so the test idles before
        // asserting on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkErrorDialogOpensTheSettingsOrExits() {
        HostActivity settings = host();
        settings.showNetworkErrorDialog();
        AlertDialog dialog = dialog(settings, "NoNetwork");
        // The positive button is expected to carry the settings label from the string resources.
        assertEquals(settings.getString(R.string.fatal_network_error_settings_button_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Opening wireless settings also finishes the screen, as the next assert checks.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());

        // A second activity is built because the first is already finishing.
        HostActivity exit = host();
        exit.showNetworkErrorDialog();
        click(dialog(exit, "NoNetwork"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exit.isFinishing());
        // Exit finishes the screen without starting any other activity.
        assertNull(shadowOf(exit).getNextStartedActivity());
    }

    @Test
    public void exitDialogExitsOrIsCancelled() {
        HostActivity host = host();
        // With showExitDialog set, the test expects onKeyBack to show the dialog tagged
        // ExitDialogFragment.
        host.showExitDialog = true;
        host.onKeyBack();
        click(dialog(host, "ExitDialogFragment"), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps the activity alive, so the same instance can press back a second time.
        assertFalse(host.isFinishing());

        host.onKeyBack();
        click(dialog(host, "ExitDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    @Test
    public void okCancelDialogReportsItsIdToTheHost() {
        HostActivity host = host();
        OKCancelDialogFragment ok = new OKCancelDialogFragment();
        // The id comes first and the button labels last; "Yes" is the positive label, as the
        // rotation test reads it back.
        ok.init(7, "Title", "Message", "Yes", "No");
        ok.show(host.getSupportFragmentManager(), "ok");
        click(dialog(host, "ok"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, host.okId);

        OKCancelDialogFragment cancel = new OKCancelDialogFragment();
        cancel.init(8, "Title", "Message", "Yes", "No");
        cancel.show(host.getSupportFragmentManager(), "cancel");
        click(dialog(host, "cancel"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(8, host.cancelId);
        // okId is still 7, so a cancel reports only through onCancel.
        assertEquals(7, host.okId);
    }

    @Test
    public void dialogsKeepTheirTextsAndIdWhenTheScreenRotates() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        controller.get().showNetworkErrorDialog();
        OKCancelDialogFragment ok = new OKCancelDialogFragment();
        ok.init(7, "Title", "Message", "Yes", "No");
        ok.show(controller.get().getSupportFragmentManager(), "ok");
        // Idling commits both dialog fragments before recreation, so the fragment manager saves
        // them in the state.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation does; controller.get() now
        // returns the new instance.
        controller.recreate();

        HostActivity host = controller.get();
        AlertDialog network = dialog(host, "NoNetwork");
        // The texts must come back from saved state, since nothing sets them on the new activity.
        assertEquals(host.getString(R.string.fatal_network_error_exit_button_text), network.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(host.getString(R.string.fatal_network_error_text), shadowOf(network).getMessage().toString());
        AlertDialog dialog = dialog(host, "ok");
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The click reaches the recreated activity, so the dialog is bound to its new host, not
        // the destroyed one.
        assertEquals(7, host.okId);
    }

    @Test
    public void volumeDialogAndVolumeKeysSetAndKeepTheVolume() {
        HostActivity host = host();
        new VolumeDialogFragment().show(host.getSupportFragmentManager(), "volume");
        SeekBar seekBar = dialog(host, "volume").findViewById(R.id.skVolume);
        // Calls the listener directly with fromUser true, as a drag on the seek bar would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5, true);
        assertEquals(5, app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, host.volume);

        // The volume is set behind the activity's back; the key-up handler is expected to read it
        // and store it.
        app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        host.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // Written out in full because android.provider.Settings is imported under the short name.
        com.renvolia.framework.model.Settings saved = new com.renvolia.framework.model.Settings();
        // A fresh Settings loaded from "Settings" reads what was saved, not the app's copy in
        // memory.
        saved.load(app, "Settings");
        assertEquals(6, saved.getInt("volume"));
    }

    @Test
    public void shakeSendsADebugReportWhenTheConfigEnablesIt() {
        app.config = new ConfigFeed();
        // The config is replaced before the activity is built, with shake detection switched on in
        // the inline XML.
        app.config.parseData(new ByteArrayInputStream("<config><app shakeDetectorEnabled=\"true\"/></config>".getBytes()));
        HostActivity host = host();
        // A single accelerometer reading of 40 on the x axis, with no other events, is expected to
        // count as a shake.
        AimShakeDetector.getInstance(app).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{40, 0, 0}).build());

        // The report is started from the application context, so it is read from the application's
        // shadow.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND_MULTIPLE report in EXTRA_INTENT.
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("DebugReport_"));
        host.finish();
    }

    @Test
    public void fragmentsChangeByTagAndComeBackFromTheBackStack() {
        HostActivity host = host();
        HostFragment first = new HostFragment();
        assertTrue(host.changeFragment(0, "first", first, false, null, null, true));
        shadowOf(Looper.getMainLooper()).idle();
        // A second change to the tag already shown returns false and leaves the first fragment in
        // place.
        assertFalse(host.changeFragment(0, "first", new Fragment(), false, null, null, true));
        // This call passes true as the fourth argument, and popping the back stack below brings
        // first back.
        assertTrue(host.changeFragment(0, "second", new Fragment(), true, null, null, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The old fragment is detached rather than removed, so the same instance can return.
        assertTrue(first.isDetached());

        host.getSupportFragmentManager().popBackStackImmediate();
        assertSame(first, host.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame));
        // The current tag is expected to be the class string, such as "class
        // com.renvolia.framework.controller.activity.FrameworkActivityTest$HostFragment", not the
        // tag "first".
        assertEquals(first.getClass().toString(), host.mCurrentFragmentTag);

        // A fragment's own children change the same way
        Fragment child = new Fragment();
        // AimFragment.changeFragment adds into its child fragment manager, inside HostFragment's
        // own frame.
        assertTrue(first.changeFragment(0, "child", child, false, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(child, first.getChildFragmentManager().findFragmentById(R.id.lytContentFrame));
        // getFragment finds the child by its tag.
        assertSame(child, first.getFragment("child", null));
    }

    @Test
    public void fragmentsChangeByTagAfterTheScreenRotates() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostFragment first = new HostFragment();
        controller.get().changeFragment(0, "first", first, false, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        first.changeFragment(0, "child", new Fragment(), false, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the parent and its child are committed before the rebuild, so both are restored
        // from state.
        controller.recreate();

        HostActivity host = controller.get();
        // The restored fragment is a new instance, so it must be found again by its tag.
        HostFragment restored = (HostFragment) host.getSupportFragmentManager().findFragmentByTag("first");
        assertTrue(restored.changeFragment(0, "other", new Fragment(), false, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the restored parent's content replaces the child restored with it.
        assertNull(restored.getChildFragmentManager().findFragmentByTag("child"));
        assertTrue(host.changeFragment(0, "second", new Fragment(), false, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        // With false as the fourth argument, the old fragment is removed, so its tag no longer
        // resolves.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("first"));
    }

    @Test
    public void exitStopsWhatRunsClosesTheScreensAndKeepsTheSettings() throws Exception {
        ContentServer.start();
        // Starting the framework against ContentServer creates the feeds that exit must clear.
        StartupTest.startFramework(app);
        HostActivity host = host();
        app.settings.set("volume", 9);
        // The volume is saved before exit, so the test checks that exit leaves stored values
        // intact.
        app.settings.save();

        app.exit();
        // After exit the framework is marked uninitialised and both feeds are null.
        assertFalse(app.frameworkInitialised);
        assertNull(app.playoutFeed);
        assertNull(app.epgFeed);
        assertTrue(host.isFinishing());
        com.renvolia.framework.model.Settings saved = new com.renvolia.framework.model.Settings();
        saved.load(app, "Settings");
        assertEquals(9, saved.getInt("volume"));
    }

    @Test
    public void webPageActivityShowsThePage() {
        // The flag is set before the activity is built and cleared again at the end of the test.
        app.frameworkInitialised = true;
        String url = ContentServer.BASE + "/epg.xml";
        // The page URL is passed as the "url" extra, which the activity loads into webPage.
        ActivityController<WebPageActivity> page = Robolectric.buildActivity(WebPageActivity.class, new Intent(app, WebPageActivity.class).putExtra("url", url)).setup();
        WebView webView = page.get().findViewById(R.id.webPage);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // A link followed is still shown when the user comes back to the page
        String link = ContentServer.BASE + "/playout.xml";
        // Follows a link through the activity's WebViewClient, as a tap on a link would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        // A full pause, stop, restart cycle stands for the user leaving the page and coming back.
        page.pause().stop().restart().start().resume();
        // The link, not the starting URL, must be the last one loaded after the restart.
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        app.frameworkInitialised = false;
    }
}
