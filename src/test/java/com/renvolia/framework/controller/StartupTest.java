/*
 * Robolectric tests of startup. A startup screen subclass points at the stub server's config and
 * stations feeds. The tests check that it reaches the main screen with the feed's stations, and
 * that it reports no network when the server is down, the config is malformed or the device is
 * offline. They also check that a config asking for a newer version downloads and offers the
 * update, that a broken config closes the screen with an error toast, and that the programme feeds
 * tell the item on air. Each test chooses the config path through a static field before the
 * activity is built, and setUp resets it. startFramework and bindCastService are also used by
 * other test classes.
 */
package com.renvolia.framework.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.CastTest;
import com.renvolia.framework.controller.activity.IntroActivity;
import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.Station;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartupTest {

    /** The startup screen as an app writes it: config and stations from the content server. */
    public static class StartActivity extends IntroActivity {
        /**
         * Static, so a test can set it before Robolectric creates the screen; setUp puts back the
         * good config before each test.
         */
        static String config = "/config.xml";
        /**
         * Records that the main screen would have been started, in place of starting it.
         */
        boolean mainStarted;

        @Override
        protected void initConfig() {
            configUrl = ContentServer.BASE + config;
            stationsUrl = ContentServer.BASE + "/stations.xml";
        }

        @Override
        protected void startMainActivity(boolean frameworkAlreadyInitialised) {
            mainStarted = true;
        }
    }

    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        StartActivity.config = "/config.xml";
        bindCastService(app);
        ContentServer.start();
    }

    @After
    public void tearDown() {
        app.clean();
        ContentServer.stop();
    }

    /**
     * Unlike CastTest.waitFor, idle() runs only tasks already due and does not move the looper's
     * clock. The limit is 40 seconds of wall-clock time, with a 20 ms sleep each round.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startupScreenReachesInitialisedWithTheStationsOfTheFeed() throws Exception {
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Startup is complete once it calls startMainActivity.
        waitFor(() -> intro.mainStarted);

        assertTrue(app.frameworkInitialised);
        assertFalse(app.frameworkInitialising);
        List<String> names = new ArrayList<>();
        for (Station station : app.stationsFeed.getStations()) {
            names.add(station.getValue("name"));
        }
        assertEquals(List.of("Listen Hits", "Listen Rock", "Listen Jazz"), names);
        assertEquals("Listen", app.config.getValue("text", "appName"));

        // A second start finds the framework running and goes straight on
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(again.get().mainStarted);
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void serverStoppedReportsNoNetwork() throws Exception {
        // The server is stopped before the screen is built, so every fetch fails.
        ContentServer.stop();
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> intro.getSupportFragmentManager().findFragmentByTag("NoNetwork") != null);
        assertFalse(app.frameworkInitialised);
        assertFalse(intro.mainStarted);
    }

    @Test
    public void malformedConfigWithNoCopyToFallBackOnReportsNoNetwork() throws Exception {
        // The fresh app has no saved config to use in place of this one.
        StartActivity.config = "/config_malformed.xml";
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> intro.getSupportFragmentManager().findFragmentByTag("NoNetwork") != null);
        assertFalse(app.frameworkInitialised);
    }

    @Test
    public void deviceOfflineReportsNoNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the network info for each of these four connection types on the shadow
        // connectivity manager.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_BLUETOOTH}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
        AtomicReference<MainApplication.InitStatus> status = new AtomicReference<>();
        app.setConfigLocation(ContentServer.BASE + "/config.xml", 0);
        app.initFramework((s, argument) -> status.set(s));
        // initFramework is called directly, with no startup screen, and its status callback is the
        // result.
        waitFor(() -> status.get() != null);
        assertEquals(MainApplication.InitStatus.STATUS_NO_NETWORK, status.get());
        // The config is never loaded when there is no network.
        assertNull(app.config);
    }

    @Test
    public void newerVersionInTheConfigDownloadsAndInstallsTheUpdate() throws Exception {
        StartActivity.config = "/config_update.xml";
        // the system creates the manifest's providers as the app's process starts
        Robolectric.setupContentProvider(FileProvider.class);
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The screen finishes once the update has been handed over.
        waitFor(intro::isFinishing);

        // The download is saved in the app's files directory under this name.
        File apk = new File(intro.getFilesDir(), "listen-update.apk");
        assertEquals("update package\n", new String(Files.readAllBytes(apk.toPath())));
        // The install is the next activity the screen started: a VIEW of an APK.
        Intent install = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads it through the app's file provider
        assertEquals("content", install.getData().getScheme());
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Update info: \nFaster start-up", ShadowToast.getTextOfLatestToast());
        // Startup stops at the update, so the framework is never initialised.
        assertFalse(app.frameworkInitialised);
    }

    @Test
    public void brokenConfigIsAnUnexpectedErrorThatClosesTheStartupScreen() throws Exception {
        StartActivity.config = "/config_broken.xml";
        StartActivity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(intro::isFinishing);
        // The broken config makes the screen show the generic startup error and finish without
        // reaching the main screen.
        assertEquals(intro.getString(R.string.error_during_startup), ShadowToast.getTextOfLatestToast());
        assertFalse(intro.mainStarted);
    }

    @Test
    public void programmeFeedsTellTheItemOnAir() throws Exception {
        AtomicReference<Object> playout = new AtomicReference<>();
        AtomicReference<Object> epg = new AtomicReference<>();
        startFramework(app);
        // Observers are attached after startup, and the wait below ends once each feed has posted
        // an item.
        app.playoutFeed.addObserver((o, data) -> playout.set(data));
        app.epgFeed.addObserver((o, data) -> epg.set(data));
        waitFor(() -> playout.get() != null && epg.get() != null);

        assertEquals("Blue Morning", ((PlayoutItem) playout.get()).name);
        assertEquals("All Day Hits", ((EPGItem) epg.get()).name);
        // What the listener hears lags by the player's buffer
        app.playoutFeed.setBufferTime(new Date().getTime() - 1714564900000L);
        assertEquals("Red Evening", app.playoutFeed.getCurrentItem().name);
    }

    /** The host's part: Robolectric binds only the services a test names. */
    public static void bindCastService(MainApplication app) throws Exception {
        // Binds the service under its class name, using the same helper as the cast tests.
        CastTest.bindable(app, new Intent(app, AimChromecastService.class));
    }

    /**
     * Binds the cast service, loads config and stations from the stub server, and waits for the
     * status callback. The test fails unless that status is STATUS_INITIALISED.
     */
    public static void startFramework(MainApplication app) throws Exception {
        bindCastService(app);
        AtomicReference<MainApplication.InitStatus> status = new AtomicReference<>();
        app.setConfigLocation(ContentServer.BASE + "/config.xml", 0);
        app.setStationsLocation(ContentServer.BASE + "/stations.xml", 0);
        app.initFramework((s, argument) -> status.set(s), false);
        waitFor(() -> status.get() != null);
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, status.get());
    }
}
