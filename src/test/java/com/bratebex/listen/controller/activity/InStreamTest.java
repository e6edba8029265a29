/*
 * Checks that an ad cue in a live stream opens the in-stream ad screen, and that the screen closes
 * through its close control, through the back key, or after its duration. The test plays a stream
 * from the server's instream path and captures the activity intent the app starts. It checks that
 * intent's duration extra. It then opens the same intent three times through shown(), which waits
 * until the ad page has loaded into the WebView, and closes each copy a different way.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.open;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;
import stubs.server.InStreamAds;
import stubs.server.Start;

@RunWith(RobolectricTestRunner.class)
public class InStreamTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        TestLaunch.resetManagers();
    }

    @After
    public void tearDown() {
        app().stopStreaming();
        ContentServer.stop();
    }

    /**
     * Opens the activity for the cue and blocks until its WebView has received HTML loaded with a
     * base URL, then checks the page text; every copy of the ad goes through this before it is
     * closed.
     */
    private static InStreamActivity shown(Intent cue) throws Exception {
        InStreamActivity ad = open(cue);
        WebView page = ad.findViewById(R.id.webInStream);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Go ad-free with Listen Premium."));
        return ad;
    }

    @Test
    public void adCueInTheStreamShowsItsPageUntilClosedOrTimedOut() throws Exception {
        TestLaunch.launchMain();
        app().initStream("Listen Hits", "The biggest hits", ContentServer.BASE + "/instream/hits.mp3", ContentServer.BASE + "/instream/hits.mp3", true, true);
        app().startStreaming();
        AtomicReference<Intent> started = new AtomicReference<>();
        // Polls the app's started activities until one targets the ad screen; any other started
        // intent is taken off the queue and not kept.
        waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(InStreamActivity.class.getName())) started.set(next);
            return started.get() != null;
        });
        Intent cue = started.get();
        // The duration extra is the ad's length plus the screen's padding, so the screen stays up
        // a little longer than the ad itself.
        assertEquals(InStreamAds.AD_MS + InStreamActivity.INSTREAM_AD_PADDING_MS, cue.getIntExtra("durationMilliseconds", 0));

        // The second child of the root layout is clicked as the close control.
        InStreamActivity closed = shown(cue);
        ((ViewGroup) closed.findViewById(R.id.root)).getChildAt(1).performClick();
        assertTrue(closed.isFinishing());

        InStreamActivity back = shown(cue);
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());

        InStreamActivity timedOut = shown(cue);
        // After exactly the ad's length the screen is still open because of the padding; a further
        // padding plus 1000 ms of frames passes the full duration, so the screen is finishing.
        Start.frames(InStreamAds.AD_MS);
        assertTrue(!timedOut.isFinishing());
        Start.frames(InStreamActivity.INSTREAM_AD_PADDING_MS + 1000);
        assertTrue(timedOut.isFinishing());
    }
}
