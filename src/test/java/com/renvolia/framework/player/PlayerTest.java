package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyrolio.kisskube.BauerOnDemandService;
import com.cyrolio.kisskube.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PlayerTest {

    static final String SERVER = ContentServer.BASE;

    MainApplication app;
    final List<AudioEvent> events = new CopyOnWriteArrayList<>();
    final List<Object> monitored = new CopyOnWriteArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);
        OnDemandService.setAudioLibrary(AudioService.AudioLibrary.EXO);
        app.addAudioEventListener(events::add);
        app.monitor.addObserver((o, data) -> monitored.add(data));
    }

    @After
    public void tearDown() {
        app.stopStreaming();
        app.stopOnDemand();
        services.forEach(ServiceController::destroy);
        ContentServer.stop();
    }

    /** Plays the system's part: the service the application binds is created and hands out its binder. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        T service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Lets the main looper and the players' threads run until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    boolean received(PlayerState state, AudioEvent.AudioType type) {
        for (AudioEvent e : events) {
            if (e.state == state && e.type == type) return true;
        }
        return false;
    }

    static OnDemandItem episode(String id, int seconds) {
        OnDemandItem item = new OnDemandItem();
        item.id = id;
        item.title = "Episode " + id;
        item.hqUrl = SERVER + "/episodes/" + id + ".mp3?seconds=" + seconds;
        item.lqUrl = item.hqUrl;
        return item;
    }

    @Test
    public void stationFromTheFeedPlaysWithItsTitleAndStops() throws Exception {
        BauerStreamingService service = service(BauerStreamingService.class);
        service(AimChromecastService.class);
        app.setConfigLocation(SERVER + "/config.xml", 0);
        app.setStationsLocation(SERVER + "/stations.xml", 0);
        app.initFramework(null);
        waitFor(() -> app.frameworkInitialised);

        Station station = app.stationsFeed.getStation(0);
        app.initStream(station.getValue("name"), station.getValue("description"),
                station.getValue("hqUrl"), station.getValue("lqUrl"), true, true);
        app.startStreaming();
        waitFor(() -> received(PlayerState.METADATA, AudioEvent.AudioType.LIVE)
                && app.getCurrentStreamingState() == PlayerState.PLAYING);

        assertTrue(app.isPlaying());
        assertEquals(PlayerState.PLAYING, app.getCurrentStreamingState());
        assertTrue(monitored.contains(PlayerState.BUFFERING) && monitored.contains(PlayerState.PLAYING));
        AudioEvent title = events.stream().filter(e -> e.state == PlayerState.METADATA).findFirst().get();
        assertEquals("Now playing on hits", title.data.getString("metadata"));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Listen Hits", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now playing on hits", shown.extras.getString(Notification.EXTRA_TEXT));

        app.stopStreaming();
        assertFalse(app.isPlaying());
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertTrue(received(PlayerState.STOPPED, AudioEvent.AudioType.LIVE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playlistPlaysSeeksSkipsToTheNextAndSavesProgress() throws Exception {
        service(BauerOnDemandService.class);
        app.playlist.clear();
        app.playlist.add(episode("ep1", 40));
        app.playlist.add(episode("ep2", 40));
        app.initOnDemand(app.playlist, 0, false);
        app.startOnDemand(0);
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);
        assertTrue(app.isOnDemandPlaying());
        assertEquals(40000, app.getOnDemandDuration(), 1000);

        app.seekOnDemand(20000);
        assertTrue(received(PlayerState.SEEK_FORWARD, AudioEvent.AudioType.ON_DEMAND));
        waitFor(() -> app.getOnDemandPosition() >= 21000);

        app.nextOnDemand();
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);
        assertEquals(1, app.playlistIdx);
        assertEquals(1, app.getOnDemandPlaylistIdx());
        assertTrue(app.isOnDemandSelected(app.playlist.get(1)));
        assertTrue(received(PlayerState.NEXT, AudioEvent.AudioType.ON_DEMAND));

        OnDemandInfo saved = app.getOnDemandInfo("ep1");
        assertTrue(saved.toString(), saved.position >= 21000 && saved.position < 30000);
        assertEquals(40000, saved.duration, 1000);
        waitFor(() -> received(PlayerState.PROGRESS, AudioEvent.AudioType.ON_DEMAND) && app.getOnDemandInfo("ep2") != null);
    }

    @Test
    public void mediaButtonPausesTheEpisode() throws Exception {
        BauerOnDemandService service = service(BauerOnDemandService.class);
        app.playlist.clear();
        app.playlist.add(episode("ep3", 30));
        app.initOnDemand(app.playlist, 0, false);
        app.startOnDemand(0);
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(app, com.cyrolio.kisskube.receiver.StreamingIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent command = started.get(started.size() - 1);
        assertEquals(BauerOnDemandService.class.getName(), command.getComponent().getClassName());
        assertEquals("com.cyrolio.kisskube.action.PAUSE_ONDEMAND", command.getAction());
        service.onStartCommand(command, 0, 1);

        assertTrue(app.isOnDemandPaused());
        assertFalse(app.isOnDemandPlaying());
        assertEquals(PlayerState.PAUSED, app.getPlayerState());
    }
}
