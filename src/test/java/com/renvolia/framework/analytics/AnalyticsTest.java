/*
 * Checks that AimAnalytics event batches reach a local queue endpoint with the expected events,
 * order and grouping. messages keeps only the queue messages carrying this installation's device
 * id. nextBatch reads them one at a time through the sent counter, so each call returns the event
 * types of the next unread batch. setUp clears the cached installation id, giving each test a new
 * id that no earlier test's messages carry.
 */
package com.renvolia.framework.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrolio.kisskube.BauerStreamingService;

import com.renvolia.framework.chromecast.CastTest;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.StartupTest;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Installation;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AnalyticsQueue;
import stubs.server.ContentServer;
import stubs.server.MediaPlayerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AnalyticsTest {

    private MainApplication app;
    /**
     * How many of this installation's messages nextBatch has already read; it is also the index of
     * the next one.
     */
    private int sent;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // A new installation: the applications of earlier tests may still send to the queue
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        ContentServer.start();
    }

    /** The messages of the queue that this installation sent. */
    private List<String> messages() {
        List<String> mine = new ArrayList<>();
        for (String message : AnalyticsQueue.messages("analytics")) {
            if (message.contains("<deviceId>" + Installation.id(app) + "</deviceId>")) {
                mine.add(message);
            }
        }
        return mine;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds. Each round idles the main looper for 100 ms so
        // work posted there can proceed.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The event types of the next message of the queue, in order. */
    private String nextBatch() throws InterruptedException {
        waitFor(() -> messages().size() > sent);
        String message = messages().get(sent++);
        // Each message must be one events envelope. Its types are joined with commas in message
        // order, for example "app.start,advert.didAppear,app.stop" for three events.
        assertTrue(message, message.startsWith("<events version=\"1\"><event>") && message.endsWith("</event></events>"));
        StringBuilder types = new StringBuilder();
        Matcher type = Pattern.compile("<eventType>([^<]*)</eventType>").matcher(message);
        while (type.find()) {
            types.append(types.length() > 0 ? "," : "").append(type.group(1));
        }
        return types.toString();
    }

    @Test
    public void theQueueGetsTheAppStartAndStreamStartOfAPlayedStationInOneBatch() throws Exception {
        StartupTest.startFramework(app);
        // The system's part: the live service the application binds hands out its binder
        MediaPlayerDevice.install();
        // Makes binding to the streaming service succeed, so the application gets the service's
        // binder as the system would hand it out.
        CastTest.bindable(app, new Intent(app, BauerStreamingService.class));
        app.initStream("Listen Hits", "The biggest hits", ContentServer.BASE + "/live/hits.mp3",
                ContentServer.BASE + "/live/hits.mp3", true, true);
        app.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        // Exiting records app.stop and sends the batch. It must start with app.start and
        // stream.start and end with app.stop; other types may lie between.
        app.exit();
        String batch = nextBatch();
        assertTrue(batch, batch.startsWith("app.start,stream.start,") && batch.endsWith(",app.stop"));
    }

    @Test
    public void eventsWaitForTheDispatchAndOnlyEnabledTypesAreSent() throws Exception {
        AimAnalytics analytics = new AimAnalytics(ContentServer.BASE + "/queue/analytics", app);
        // Only these three types are enabled, so streamStart and volumeUp are not sent.
        analytics.initEnabledEventTypes("app.start,advert.didAppear,app.stop");
        analytics.appStart("1.0", "test");
        analytics.streamStart("Listen Hits", AudioMode.LOCAL);
        analytics.advertAppear("listen-live");
        analytics.volumeUp(0.5f);
        // Recorded events are held; nothing reaches the queue before appStop.
        assertEquals(List.of(), messages());
        analytics.appStop();
        assertEquals("app.start,advert.didAppear,app.stop", nextBatch());
    }

    @Test
    public void anEventRecordedWhileASendIsUnderWayGoesWithTheNextSend() throws Exception {
        AimAnalytics analytics;
        // a queue that takes the connection and fails the send only when told
        try (ServerSocket slowQueue = new ServerSocket(0)) {
            analytics = new AimAnalytics("http://127.0.0.1:" + slowQueue.getLocalPort() + "/queue/analytics", app);
            analytics.initEnabledEventTypes("volume.up,app.stop");
            analytics.appStart("1.0", "test");
            // appStop sends on its own thread because the send blocks on this queue.
            Thread stop = new Thread(analytics::appStop);
            stop.start();
            // Once the connection is accepted the send is under way, and the volumeUp recorded now
            // must not join it.
            Socket sending = slowQueue.accept();
            analytics.volumeUp(0.5f);
            // Closing the connection fails this send. Later connections are accepted and closed at
            // once until the socket closes at the end of the try.
            sending.close();
            new Thread(() -> {
                try {
                    while (true) slowQueue.accept().close();
                } catch (IOException e) {
                    // the queue is closed
                }
            }).start();
            // Waits until the stalled appStop has returned before the queue address changes.
            stop.join();
        }
        // Points the analytics at the working queue. The next appStop is expected to send
        // volume.up with a single app.stop.
        ReflectionHelpers.setField(analytics, "amazonSqsUrl", ContentServer.BASE + "/queue/analytics");
        analytics.appStop();
        assertEquals("volume.up,app.stop", nextBatch());
    }
}
