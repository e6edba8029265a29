/*
 * Robolectric tests of the Android Auto side of the app. A media browser connects to the car
 * service, browses the station tree, and then plays, skips, stops and searches through the media
 * session's callback, as a head unit would. Another test checks which package and uid pairs the
 * package validator accepts. setUp starts the stub content server, installs the stub media player
 * and registers the streaming and cast services so that binding them works. tearDown disconnects
 * any browser a test opened, cleans the application and stops the server. session() reaches into
 * the session by reflection, and children() waits on the main looper through CastTest.waitFor.
 */
package com.renvolia.framework.androidauto;

import static com.renvolia.framework.chromecast.CastTest.bindable;
import static com.renvolia.framework.chromecast.CastTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.cyrolio.kisskube.BauerAndroidAutoService;
import com.cyrolio.kisskube.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.server.ContentServer;
import stubs.server.MediaPlayerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AndroidAutoTest {

    MainApplication app;
    /**
     * Only the first test sets this, so tearDown has to allow it to be null.
     */
    MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MediaPlayerDevice.install();
        bindable(app, new Intent(app, BauerStreamingService.class));
        bindable(app, new Intent(app, AimChromecastService.class));
    }

    @After
    public void tearDown() {
        if (browser != null) browser.disconnect();
        app.clean();
        ContentServer.stop();
    }

    /**
     * Plays the system's part between the head unit and the app's media session, which Robolectric
     * does not connect: a field of the session, such as the callback the controls go to, or the
     * metadata the head unit shows.
     */
    static Object session(String name) throws Exception {
        // Three reflective steps: the handler's private mSession, then that session's mImpl, then
        // the named field on the implementation object.
        Field field = MediaSessionHandler.class.getDeclaredField("mSession");
        field.setAccessible(true);
        Object session = field.get(MediaSessionHandler.getInstance(null));
        field = MediaSessionCompat.class.getDeclaredField("mImpl");
        field.setAccessible(true);
        Object impl = field.get(session);
        // The loop walks up from the implementation's own class until some class declares the
        // name. If none does, cls becomes null after Object and the next getDeclaredField throws
        // NullPointerException.
        for (Class<?> cls = impl.getClass(); ; cls = cls.getSuperclass()) {
            try {
                field = cls.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                // a superclass declares it
            }
        }
        field.setAccessible(true);
        return field.get(impl);
    }

    /**
     * Subscribes to one parent id and collects the first batch of children delivered. The callback
     * runs while waitFor idles the main looper, and the atomic flag is what each round of that
     * loop checks.
     */
    List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        AtomicBoolean loaded = new AtomicBoolean();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                loaded.set(true);
            }
        });
        waitFor(loaded::get);
        // Unsubscribing removes the callback, so a later load of the same parent cannot append to
        // a list that has already been returned.
        browser.unsubscribe(parentId);
        return children;
    }

    /** The head unit connects while the app is not running, browses the stations, plays one and searches for one. */
    @Test
    public void headUnitStartsTheFrameworkBrowsesAndPlaysAStation() throws Exception {
        // The head unit arrives before anything has started the framework. The assert after the
        // first browse shows that browsing is what starts it.
        assertFalse(app.frameworkInitialised);
        // The intent carries the browser service action and the service class, like the one
        // MediaBrowserCompat binds with, so the shadow hands this service's binder to the
        // browser's bind.
        BauerAndroidAutoService car = (BauerAndroidAutoService) bindable(app,
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, BauerAndroidAutoService.class));
        AtomicBoolean connected = new AtomicBoolean();
        browser = new MediaBrowserCompat(app, new ComponentName(app, BauerAndroidAutoService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected.set(true);
                    }
                }, null);
        browser.connect();
        waitFor(connected::get);

        List<MediaBrowserCompat.MediaItem> root = children(browser.getRoot());
        assertTrue(app.frameworkInitialised);
        // The root has two entries, and the first one holds the three playable stations checked
        // below.
        assertEquals(2, root.size());
        List<String> stations = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : children(root.get(0).getMediaId())) {
            assertTrue(item.isPlayable());
            stations.add(item.getDescription().getTitle() + ": " + item.getDescription().getSubtitle());
        }
        assertEquals(List.of("Listen Hits: The biggest hits", "Listen Rock: Rock all day", "Listen Jazz: Smooth jazz"), stations);

        // Calls on this callback stand in for the car's buttons, which the system would otherwise
        // forward to the session.
        MediaSessionCompat.Callback controls = (MediaSessionCompat.Callback) session("mCallback");
        // This media id leads to Listen Rock, as the next two asserts confirm.
        controls.onPlayFromMediaId("2|live", null);
        waitFor(() -> app.isPlaying());
        assertEquals("Listen Rock", app.currentStation.getValue("name"));
        // A controller built from the browser's token reads the playback state that the head unit
        // would show.
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Listen Rock", ((MediaMetadataCompat) session("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // Skipping from Listen Rock goes to Listen Jazz, the next station in the browsed order.
        controls.onSkipToNext();
        waitFor(() -> "Listen Jazz".equals(app.currentStation.getValue("name")) && app.isPlaying());

        controls.onStop();
        waitFor(() -> !app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());

        // the head unit's voice search; the speech engine is ready
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controls.onPlayFromSearch("polka", null);
        // "polka" matches no station, so the service speaks a reply instead of playing, and the
        // shadow engine records the spoken text.
        assertEquals("No results found for polka", speech.getLastSpokenText());
        controls.onPlayFromSearch("rock", null);
        waitFor(() -> "Listen Rock".equals(app.currentStation.getValue("name")) && app.isPlaying());

        // a second on, another app takes the audio focus that the car was granted
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Thread.sleep moves the wall clock, which idling the looper does not, so just over a
        // second of real time passes before the focus loss.
        Thread.sleep(1100);
        // The service's focus listener is called directly with a permanent loss. The phone player
        // is checked at once, with no wait, so the stop happens inside this call.
        car.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(app.isPlaying());
    }

    @Test
    public void onlyThisAppTheSystemAndTheCarHostUnderItsOwnUidAreServed() {
        // 20001 and 20002 are uids the shadow package manager is told belong to the host package
        // and to an unrelated package. A caller passes only when the package it names matches the
        // uid it calls from, or when it is this app under its own uid.
        PackageValidator validator = new PackageValidator(app);
        String host = AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, host);
        shadowOf(app.getPackageManager()).setPackagesForUid(20002, "com.example.other");
        assertTrue(validator.isCallerAllowed(app, app.getPackageName(), Process.myUid()));
        assertTrue(validator.isCallerAllowed(app, host, 20001));
        assertFalse(validator.isCallerAllowed(app, host, 20002));
        assertFalse(validator.isCallerAllowed(app, "com.example.other", 20002));
    }
}
