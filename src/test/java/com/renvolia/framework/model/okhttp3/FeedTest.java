/*
 * Tests okhttp3 Feed against ContentServer: a load keeps the body and headers and stores a cached
 * copy, a later load with the server stopped reads that copy without an error, and a URL never
 * cached fails with one error. A running feed that gives up notifies its observers with an
 * exception and stops. TextFeed records the body, the headers and how many errors it was told of.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedTest {

    static class TextFeed extends Feed {
        String text;
        Headers headers;
        int errors;

        @Override
        public void handleHeaders(Headers headers) {
            this.headers = headers;
        }

        @Override
        public void parseData(InputStream inputStream) {
            text = getTextFromStream(inputStream);
        }

        @Override
        public void handleError(int errorCode) {
            errors++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    private TextFeed feed(String path) {
        TextFeed feed = new TextFeed();
        // Every feed caches in the app context, so a new feed with the same URL finds the copy an
        // earlier one stored.
        feed.setCache(context, true);
        feed.setUrl(ContentServer.BASE + path);
        return feed;
    }

    @Test
    public void loadsFromTheServerAndFallsBackToTheCachedCopy() throws Exception {
        ContentServer.start();
        TextFeed online = feed("/stations.xml");
        assertTrue(online.load());
        assertTrue(online.text.contains("Listen Hits"));
        assertTrue(online.headers.get("Content-Type").startsWith("text/xml"));

        // With the server stopped, the same URL can only be served from the cache.
        ContentServer.stop();
        TextFeed offline = feed("/stations.xml");
        assertTrue(offline.load());
        assertEquals(online.text, offline.text);
        // A cache hit counts no error.
        assertEquals(0, offline.errors);

        TextFeed uncached = feed("/epg.xml");
        assertFalse(uncached.load());
        // Nothing was cached for epg.xml, so the load fails and handleError runs once.
        assertEquals(1, uncached.errors);
    }

    @Test
    public void runningFeedTellsObserversOnceItRunsOutOfRetries() throws Exception {
        TextFeed feed = feed("/missing.xml");
        // With 0 allowed load errors, the first failure ends the feed.
        feed.setMaxLoadErrors(0);
        CountDownLatch told = new CountDownLatch(1);
        AtomicReference<Object> data = new AtomicReference<>();
        feed.addObserver((o, arg) -> {
            data.set(arg);
            told.countDown();
        });
        feed.startFeed();
        // Waits up to 20 s for the single notification.
        assertTrue(told.await(20, TimeUnit.SECONDS));
        // The class must be Exception itself, not a subclass.
        assertEquals(Exception.class, data.get().getClass());
        // The feed is no longer running after it gives up.
        assertFalse(feed.feedRunning);
    }
}
