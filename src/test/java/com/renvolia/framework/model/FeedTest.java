/*
 * Tests model Feed against a JDK HttpServer on a free local port: timeouts, reloading a failed
 * unmodified feed, per-URL caching, and routing a feed by host type through DynamicHostManager.
 * TextFeed keeps each response body as text, which the tests compare with what the server sent.
 * The /slow path sleeps for the number of milliseconds in its query, /text echoes its query, and
 * /unmodified always sends the same Last-Modified header and fails only the first GET.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedTest {

    static class TextFeed extends Feed {
        /**
         * volatile because the background update thread writes it while the test thread polls it.
         */
        volatile String text;

        @Override
        public void parseData(InputStream inputStream) {
            text = getTextFromStream(inputStream);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts GET requests to /unmodified, so only the first one gets a 500.
     */
    private final AtomicInteger gets = new AtomicInteger();
    private HttpServer server;
    private String base;

    /** A server whose answers are slow, echo their query, or come from a feed never modified whose first GET fails. */
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the real one once the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        // A cached pool keeps a sleeping /slow handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/slow", ex -> {
            try {
                // For "/slow?20000" the handler sleeps 20000 ms; an interrupt ends the sleep and
                // it still answers.
                Thread.sleep(Long.parseLong(ex.getRequestURI().getQuery()));
            } catch (InterruptedException e) {
            }
            ContentServer.send(ex, 200, "text/plain", "slow");
        });
        server.createContext("/text", ex -> ContentServer.send(ex, 200, "text/plain", ex.getRequestURI().getQuery()));
        server.createContext("/unmodified", ex -> {
            ex.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            // Requests other than GET never fail and are not counted.
            boolean fail = "GET".equals(ex.getRequestMethod()) && gets.getAndIncrement() == 0;
            ContentServer.send(ex, fail ? 500 : 200, "text/plain", "fresh");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private TextFeed feed(String path) {
        TextFeed feed = new TextFeed();
        feed.setUrl(base + path);
        return feed;
    }

    @Test
    public void aStalledServerTimesOutAndTheNextLoadStillRuns() {
        TextFeed feed = feed("/slow?20000");
        feed.setReadTimeout(500);
        feed.setLoadTimeout(1000);
        // A 500 ms read timeout and a 1000 ms load timeout end the load long before the 20 s
        // reply, so it returns false.
        assertFalse(feed.load());
        feed.setUrl(base + "/text?fresh");
        feed.setLoadTimeout(3000);
        // The same instance loads again, showing the timed-out load left it usable.
        assertTrue(feed.load());
        assertEquals("fresh", feed.text);
    }

    @Test
    public void anUnmodifiedFeedWhoseLoadFailedIsLoadedOnTheNextPass() throws Exception {
        TextFeed feed = feed("/unmodified");
        feed.setIgnoreUnmodified(true);
        // The first pass gets a 500 while Last-Modified never changes, and the test expects a
        // later background pass to fetch the body anyway.
        feed.setBackgroundUpdate(true);
        feed.setLoadTimeout(1000);
        feed.startFeed();
        // Waits at most 150 × 100 ms = 15 s, ending early once text is set.
        for (int i = 0; i < 150 && feed.text == null; i++) {
            Thread.sleep(100);
        }
        feed.stopFeed();
        assertEquals("fresh", feed.text);
    }

    @Test
    public void feedsThatDifferOnlyInTheirQueryKeepTheirOwnCachedCopies() {
        TextFeed a = feed("/text?a");
        TextFeed b = feed("/text?b");
        a.setCache(context, true);
        b.setCache(context, true);
        assertTrue(a.load());
        assertTrue(b.load());
        // Loading a from the cache after b was stored still gives "a", so the cache keeps the two
        // queries apart.
        assertTrue(a.loadFromCache());
        assertEquals("a", a.text);
    }

    @Test
    public void aFeedWithAHostTypeGoesToTheFastestHostOnceEachWasTried() throws Exception {
        DynamicHostManager hosts = DynamicHostManager.getInstance();
        hosts.initHosts(context);
        hosts.updateHosts(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<hosts><group name='testHost' defaultTimeout='5' exclusionTimeAfterFailure='60000'>"
                        + "<host name='127.0.0.1'/><host name='localhost'/></group></hosts>"))).getDocumentElement());
        TextFeed feed = new TextFeed();
        feed.setHostType("testHost");
        feed.setUrl(base + "/text?a");
        feed.setUrl(base + "/text?a");
        hosts.setResponseTime("testHost", "http://127.0.0.1/", 10);
        hosts.setResponseTime("testHost", "http://localhost/", 500);
        feed.setUrl(base + "/text?a");
        assertEquals(base + "/text?a", feed.getUrl());
    }
}
