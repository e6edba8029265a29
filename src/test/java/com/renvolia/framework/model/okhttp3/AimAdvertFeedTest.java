/*
 * Tests advert scheduling: the okhttp3 AimAdvertFeed, the model AimAdvertFeed and AimAdvert must
 * agree on whether an advert is due by weekday, time and date window. The daily throttle and the
 * minimum gap are counted in adSettings, which getDueAdvert uses to pick the first advert allowed
 * to show. setUp empties adSettings so counts start at zero, and tearDown restores the default
 * time zone that localTime replaces. Other tests cover replacing parsed adverts on a failed load
 * and caching advert audio.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.DynamicHostManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AimAdvertFeedTest {

    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AimAdvertFeed feed;

    @Before
    public void setUp() {
        DynamicHostManager.getInstance().initHosts(RuntimeEnvironment.getApplication());
        feed = new AimAdvertFeed(RuntimeEnvironment.getApplication());
        feed.adSettings.deleteAll();
        // Saving the emptied settings drops display counts left on storage by earlier tests.
        feed.adSettings.save();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local time now the given weekday at the given hour, through the default zone. */
    private static void localTime(int dayOfWeek, int hour) {
        long now = System.currentTimeMillis();
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        local.setTimeInMillis(now);
        local.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        local.set(Calendar.HOUR_OF_DAY, hour);
        local.set(Calendar.MINUTE, 0);
        // The offset is how far the chosen moment is from now: if now is Wednesday 10:20 UTC and
        // Tuesday 12 is asked, it is -22 h 20 min, so the local clock reads Tuesday 12:00; it fits
        // in an int because the gap is under a week.
        TimeZone.setDefault(new SimpleTimeZone((int) (local.getTimeInMillis() - now), "Test"));
    }

    private static JSONObject json(String text) throws Exception {
        // Single quotes become double quotes, so JSON can be written inline in Java strings.
        return new JSONObject(text.replace('\'', '"'));
    }

    /** Whether both feeds and the advert itself let the advert show now, without counting it. */
    private boolean[] due(String advert) throws Exception {
        // The order is the okhttp3 feed, the model feed, then the advert itself.
        return new boolean[] {
                feed.isAdvertValid(json(advert), false),
                new com.renvolia.framework.model.AimAdvertFeed(RuntimeEnvironment.getApplication()).isAdvertValid(json(advert), false),
                new AimAdvert(json(advert)).isValid(feed.adSettings, false)};
    }

    @Test
    public void daysAndTimesAgreeAcrossTheFeedsAndTheAdvert() throws Exception {
        boolean[] yes = {true, true, true};
        boolean[] no = {false, false, false};
        localTime(Calendar.TUESDAY, 12);
        assertArrayEquals(yes, due("{'id':'a','days':'mon,tue,wed'}"));
        assertArrayEquals(no, due("{'id':'a','days':'sat,sun'}"));
        // Local time is 12:00, which falls between 11:30 and 12:30.
        assertArrayEquals(yes, due("{'id':'a','time':{'start':'11:30','end':'12:30'}}"));
        assertArrayEquals(no, due("{'id':'a','time':{'start':'13:00','end':'14:00'}}"));
        assertArrayEquals(yes, due("{'id':'a','startDate':'2000-01-01T00:00:00Z','endDate':'2999-01-01T00:00:00Z'}"));
        assertArrayEquals(no, due("{'id':'a','startDate':'2000-01-01T00:00:00Z','endDate':'2001-01-01T00:00:00Z'}"));
        // A window that has not started yet is not due.
        assertArrayEquals(no, due("{'id':'a','startDate':'2999-01-01T00:00:00Z','endDate':'2999-12-31T00:00:00Z'}"));
        localTime(Calendar.SATURDAY, 9);
        // Both the day list and the time window must hold at Saturday 09:00.
        assertArrayEquals(yes, due("{'id':'a','days':'sat,sun','time':{'start':'08:00','end':'10:00'}}"));
        assertArrayEquals(no, due("{'id':'a','days':'mon,tue,wed'}"));
    }

    @Test
    public void displaysAreCountedPerDayAndSpacedByTheGap() throws Exception {
        AimAdvert twiceADay = new AimAdvert(json("{'id':'twice','dailyThrottle':'2'}"));
        assertTrue(twiceADay.isValid(feed.adSettings, true));
        assertTrue(twiceADay.isValid(feed.adSettings, true));
        // With dailyThrottle 2, the third counted check on the same day fails.
        assertFalse(twiceADay.isValid(feed.adSettings, true));
        // A new day starts the count again, also when another advert shows first that day
        feed.adSettings.set("twiceLastDisplayDay", System.currentTimeMillis() / 86400000 - 1);
        feed.adSettings.save();
        // Another advert counted first must not stop the new day's count for "twice".
        assertTrue(new AimAdvert(json("{'id':'other'}")).isValid(feed.adSettings, true));
        assertArrayEquals(new boolean[] {true, true, true}, due("{'id':'twice','dailyThrottle':'2'}"));
        assertTrue(twiceADay.isValid(feed.adSettings, true));

        AimAdvert spaced = new AimAdvert(json("{'id':'spaced','minimumAdGap':'300'}"));
        // With minimumAdGap 300 a counted showing is allowed, and the next one at once is refused.
        assertTrue(spaced.isValid(feed.adSettings, true));
        assertFalse(spaced.isValid(feed.adSettings, true));
        // The last display time is in seconds, 301 s ago, one second past the gap.
        feed.adSettings.set("spacedLastDisplayTime", System.currentTimeMillis() / 1000 - 301);
        feed.adSettings.save();
        assertTrue(spaced.isValid(feed.adSettings, false));
    }

    @Test
    public void theDueAdvertIsTheFirstThatMayShowAndIsCounted() throws Exception {
        // "later" has days 'none' and is never due; "once" and "next" may each show once a day.
        feed.parseData(json("{'adUnits':[{'adverts':[{'id':'later','days':'none'},"
                + "{'id':'once','dailyThrottle':'1'},{'id':'next','dailyThrottle':'1'}]}]}"));
        assertEquals("once", feed.getDueAdvert().getId());
        assertEquals("next", feed.getDueAdvert().getId());
        // getDueAdvert counts each pick, so once both are used up nothing is due.
        assertNull(feed.getDueAdvert());
    }

    @Test
    public void theFeedFallsBackToTheBundledAdvertsWhenTheServerHasNone() throws Exception {
        ContentServer.start();
        // The advert "old" is parsed first, then a load from a missing URL with R.raw.adverts as
        // the bundled resource.
        feed.parseData(json("{'adUnits':[{'adverts':[{'id':'old'}]}]}"));
        feed.load(RuntimeEnvironment.getApplication(), ContentServer.BASE + "/adverts/missing.json", R.raw.adverts);
        // The test expects the earlier "old" advert to be gone, leaving no ad units.
        assertTrue(feed.getAdUnits().isEmpty());
        assertNull(feed.getDueAdvert());
    }

    @Test
    public void audioIsCachedAndItsPathPosted() throws Exception {
        ContentServer.start();
        feed.init(RuntimeEnvironment.getApplication());
        // Capacity 2 matches the two requests below; add would throw if more were posted.
        BlockingQueue<Object> posted = new ArrayBlockingQueue<>(2);
        // Null data is turned into "none", since the queue does not accept null.
        feed.addObserver((o, data) -> posted.add(data == null ? "none" : data));

        feed.requestAudio(ContentServer.BASE + "/adverts/advert.wav");
        // Waits up to 10 s for the path of the cached audio file.
        String path = (String) posted.poll(10, TimeUnit.SECONDS);
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(Files.readAllBytes(new File(ContentServer.DATA, "adverts/advert.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        feed.requestAudio(ContentServer.BASE + "/adverts/missing.wav");
        // A missing file is posted as null, seen here as "none".
        assertEquals("none", posted.poll(10, TimeUnit.SECONDS));
    }
}
