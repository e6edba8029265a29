/*
 * Robolectric tests of casting. The user picks the cast device with the cast button of a screen;
 * station streams, playlist stations and on-demand episodes then play on the device, and
 * disconnecting hands playback back to the phone. setUp starts the stub server, registers both
 * services and initialises the framework from the server's config and stations. It then attaches
 * an observer that records every connection state and a listener that records every audio event,
 * and the tests wait on those lists. tearDown disconnects, detaches both and cleans the app. The
 * static helpers bindable, waitFor and castDevice are also used by the other test classes.
 */
package com.renvolia.framework.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.cyrolio.kisskube.BauerStreamingService;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;
import stubs.server.MediaPlayerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CastTest {

    /** A cast-aware screen whose menu has the cast button. */
    public static class CastScreen extends AimChromecastActivity {
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The item gets the media_route_menu_item id because castDevice looks the cast button
            // up by that id.
            MenuItemCompat.setActionProvider(menu.add(Menu.NONE, R.id.media_route_menu_item, 0, "Cast"), new MediaRouteActionProvider(this));
            return super.onCreateOptionsMenu(menu);
        }
    }

    MainApplication app;
    AimChromecastType cast;
    AimChromecastService castService;
    /**
     * Copy-on-write lists, because player and device callbacks may add entries while the test
     * thread streams over them.
     */
    final List<Object> connection = new CopyOnWriteArrayList<>();
    final Observer connectionObserver = (o, state) -> connection.add(state);
    final List<AudioEvent> events = new CopyOnWriteArrayList<>();
    final AudioEventListener eventListener = events::add;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MediaPlayerDevice.install();
        bindable(app, new Intent(app, BauerStreamingService.class));
        // The test keeps the service so it can send it the notification's start command directly.
        castService = (AimChromecastService) bindable(app, new Intent(app, AimChromecastService.class));
        AtomicReference<MainApplication.InitStatus> status = new AtomicReference<>();
        app.setConfigLocation(ContentServer.BASE + "/config.xml", 0);
        app.setStationsLocation(ContentServer.BASE + "/stations.xml", 0);
        app.initFramework((s, argument) -> status.set(s));
        // Any status ends the wait, and the check that follows looks only at the cast side being
        // initialised.
        waitFor(() -> status.get() != null);
        cast = AimChromecast.getInstance();
        assertTrue(cast.isInitialised());
        // Observers are attached after initialisation, so the lists hold only what the test itself
        // causes.
        cast.addObserver(connectionObserver);
        cast.addAudioEventListener(eventListener);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects only when a test left the device connected, and waits until that has
        // happened before detaching the observers and cleaning the app.
        if (cast.isConnected()) {
            cast.disconnect();
            waitFor(() -> !cast.isConnected());
        }
        cast.deleteObserver(connectionObserver);
        cast.removeAudioEventListener(eventListener);
        app.clean();
        ContentServer.stop();
    }

    /** Plays the system's part: the service is created and its binder handed to whoever binds it so. */
    public static Service bindable(Application app, Intent bind) throws Exception {
        // The intent must name a component, as Intent(context, class) and setClass do; otherwise
        // getComponent() is null and this line throws.
        Class<? extends Service> cls = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls, bind).create().get();
        // The binder from onBind is registered for this exact intent, so the app's bindService
        // with an equal intent receives it. The returned service lets tests call it directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /** Lets the main looper, the players' threads and the cast device run until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is 30 seconds of wall-clock time. Each round moves the main looper's clock 100
        // ms and runs what falls due, so a task posted 5 seconds ahead runs after about 50 rounds.
        // The 5 ms sleep gives the other threads real time to progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The cast device in the chooser of a screen's cast button, once the button shows. */
    public static MediaRouter.RouteInfo castDevice(Activity screen) throws InterruptedException {
        // Builds a menu from the screen's own onCreateOptionsMenu, finds the cast button's action
        // provider, and returns the first route that matches the button's selector. If no route
        // matches, get() throws NoSuchElementException.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MediaRouteActionProvider button = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item));
        waitFor(button::isVisible);
        MediaRouteSelector selector = button.getRouteSelector();
        return MediaRouter.getInstance(screen).getRoutes().stream().filter(route -> route.matchesSelector(selector)).findFirst().get();
    }

    /** The user picks the cast device with the cast button of a cast-aware screen. */
    void connect() throws Exception {
        // setup() takes the screen through create, start and resume before the route is selected,
        // and the observer list then shows whether the connection came up.
        castDevice(Robolectric.buildActivity(CastScreen.class).setup().get()).select();
        waitFor(() -> connection.contains(AimChromecast.ConnectionState.CONNECTED));
    }

    @Test
    public void stationPlaysOnTheCastDeviceAndThePhonesPlayerStops() throws Exception {
        Station hits = app.stationsFeed.getStation("id", "1"), rock = app.stationsFeed.getStation("id", "2");
        app.initStream(hits.getValue("name"), hits.getValue("description"), hits.getValue("hqUrl"), hits.getValue("lqUrl"), true, true);
        app.startStreaming();
        // The phone is already playing when the device connects, so the test covers moving
        // playback from the phone to the device.
        waitFor(app::isPlaying);

        connect();
        // other stations, as the app changes stations (next, previous, another), then an episode
        for (Station station : List.of(rock, hits, app.stationsFeed.getStation("id", "3"))) {
            // Clearing the list makes the PLAYING check below apply only to this station.
            events.clear();
            // A station change stops the previous stream first, but only when the phone reports
            // that it is playing.
            if (app.isPlaying()) app.stopStreaming();
            app.initStream(station.getValue("name"), station.getValue("description"), station.getValue("hqUrl"), station.getValue("lqUrl"), true, true);
            app.startStreaming();
            // the main thread goes on with the change (as the app's screens do) while the device loads
            for (long end = System.currentTimeMillis() + 2000; !cast.isMediaLoaded() && System.currentTimeMillis() < end; ) Thread.sleep(5);
            waitFor(() -> events.stream().anyMatch(e -> e.state == PlayerState.PLAYING));
            // The device is given the station's hq URL rather than its lq URL.
            assertEquals(station.getValue("hqUrl"), ((AimChromecast) cast).getMediaInfo().getContentId());
        }
        // While connected, the phone's own player stays stopped.
        assertFalse(app.isPlaying());
        OnDemandItem episode = new OnDemandItem();
        episode.hqUrl = ContentServer.BASE + "/episodes/a.mp3";
        episode.mimeType = "audio/mpeg";
        // A playlist of one episode, starting at index 0.
        app.initOnDemand(new ArrayList<>(List.of(episode)), 0, false);
        app.startOnDemand(0);
        waitFor(() -> app.isOnDemandPlaying() && episode.hqUrl.equals(((AimChromecast) cast).getMediaInfo().getContentId()));

        // disconnecting hands playback back to the phone
        cast.disconnect();
        waitFor(() -> connection.contains(AimChromecast.ConnectionState.DISCONNECTED));
        assertFalse(cast.isConnected());
        // After the disconnect, starting the stream plays on the phone again.
        app.startStreaming();
        waitFor(app::isPlaying);
    }

    @Test
    public void episodesPlayOnTheDeviceWithProgressPauseSeekAndNext() throws Exception {
        connect();
        ArrayList<OnDemandItem> playlist = new ArrayList<>();
        for (String id : new String[]{"a", "b"}) {
            OnDemandItem item = new OnDemandItem();
            item.id = id;
            item.title = "Episode " + id;
            item.hqUrl = ContentServer.BASE + "/episodes/" + id + ".mp3";
            item.mimeType = "audio/mpeg";
            playlist.add(item);
        }
        app.initOnDemand(playlist, 0, false);
        app.startOnDemand(0);
        // 59696 ms is the length of episode a as the progress events report it. Waiting for that
        // value means the device has loaded the episode and reports its duration.
        waitFor(() -> events.stream().anyMatch(e -> e.state == PlayerState.PROGRESS && e.data.getInt("durationMs") == 59696));
        assertEquals(playlist.get(0).hqUrl, ((AimChromecast) cast).getMediaInfo().getContentId());
        assertTrue(app.isOnDemandPlaying());

        // the notification's play/pause button
        castService.onStartCommand(new Intent("com.renvolia.framework.chromecast.action.PLAY_PAUSE"), 0, 1);
        waitFor(() -> app.isOnDemandPaused());
        // Seeking to 58000 while paused leaves 59696 - 58000 = 1696 ms of the episode.
        app.seekOnDemand(58000);
        waitFor(() -> app.getOnDemandPosition() == 58000);
        // Resuming lets those last 1.7 seconds play out, so the episode ends and the playlist
        // moves on to index 1.
        app.pauseResumeOnDemand();

        // at its end the next episode plays
        waitFor(() -> playlist.get(1).hqUrl.equals(((AimChromecast) cast).getMediaInfo().getContentId()) && app.isOnDemandPlaying());
        assertEquals(1, app.getOnDemandPlaylistIdx());
    }

    @Test
    public void playlistStationPlaysItsFirstStreamOnTheDevice() throws Exception {
        connect();
        // The hq URL is a .pls playlist, and the device is given the first stream listed in it.
        app.initStream("Listen Hits", null, ContentServer.BASE + "/playlists/hits.pls", null, true, true);
        app.startStreaming();
        waitFor(cast::isLivePlaying);
        assertEquals(ContentServer.BASE + "/live/hits.mp3", ((AimChromecast) cast).getMediaInfo().getContentId());

        GetStreamingUrl urls = new GetStreamingUrl(app);
        // GetStreamingUrl is also called directly: the .m3u yields its single stream, and a
        // playlist with no streams yields an empty result.
        assertEquals(List.of(ContentServer.BASE + "/live/jazz.mp3"), list(urls.getStreamingUrl(ContentServer.BASE + "/playlists/jazz.m3u")));
        assertEquals(List.of(), list(urls.getStreamingUrl(ContentServer.BASE + "/playlists/none.pls")));
    }

    /**
     * Copies the Iterable into a List so that assertEquals can compare it with List.of.
     */
    static List<String> list(Iterable<String> urls) {
        List<String> list = new ArrayList<>();
        urls.forEach(list::add);
        return list;
    }
}
