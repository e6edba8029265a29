/*
 * Drives the video event screens under Robolectric against the local content server. It covers the
 * event lists VideoManager builds from the feed, and what VideoEventActivity shows and launches
 * for live, upcoming, on-demand and premium events. It also covers the player keeping its position
 * through pause and recreation, the order of highlights, and the live flow from stopping radio
 * audio, through casting, to the promo. Every test begins from setUp, which waits until event 501
 * has loaded. tearDown stops both kinds of playback before the server goes away.
 */
package com.bratebex.listen.model.video;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.open;
import static com.bratebex.listen.TestLaunch.openNext;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.PremiumActivity;
import com.bratebex.listen.controller.activity.VideoEventActivity;
import com.bratebex.listen.controller.activity.VideoPlayerActivity;
import com.bratebex.listen.controller.activity.VideoPromoActivity;
import com.bratebex.listen.model.DeepLink;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renvolia.framework.chromecast.CastTest;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VideoEventsTest {

    /**
     * Launched in setUp. Tests use it to send deep links and change stations.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the managers are reset and the main screen launches,
        // because the feed awaited below is fetched after launch.
        ContentServer.start();
        TestLaunch.resetManagers();
        main = TestLaunch.launchMain();
        // The feed arrives in the background. Waiting for event 501 means every test sees the
        // loaded events before it opens a screen.
        waitFor(() -> VideoManager.getInstance().getEvent("501") != null);
    }

    @After
    public void tearDown() {
        // Playback is stopped before the server so that a player left running by a test does not
        // keep requesting from it.
        app().stopStreaming();
        app().stopOnDemand();
        ContentServer.stop();
    }

    private VideoEventActivity openEvent(String id) throws Exception {
        // The screen reads its event from the "videoEventItem" extra, taken by id from the feed
        // VideoManager loaded. An id not in the feed puts a null extra.
        Intent intent = new Intent(app(), VideoEventActivity.class).putExtra("videoEventItem", VideoManager.getInstance().getEvent(id));
        return open(intent);
    }

    /**
     * Reduces events to their ids, so order and membership compare as plain string lists.
     */
    private static List<String> ids(List<VideoEventItem> events) {
        List<String> ids = new ArrayList<>();
        for (VideoEventItem event : events) ids.add(event.getId());
        return ids;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachEventShowsItsStateAndTheButtonForIt() throws Exception {
        VideoManager videos = VideoManager.getInstance();
        // All four lists come from one feed: 501 and 502 are featured, 504 is only a livestream
        // and 503 only on demand. The "more" list for 501 leaves 501 out and places the
        // livestreams 502 and 504 before the on-demand 503.
        assertEquals(Arrays.asList("501", "502"), ids(videos.getFeaturedEvents()));
        assertEquals(Arrays.asList("501", "502", "504"), ids(videos.getLivestreamEvents()));
        assertEquals(Arrays.asList("503"), ids(videos.getOnDemandEvents()));
        assertEquals(Arrays.asList("502", "504", "503"), ids(videos.getMoreEvents(videos.getEvent("501"))));

        // Event 501 is live: live badge, watch button carousel and highlight list all appear.
        VideoEventActivity live = openEvent("501");
        assertEquals("Live now", text(live, R.id.txtTitle));
        assertEquals("Watch live", text(live, R.id.txtButton));
        assertTrue(shown(live, R.id.lytLive) && shown(live, R.id.carButton));
        assertTrue(shown(live, R.id.recHighlightItems));

        VideoEventActivity tomorrow = openEvent("502");
        assertTrue(shown(tomorrow, R.id.lytCountdown));
        // Event 502 has not started, so the countdown shows an hours value of 23 with the days
        // label. With no user logged in, the button asks for a login.
        assertEquals("23", text(tomorrow, R.id.txtHoursValue));
        assertEquals("days", text(tomorrow, R.id.txtDays));
        assertEquals("Log in to watch", text(tomorrow, R.id.txtButton));
        // The button starts LoginActivity with showEventFlow set instead of playing anything.
        tomorrow.findViewById(R.id.lytButton).performClick();
        Intent login = shadowOf(tomorrow).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("showEventFlow", false));

        VideoEventActivity onDemand = openEvent("503");
        // Event 503 is a past livestream offered on demand, so the title gives how long it stays
        // available rather than a live state.
        assertEquals("Available for 3 days", text(onDemand, R.id.txtTitle));
        assertEquals("Previous livestream", text(onDemand, R.id.txtEventStreamStatus));

        // Event 504 needs Premium: the premium info and button are shown and the watch carousel is
        // hidden.
        VideoEventActivity premium = openEvent("504");
        assertEquals("This event is for Premium members", text(premium, R.id.txtPremiumInfo));
        assertEquals("Start your free trial", text(premium, R.id.txtPremiumButton));
        assertFalse(shown(premium, R.id.carButton));
        premium.findViewById(R.id.lytPremiumButton).performClick();
        // PremiumActivity is not started at once on click, so pending work runs before the next
        // started activity is read.
        TestLaunch.run(100);
        assertEquals(PremiumActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());

        // Event 505 has ended, so the deep link is expected to end in a toast rather than a
        // screen.
        main.handleDeepLink(new DeepLink(Uri.parse("listen://event/505")));
        assertEquals("This event has ended", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the PlayerView has a player in STATE_READY and returns it. Seeking or reading
     * the position earlier would hit a player still preparing.
     */
    private static Player ready(VideoPlayerActivity player) throws InterruptedException {
        PlayerView viePlayer = player.findViewById(R.id.viePlayer);
        waitFor(() -> viePlayer.getPlayer() != null && viePlayer.getPlayer().getPlaybackState() == Player.STATE_READY);
        return viePlayer.getPlayer();
    }

    @Test
    public void theVideoGoesOnWhereItWasAfterAPauseOrARotation() throws Exception {
        Intent watch = new Intent(app(), VideoPlayerActivity.class).putExtra("videoEventItem", VideoManager.getInstance().getEvent("503"));
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, watch).setup();
        ready(player.get()).seekTo(7000);
        // After pause and resume the position must be at least the 7000 ms sought to. It is not
        // exactly 7000 because playback may have moved on.
        player.pause().resume();
        assertTrue(ready(player.get()).getCurrentPosition() >= 7000);
        // a rotation: the screen is made anew from its saved state
        Bundle state = new Bundle();
        // State is saved before destroy and passed to a fresh controller built with the same
        // intent, so the position must survive recreation too.
        player.pause().stop().saveInstanceState(state).destroy();
        player = Robolectric.buildActivity(VideoPlayerActivity.class, watch).setup(state);
        assertTrue(ready(player.get()).getCurrentPosition() >= 7000);
        // Ends the second activity's lifecycle so its player does not keep running after the test.
        player.pause().stop().destroy();
    }

    @Test
    public void anEventWithoutATypeListsAndUndatedHighlightsComeFirst() throws Exception {
        // Parses a feed straight from JSON without the server. Event 9 has no type field and three
        // videos, one of them without publishedAt.
        VideoEventFeed feed = new VideoEventFeed();
        feed.parseData(new JSONObject("{\"events\":[{\"id\":9,\"videos\":[{\"videoId\":\"march\",\"publishedAt\":\"2021-03-01T10:00:00\"},"
                + "{\"videoId\":\"undated\"},{\"videoId\":\"january\",\"publishedAt\":\"2021-01-01T10:00:00\"}]}]}"));
        VideoEventItem event = feed.getEvent("9");
        // Without a type, the event is not taken for a livestream.
        assertFalse(event.isLivestream());
        List<String> order = new ArrayList<>();
        // Highlights come back sorted: the video without publishedAt first, then the rest by
        // publishedAt ascending. Given as march, undated, january, they come back as undated,
        // january, march.
        for (EventsVideo video : event.getHighlights()) order.add(video.videoId);
        assertEquals(Arrays.asList("undated", "january", "march"), order);
    }

    @Test
    public void watchingLiveStopsTheAudioPlaysTheVideoCastsItAndEndsWithThePromo() throws Exception {
        // Radio must be playing first so the test can show that watching a live video stops it.
        main.changeStation(app().initFeed.getStation("hits"), false);
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING);

        VideoEventActivity event = openEvent("501");
        event.findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser, so the real share intent sits in the started intent's
        // EXTRA_INTENT. Its text joins the event title and its page link.
        Intent share = shadowOf(event).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch Live Lounge on Listen: http://127.0.0.1:8089/pages/live-lounge.html", share.getStringExtra(Intent.EXTRA_TEXT));
        event.findViewById(R.id.lytButton).performClick();
        // The watch intent is kept because the event screen later gets its result through it.
        Intent watch = shadowOf(event).getNextStartedActivity();
        VideoPlayerActivity player = open(watch);
        // Opening the player is expected to take the radio stream out of PLAYING.
        waitFor(() -> app().getCurrentStreamingState() != PlayerState.PLAYING);

        PlayerView viePlayer = player.findViewById(R.id.viePlayer);
        waitFor(() -> viePlayer.getPlayer() != null && viePlayer.getPlayer().getPlaybackState() == Player.STATE_READY);
        // The local player must play the event's own video url and be set to play once ready.
        assertEquals(VideoManager.getInstance().getEvent("501").getVideoUrl(),
                viePlayer.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(viePlayer.getPlayer().getPlayWhenReady());

        // the user picks the cast device in the cast button's chooser
        MediaRouter.RouteInfo device = CastTest.castDevice(player);
        assertEquals("Cast device", device.getName());
        device.select();
        PlayerControlView controls = player.findViewById(R.id.vieVideoControls);
        // Selecting the route swaps the controls' player to a CastPlayer asynchronously. The same
        // url is expected to carry on there while the local PlayerView is hidden.
        waitFor(() -> controls.getPlayer() instanceof CastPlayer);
        assertTrue(controls.getPlayer().isPlaying());
        assertEquals(VideoManager.getInstance().getEvent("501").getVideoUrl(), controls.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.GONE, viePlayer.getVisibility());
        // "Stop casting"
        MediaRouter.getInstance(player).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        waitFor(() -> viePlayer.getVisibility() == View.VISIBLE);
        assertTrue(viePlayer.getPlayer().getPlayWhenReady());

        // Back on the player, then RESULT_OK delivered to the event screen for the watch request,
        // is expected to start VideoPromoActivity.
        player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(event).receiveResult(watch, Activity.RESULT_OK, null);
        assertEquals(VideoPromoActivity.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());
    }
}
