/*
 * Checks how DeepLink turns a parsed Uri into an action, up to two path segments, a play flag and
 * a page address. Robolectric is used so that android.net.Uri really parses.
 */
package com.bratebex.listen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void actionAndSegmentsComeFromTheLink() {
        // The host picks the action. The two path segments after it fill segment1 and segment2,
        // and the query parameter play=true sets play.
        DeepLink episode = new DeepLink(Uri.parse("listen://listen-again/101/5001?play=true"));
        assertEquals(DeepLink.Action.LISTEN_AGAIN, episode.action);
        assertEquals("101", episode.segment1);
        assertEquals("5001", episode.segment2);
        assertTrue(episode.play);

        // Here play comes from a trailing "play" path segment instead of a query parameter, so
        // both forms are expected to set the flag.
        DeepLink radio = new DeepLink(Uri.parse("listen://radio/rock/play"));
        assertEquals(DeepLink.Action.RADIO, radio.action);
        assertTrue(radio.play);

        // With no path, segment1 falls back to the host itself and segment2 stays null.
        DeepLink shows = new DeepLink(Uri.parse("listen://podcast"));
        assertEquals("podcast", shows.segment1);
        assertEquals(shows.getHost(), shows.segment1);
        assertNull(shows.segment2);
        assertFalse(shows.play);

        // An unknown host maps to Action.NONE rather than failing.
        assertEquals(DeepLink.Action.NONE, new DeepLink(Uri.parse("listen://nowhere")).action);
    }

    @Test
    public void webPagesComeFromTheUrlParameterOrTheLinkItself() {
        // The url parameter arrives percent-encoded, and getUrl is expected to return it decoded.
        assertEquals("http://127.0.0.1:8089/pages/promo.html",
                new DeepLink(Uri.parse("listen://login?url=http%3A%2F%2F127.0.0.1%3A8089%2Fpages%2Fpromo.html")).getUrl());
        // A plain http link is itself the page: the action is WEB and getUrl returns the whole
        // link.
        DeepLink web = new DeepLink(Uri.parse("http://127.0.0.1:8089/pages/promo.html"));
        assertEquals(DeepLink.Action.WEB, web.action);
        assertEquals("http://127.0.0.1:8089/pages/promo.html", web.getUrl());
    }
}
