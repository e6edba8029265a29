/*
 * Drives the application's live-stream and on-demand players end to end under Robolectric, against
 * the local content server that setUp starts. setUp also records every AudioEvent and every value
 * the application's monitor hands its observers, so tests can assert on what was reported as well
 * as on the players' state. Each test first registers the services the application will bind with
 * service(), then calls the application, and polls with waitFor until an asynchronous state is
 * reached. tearDown stops both players, destroys every service a test created and stops the
 * server, so each test starts from an idle application.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cyrolio.kisskube.BauerOnDemandService;
import com.cyrolio.kisskube.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.net.Socket;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;
import stubs.server.MediaPlayerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PlayerTest {

    /**
     * Base URL for every feed, stream, episode and advert the tests request.
     */
    static final String SERVER = ContentServer.BASE;

    MainApplication app;
    /**
     * The audio event listener may be called on the players' threads while the test thread
     * iterates in received() or a stream, so a copy-on-write list avoids a
     * ConcurrentModificationException.
     */
    final List<AudioEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Holds whatever the monitor passes to its observers; the tests look in it both for
     * PlayerState values and for exceptions.
     */
    final List<Object> monitored = new CopyOnWriteArrayList<>();
    /**
     * Controllers made by service(), kept so tearDown can destroy each created service.
     */
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MediaPlayerDevice.install();
        // Both listeners are added before any test starts playback, so no early event is missed.
        app.addAudioEventListener(events::add);
        app.monitor.addObserver((o, data) -> monitored.add(data));
    }

    @After
    public void tearDown() {
        // Players are stopped while their services still exist; the server goes last because the
        // players read from it.
        app.stopStreaming();
        app.stopOnDemand();
        services.forEach(ServiceController::destroy);
        ContentServer.stop();
    }

    /** Plays the system's part: the service the application binds is created and hands out its binder. */
    <T extends Service> T service(Class<T> cls) {
        // create() runs the service's onCreate before its binder is taken.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        T service = controller.get();
        // Tells the shadow application to connect a later bindService for an Intent naming cls to
        // this instance's binder, so call service() before whatever makes the application bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Lets the main looper and the players' threads run until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline of 30 s; when it passes, the assertion fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the paused main looper's clock on by 100 ms, running the tasks due,
            // then sleeps 5 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * True once any event recorded so far had both this state and this type.
     */
    boolean received(PlayerState state, AudioEvent.AudioType type) {
        for (AudioEvent e : events) {
            if (e.state == state && e.type == type) return true;
        }
        return false;
    }

    /**
     * Binds the on-demand service, replaces the playlist with the given items, starts the first
     * and returns once it plays; tests use the returned service to deliver commands themselves.
     */
    OnDemandService playEpisodes(OnDemandItem... items) throws Exception {
        OnDemandService service = service(BauerOnDemandService.class);
        app.playlist.clear();
        app.playlist.addAll(List.of(items));
        app.initOnDemand(app.playlist, 0, false);
        app.startOnDemand(0);
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);
        return service;
    }

    /**
     * The length asked of the content server travels as a query parameter: episode("ep1", 40) asks
     * for SERVER + "/episodes/ep1.mp3?seconds=40", which the tests expect to last 40000 ms give or
     * take 1000. The high- and low-quality URLs are the same.
     */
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
        // The chromecast service is registered too, before initFramework.
        service(AimChromecastService.class);
        app.setConfigLocation(SERVER + "/config.xml", 0);
        app.setStationsLocation(SERVER + "/stations.xml", 0);
        app.initFramework(null);
        // Set only after the config and stations feeds have been loaded from the server.
        waitFor(() -> app.frameworkInitialised);

        // The first station of the feed; its name is the "Listen Hits" the notification is checked
        // for below.
        Station station = app.stationsFeed.getStation(0);
        app.initStream(station.getValue("name"), station.getValue("description"),
                station.getValue("hqUrl"), station.getValue("lqUrl"), true, true);
        app.startStreaming();
        // Metadata and the PLAYING state may come in either order, so the wait covers both.
        waitFor(() -> received(PlayerState.METADATA, AudioEvent.AudioType.LIVE)
                && app.getCurrentStreamingState() == PlayerState.PLAYING);

        assertTrue(app.isPlaying());
        assertEquals(PlayerState.PLAYING, app.getCurrentStreamingState());
        assertTrue(monitored.contains(PlayerState.BUFFERING) && monitored.contains(PlayerState.PLAYING));
        AudioEvent title = events.stream().filter(e -> e.state == PlayerState.METADATA).findFirst().get();
        assertEquals("Now playing on hits", title.data.getString("metadata"));
        // The foreground notification carries the station's name as its title and the current
        // metadata as its text.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Listen Hits", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now playing on hits", shown.extras.getString(Notification.EXTRA_TEXT));
        // pauseResumeLive toggles: the first call leaves the stream PAUSED at once, the second
        // resumes it.
        app.pauseResumeLive();
        assertEquals(PlayerState.PAUSED, app.getCurrentStreamingState());
        app.pauseResumeLive();
        assertTrue(app.isPlaying());

        app.stopStreaming();
        assertFalse(app.isPlaying());
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertTrue(received(PlayerState.STOPPED, AudioEvent.AudioType.LIVE));
        // Stopping the stream also takes the service out of the foreground.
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

        // The SEEK_FORWARD event is sent at once; the wait past 21000 ms then shows playback
        // continuing from the new position.
        app.seekOnDemand(20000);
        assertTrue(received(PlayerState.SEEK_FORWARD, AudioEvent.AudioType.ON_DEMAND));
        waitFor(() -> app.getOnDemandPosition() >= 21000);

        // Moving to the next item saves the first item's progress, so its saved position lies
        // between the 21000 ms reached and 30000 ms.
        app.nextOnDemand();
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);
        assertEquals(1, app.playlistIdx);
        assertEquals(1, app.getOnDemandPlaylistIdx());
        assertTrue(app.isOnDemandSelected(app.playlist.get(1)));
        assertTrue(received(PlayerState.NEXT, AudioEvent.AudioType.ON_DEMAND));

        OnDemandInfo saved = app.getOnDemandInfo("ep1");
        assertTrue(saved.toString(), saved.position >= 21000 && saved.position < 30000);
        assertEquals(40000, saved.duration, 1000);
        // The next item's progress is saved as it plays, after PROGRESS events.
        waitFor(() -> received(PlayerState.PROGRESS, AudioEvent.AudioType.ON_DEMAND) && app.getOnDemandInfo("ep2") != null);

        // The playlist index changes as soon as previousOnDemand returns, before playback
        // restarts.
        app.previousOnDemand();
        assertEquals(0, app.playlistIdx);
        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING);
        app.stopOnDemand();
        assertTrue(app.isOnDemandStopped());
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
    }

    @Test
    public void mediaButtonPausesTheEpisode() throws Exception {
        OnDemandService service = playEpisodes(episode("ep3", 30));

        // A media-button broadcast with a PAUSE key, sent explicitly to the receiver class; the
        // receiver is expected to start BauerOnDemandService with the pause action.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(app, com.cyrolio.kisskube.receiver.StreamingIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent command = started.get(started.size() - 1);
        assertEquals(BauerOnDemandService.class.getName(), command.getComponent().getClassName());
        assertEquals("com.cyrolio.kisskube.action.PAUSE_ONDEMAND", command.getAction());
        // The shadow application only records started services and does not run them, so the test
        // hands the intent to onStartCommand itself.
        service.onStartCommand(command, 0, 1);

        assertTrue(app.isOnDemandPaused());
        assertFalse(app.isOnDemandPlaying());
        assertEquals(PlayerState.PAUSED, app.getPlayerState());
    }

    @Test
    public void preRollPlaysOnceBeforeTheStream() throws Exception {
        String preRoll = SERVER + "/adverts/advert.wav";
        // the device tells an MP3's length only: the advert's is given
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preRoll), new ShadowMediaPlayer.MediaInfo(2000, 0));
        service(BauerStreamingService.class);
        app.initStream("Listen Rock", "Rock all day", SERVER + "/live/rock.mp3", SERVER + "/live/rock.mp3", true, true);
        app.setPreRollUrl(preRoll);
        app.startStreaming();
        // While the advert plays the state is PRE_ROLL_STARTED and the live stream is not yet
        // playing.
        waitFor(app::isPreRollPlaying);
        assertEquals(PlayerState.PRE_ROLL_STARTED, app.getPlayerState());
        assertFalse(app.isPlaying());

        waitFor(() -> app.getCurrentStreamingState() == PlayerState.PLAYING);
        assertFalse(app.isPreRollPlaying());
        // The advert started before the stream last reached PLAYING.
        assertTrue(monitored.indexOf(PlayerState.PRE_ROLL_STARTED) < monitored.lastIndexOf(PlayerState.PLAYING));
        app.stopStreaming();
        // Restarting the stream must not play the advert again: one PRE_ROLL_STARTED event in all.
        app.startStreaming();
        waitFor(() -> app.getCurrentStreamingState() == PlayerState.PLAYING);
        assertEquals(1, events.stream().filter(e -> e.state == PlayerState.PRE_ROLL_STARTED).count());
    }

    @Test
    public void aStreamThatFailsIsReportedAndStopped() throws Exception {
        service(BauerStreamingService.class);
        // A URL the server does not serve, with no low-quality fallback.
        app.initStream("Nowhere", null, SERVER + "/live-nowhere.mp3", null, true, true);
        app.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.STOPPED);
        assertTrue(received(PlayerState.ERROR, AudioEvent.AudioType.LIVE));
        // The failure reaches the monitor as an exception as well as an ERROR event.
        assertTrue(monitored.stream().anyMatch(data -> data instanceof Exception));
        assertFalse(app.isPlaying());
    }

    @Test
    public void theProxyClosesThePlayersConnectionWhenTheStreamCannotBeReached() throws Exception {
        StreamProxy proxy = new StreamProxy();
        proxy.init();
        proxy.start();
        // The 5 s read timeout makes the read throw instead of hanging if the proxy keeps the
        // connection open.
        try (Socket player = new Socket("127.0.0.1", proxy.getPort())) {
            player.setSoTimeout(5000);
            // The request path names the upstream URL, one on port 1 of this machine that the test
            // expects the proxy to fail to connect to.
            player.getOutputStream().write("GET /http://127.0.0.1:1/live.mp3 HTTP/1.0\r\n\r\n".getBytes());
            // -1 means the proxy closed the connection without sending a byte.
            assertEquals(-1, player.getInputStream().read());
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void anEpisodePreRollThatCannotBeOpenedLeavesTheEpisodeToPlay() throws Exception {
        playEpisodes(episode("ep4", 30));
        // The advert is set only after the first start, so the restart tries to open it.
        app.onDemandServiceBinder.setPreRollUrl(SERVER + "/adverts/missing.wav");
        app.startOnDemand(0);
        waitFor(() -> !app.isPreRollPlaying() && app.getCurrentOnDemandState() == PlayerState.PLAYING);
    }

    @Test
    public void episodesPlayToTheirEndThenTheNextAndThePlaylistStops() throws Exception {
        playEpisodes(episode("a", 3), episode("b", 3));
        // Three-second episodes: the first plays to its end and the second starts on its own.
        waitFor(() -> app.playlistIdx == 1 && app.getCurrentOnDemandState() == PlayerState.PLAYING);
        // A finished episode is saved with its position equal to its duration.
        assertEquals(app.getOnDemandInfo("a").duration, app.getOnDemandInfo("a").position);

        waitFor(() -> app.getCurrentOnDemandState() == PlayerState.STOPPED);
        assertEquals(app.getOnDemandInfo("b").duration, app.getOnDemandInfo("b").position);
        // The index stays on the last item once the playlist stops.
        assertEquals(1, app.getOnDemandPlaylistIdx());
        assertFalse(app.isOnDemandPlaying());
    }

    @Test
    public void unpluggedHeadphonesAndCallsPauseAndTheNotificationOrTheCallsEndResumes() throws Exception {
        OnDemandService service = playEpisodes(episode("c", 600));
        // Unplugged headphones: the ACTION_AUDIO_BECOMING_NOISY broadcast is delivered on idle and
        // pauses the episode.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isOnDemandPaused());

        Notification shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(OnDemandServiceBinder.NOTIFICATION_ID);
        // The "Play" action of the paused episode's notification; its saved intent is given to
        // onStartCommand, as the shadow does not send pending intents to the service.
        Notification.Action play = List.of(shown.actions).stream().filter(a -> a.title.equals("Play")).findFirst().get();
        service.onStartCommand(shadowOf(play.actionIntent).getSavedIntent(), 0, 1);
        assertTrue(app.isOnDemandPlaying());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The shadow notifies call-state listeners during setCallState, so the state can be
        // asserted right after each call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(app.isOnDemandPaused());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(app.isOnDemandPlaying());
    }
}
