/*
 * Covers the secondary screens reached from the main screen: the station menu and its browser
 * pages, the episode menu's share, subscribe and sleep timer, the screen-reader announcement of
 * the stations tab, region choice and how it persists, and car mode. Each test launches the main
 * screen against the local server. Most steps follow the app into the activity it just started
 * with openNext, or open one directly from an intent. Helpers play a station and wait for it,
 * build a ten-minute episode from the first show's feed, and pick a region on the region screen.
 * Both kinds of playback stop after each test, before the server stops.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.openNext;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.fragment.AllStationsFragment;
import com.bratebex.listen.controller.fragment.RegionFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        TestLaunch.resetManagers();
        main = TestLaunch.launchMain();
    }

    @After
    public void tearDown() {
        app().stopStreaming();
        app().stopOnDemand();
        ContentServer.stop();
    }

    private void play(String stationId) throws InterruptedException {
        // Returns only once the player is playing and the app's current station has the id asked
        // for.
        main.changeStation(app().initFeed.getStation(stationId), false);
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING && stationId.equals(app().currentStation.getId()));
    }

    /** The first episode of the first show, made ten minutes long. */
    private static AudibleOnDemandItem longEpisode() throws Exception {
        ShowItem show = app().showsFeed.getShows().get(0);
        AudiblesFeed episodes = new AudiblesFeed();
        episodes.setShow(show);
        episodes.setUrl(APIManager.getAudiblesUrl(show));
        // load() reports whether the feed loaded, so a failed load fails the test here rather than
        // at the list access.
        assertTrue(episodes.load());
        AudibleOnDemandItem episode = episodes.getAudibles().get(0).toAudibleOnDemandItem();
        // The low-quality URL is overwritten with the high-quality one plus the seconds=600 query,
        // so both qualities play the same 600-second stream, which is long enough for a two-minute
        // sleep timer.
        episode.hqUrl = episode.lqUrl = episode.hqUrl + "?seconds=600";
        return episode;
    }

    @Test
    public void stationMenuOpensThePlaylistPageWithTheAppHeader() throws Exception {
        main.startStationMoreActivity("hits");
        StationMoreActivity more = openNext();
        ((View) more.findViewById(R.id.txtPlaylist).getParent()).performClick();
        // The click goes to the playlist text's parent row; it must close the menu and open a
        // browser page.
        assertTrue(more.isFinishing());
        BrowserActivity page = openNext();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webPage));
        // The page must load the station's playlist URL from the app stations feed and send an
        // APP_VIEW header of "true".
        assertEquals(app().appStationsFeed.getStationListItem("hits").stationPlaylistUrl, web.getLastLoadedUrl());
        assertEquals("true", web.getLastAdditionalHttpHeaders().get("APP_VIEW"));
    }

    @Test
    public void stationMenuOpensTheScheduleOfAStationWithoutABrandColour() throws Exception {
        // The brand colour is cleared on the all-stations feed's item, and the schedule URL is
        // checked against that same feed, not the app stations feed.
        app().allStationsFeed.getStationListItem("hits").stationBrandColour = null;
        main.startStationMoreActivity("hits");
        StationMoreActivity more = openNext();
        ((View) more.findViewById(R.id.txtSchedule).getParent()).performClick();
        assertTrue(more.isFinishing());
        BrowserActivity page = openNext();
        assertEquals(app().allStationsFeed.getStationListItem("hits").stationScheduleURL, shadowOf((WebView) page.findViewById(R.id.webPage)).getLastLoadedUrl());
    }

    @Test
    public void browserOpensOutsideOnlyThePageItShows() throws Exception {
        String url = app().appStationsFeed.getStationListItem("hits").stationPlaylistUrl;
        // One browser shows a URL and the other raw HTML; the started-activity queue is cleared so
        // that only the two button presses below can add to it.
        BrowserActivity page = TestLaunch.open(new Intent(app(), BrowserActivity.class).putExtra("url", url));
        BrowserActivity html = TestLaunch.open(new Intent(app(), BrowserActivity.class).putExtra("html", "<p>Listen</p>"));
        shadowOf(app()).clearNextStartedActivities();
        html.onOpenExternalButtonListener(null);
        // For the HTML page nothing is started; for the URL page the started intent carries that
        // same URL as its data.
        assertNull(shadowOf(html).getNextStartedActivity());
        page.onOpenExternalButtonListener(null);
        assertEquals(url, shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void episodeMenuOpenedBeforeTheAppIsSetUpIgnoresShareAndSubscribe() throws Exception {
        // With the framework marked uninitialised, the menu's share and subscribe rows must start
        // nothing.
        app().frameworkInitialised = false;
        OnDemandMoreActivity more = TestLaunch.open(new Intent(app(), OnDemandMoreActivity.class));
        // Earlier started activities are cleared so the check below sees only what the two clicks
        // start.
        shadowOf(app()).clearNextStartedActivities();
        ((View) more.findViewById(R.id.txtShare).getParent()).performClick();
        ((View) more.findViewById(R.id.txtSubscription).getParent()).performClick();
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void stationsTabIsAnnouncedToAScreenReader() throws Exception {
        AccessibilityManager accessibility = (AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With the shadow accessibility manager enabled, sent events are recorded; the first text
        // of the last event must name the stations page.
        shadowOf(accessibility).setEnabled(true);
        main.onStationsButtonListener(null);
        List<AccessibilityEvent> sent = shadowOf(accessibility).getSentAccessibilityEvents();
        assertEquals("Stations page", sent.get(sent.size() - 1).getText().get(0).toString());
    }

    @Test
    public void episodeMenuSleepTimerPausesTheEpisodeAfterTwoMinutes() throws Exception {
        app().playAudibleOnDemand(longEpisode());
        waitFor(() -> app().isOnDemandPlaying());
        OnDemandMoreActivity more = TestLaunch.open(new Intent(app(), OnDemandMoreActivity.class));
        ((View) more.findViewById(R.id.txtSleepTimer).getParent()).performClick();
        // Clicking the sleep timer row's parent opens the sleep screen, taken here with openNext.
        SleepActivity sleep = openNext();
        EditText edtTime = sleep.findViewById(R.id.edtTime);
        // typing 2 over the second digit
        edtTime.getText().insert(1, "2");
        // After the insert the field must read 02:00, which the set button turns into 120 seconds
        // remaining.
        assertEquals("02:00", edtTime.getText().toString());
        sleep.findViewById(R.id.btnSet).performClick();
        assertEquals(120, app().sleepTimerSecondsRemaining);

        // Each pass advances one second in two parts: 1000 / 50 = 20 ms through run, then 980 ms
        // by idling the main looper. The 119 passes reach 119 seconds, one second short of the
        // timer.
        for (int second = 0; second < 119; second++) {
            run(1000 / 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - 1000 / 50));
        }
        // At 119 seconds the episode still plays; two more seconds pass the 120-second mark, so
        // the episode must be paused and the remaining time reset to -1.
        assertTrue(app().isOnDemandPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(app().isOnDemandPaused());
        assertEquals(-1, app().sleepTimerSecondsRemaining);
    }

    @Test
    public void regionChosenIsKeptAfterARestart() throws Exception {
        // The stations tab opens, then the action button on its fourth row (adapter position 3)
        // must replace it with the all-stations list; each run(200) lets the fragment change
        // settle.
        main.onStationsButtonListener(null);
        run(200);
        RecyclerView stations = TestLaunch.shown(main, StationsFragment::getInstance).getView().findViewById(R.id.recItems);
        waitFor(() -> stations.findViewHolderForAdapterPosition(3) != null);
        stations.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btnAction).performClick();
        run(200);
        Fragment all = main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
        assertTrue(all instanceof AllStationsFragment);
        RecyclerView allStations = all.getView().findViewById(R.id.recItems);
        waitFor(() -> allStations.findViewHolderForAdapterPosition(3) != null);
        // Clicking the fourth all-stations row opens the region screen, where chooseRegion picks
        // the second entry.
        allStations.findViewHolderForAdapterPosition(3).itemView.performClick();

        chooseRegion(1, "Listen Country South");
        // Choosing Listen Country South must start playing its station, country_south.
        waitFor(() -> app().isPlaying() && "country_south".equals(app().currentStation.getId()));

        // a restart: the saved choice and the init feed loaded again
        app().locationSettings = new Settings();
        // The location settings are reloaded from the LocationSettings store and a new init feed
        // is loaded, so the country split below reflects only what was saved.
        app().locationSettings.load(app(), "LocationSettings");
        InitFeed initFeed = new InitFeed();
        initFeed.setUrl(APIManager.getInitUrl(null, "-1"));
        assertTrue(initFeed.load());
        // The country split's root station must resolve to the saved region and report that a
        // location is set.
        StationItem country = initFeed.getRootStationForSplit("country");
        assertEquals("country_south", country.getId());
        assertTrue(country.isLocationSet());

        // chosen from the settings, the region shows there when the main screen comes back
        main.onSettingsButtonListener(null);
        run(200);
        // The settings region button must show the saved region; clicking it opens the region
        // screen again, where the first entry is chosen.
        Button btnRegion = TestLaunch.shown(main, SettingsFragment::getInstance).getView().findViewById(R.id.btnRegion);
        assertEquals("Region: Listen Country South", btnRegion.getText().toString());
        btnRegion.performClick();
        chooseRegion(0, "Listen Country North");
        // Activity's performPause and performResume are called by reflection to run the main
        // screen's pause and resume; performResume takes a boolean and a reason string. After the
        // resume, the button must show the new region.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "region closed"));
        assertEquals("Region: Listen Country North", btnRegion.getText().toString());
    }

    /** Picks a region on the region screen that the app opened, which closes it. */
    private void chooseRegion(int position, String name) throws Exception {
        RegionActivity region = openNext();
        run(200);
        // The region screen can hold more than one RegionFragment; the one whose alphabetical
        // argument is false is used, and the last match wins. Every RegionFragment here must have
        // arguments.
        RegionFragment regions = null;
        for (Fragment page : region.getSupportFragmentManager().getFragments()) {
            if (page instanceof RegionFragment && !page.getArguments().getBoolean("alphabetical")) regions = (RegionFragment) page;
        }
        // The fragment's root view is the ListView itself, and the adapter item at the position is
        // the region's display name.
        ListView list = (ListView) regions.getView();
        assertEquals(name, list.getAdapter().getItem(position));
        // performItemClick with a null view and the position as the id fires the list's item
        // listener, which must close the region screen.
        list.performItemClick(null, position, position);
        assertTrue(region.isFinishing());
    }

    @Test
    public void episodeMenuAsksALoggedOutUserToLogInToSubscribe() throws Exception {
        ShowItem show = app().showsFeed.getShows().get(0);
        app().playAudibleOnDemand(longEpisode());
        OnDemandMoreActivity more = TestLaunch.open(new Intent(app(), OnDemandMoreActivity.class));
        // The menu's title must be the show's title, not the episode's.
        assertEquals(show.title, ((TextView) more.findViewById(R.id.txtTitle)).getText().toString());

        ((View) more.findViewById(R.id.txtSubscription).getParent()).performClick();
        // Subscribing while logged out must start the login screen for a result with request code
        // 1234 and record no subscription.
        ShadowActivity.IntentForResult login = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1234, login.requestCode);
        assertFalse(SubscriptionsManager.getInstance().hasSubscription(show));
    }

    @Test
    public void carModeStepsToTheNextStationAndTurnsTheVolumeUp() throws Exception {
        // Starting from hits, next must step to rock and previous back to hits, each waited on
        // until it plays.
        play("hits");
        CarModeActivity car = TestLaunch.open(new Intent(app(), CarModeActivity.class));
        car.findViewById(R.id.btnNext).performClick();
        waitFor(() -> app().isPlaying() && "rock".equals(app().currentStation.getId()));
        car.findViewById(R.id.btnPrevious).performClick();
        waitFor(() -> app().isPlaying() && "hits".equals(app().currentStation.getId()));

        // With the music volume set to 5, one press of volume up must give 6; the play/stop button
        // must then stop playback at once, checked without waiting.
        app().audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        car.findViewById(R.id.btnVolumeUp).performClick();
        assertEquals(6, app().audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        car.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertFalse(app().isPlaying());
    }
}
