/*
 * Robolectric tests browse the main screen's tabs against the stub content server. They play
 * stations and step through them with headset keys, open a brand's shows, follow an episode's
 * progress into My list, subscribe and unsubscribe a show, and use settings to open the privacy
 * page and log out. row polls until a list position is bound, openShow and myListPage move through
 * the tabs, and listedOnServer reads the server's subscription lists directly with the session
 * token, so tests check what the server holds as well as what the screen shows. tearDown stops
 * both the live and the on-demand player before stopping the server.
 */
package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.shown;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.cyrolio.kisskube.receiver.StreamingIntentReceiver;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.time.Duration;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        TestLaunch.resetManagers();
    }

    @After
    public void tearDown() {
        app().stopStreaming();
        app().stopOnDemand();
        ContentServer.stop();
    }

    private static RecyclerView list(ListenFragment page) {
        return page.getView().findViewById(R.id.recItems);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // The row may not be loaded yet, so the condition returns false while the adapter has too
        // few items; otherwise it scrolls on each poll, because a position off screen has no view
        // holder until the list lays it out.
        waitFor(() -> {
            if (list.getAdapter().getItemCount() <= position) return false;
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // The holder found by the wait is looked up again here; the wait only guarantees that it
        // exists.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** Opens the first show of the shows tab. */
    private AudiblesFragment openShow() throws Exception {
        // The tab handlers are called directly with a null view, and 200 ms let the new fragment
        // replace the old.
        main.onShowsButtonListener(null);
        run(200);
        row(list(shown(main, ShowsFragment::getInstance)), 0).findViewById(R.id.btnShow).performClick();
        return shown(main, AudiblesFragment::getInstance);
    }

    /** The my list tab, on one of its pages. */
    private RecyclerView myListPage(int page) throws Exception {
        main.onLaterButtonListener(null);
        run(200);
        MyListFragment myList = shown(main, MyListFragment::getInstance);
        ((ViewPager2) myList.getView().findViewById(R.id.pgrMyList)).setCurrentItem(page, false);
        run(200);
        return list((ListenFragment) myList.getChildFragmentManager().findFragmentByTag("f" + page));
    }

    @Test
    public void stationFromTheStationsTabPlays() throws Exception {
        main = TestLaunch.launchMain();
        main.onStationsButtonListener(null);
        run(200);
        // Position 1 of the stations list is Listen Rock in the stub content.
        View rock = row(list(shown(main, StationsFragment::getInstance)), 1);
        assertEquals("Listen Rock", title(rock));

        // Clicking the row starts the live stream, and the id checked below is the station's
        // internal id rather than its name.
        rock.performClick();
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING);
        assertEquals("rock", app().currentStation.getId());

        // the headset's next and previous step through the stations, going round at the ends
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT, "Listen Jazz");
        // The station moved to is saved as the last played one.
        assertEquals("jazz", app().settings.getString("lastPlayedStationId"));
        // From Jazz, previous goes back to Rock and then on to Hits, which checks stepping in both
        // directions.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Listen Rock");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Listen Hits");
    }

    /** Presses a headset key, as the system hands it to the app's receiver and the live service. */
    private void mediaButton(int key, String station) throws Exception {
        // The key-down event is sent to the app's receiver by explicit class, as the system would
        // deliver it.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app(), StreamingIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        // Idling the main looper delivers the broadcast, and the receiver then asks for the
        // streaming service.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // Robolectric records started services without running them, so the last recorded intent
        // is handed to the live service's onStartCommand by hand, with start id 1.
        app().streamingServiceBinder.getStreamingService().onStartCommand(started.get(started.size() - 1), 0, 1);
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING);
        assertEquals(station, app().currentStation.getRootAttribute("name"));
        waitFor(() -> station.equals(((TextView) main.findViewById(R.id.txtPlayBarTitle)).getText().toString()));
        // The play bar's title and the controls' background colour both follow the new station.
        assertEquals(app().getCurrentStationBackgroundColor(), ((ColorDrawable) main.findViewById(R.id.lytControls).getBackground()).getColor());
    }

    @Test
    public void stationsWithoutDataAreNotFoundAndStillShare() {
        // before the init feed holds stations, a look-up finds none
        InitFeed initFeed = new InitFeed();
        assertNull(initFeed.getRootStation("rock"));
        assertNull(initFeed.getRootStationByName("Listen Rock"));
        // a station with no track, show or strapline
        StationListItem station = new StationListItem();
        station.stationName = "Listen Rock";
        // The share text leaves out missing fields rather than writing "null" for them.
        assertFalse(station.getShareInfo().contains("null"));
    }

    @Test
    public void brandPageListsItsStationsAndOpensItsShows() throws Exception {
        main = TestLaunch.launchMain();
        main.switchToBrand("listen");
        run(200);
        RecyclerView brand = list((ListenFragment) main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame));
        // In the brand list, position 2 is Listen Jazz and position 4 carries the button that
        // opens the brand's shows.
        assertEquals("Listen Jazz", title(row(brand, 2)));
        row(brand, 4).findViewById(R.id.btnAction).performClick();
        run(200);
        Fragment shows = main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
        assertTrue(shows instanceof BrandShowsFragment);
        RecyclerView brandShows = list((ListenFragment) shows);
        assertEquals("Jazz Notes", title(row(brandShows, 1)));
        // The brand's show list holds three items, with Jazz Notes at position 1.
        assertEquals(3, brandShows.getAdapter().getItemCount());
    }

    @Test
    public void episodePlaysAndContinuesInMyListWithItsProgress() throws Exception {
        TestLaunch.logIn();
        main = TestLaunch.launchMain();
        View episode = row(list(openShow()), 0);
        String episodeTitle = title(episode);
        // ten minutes long, so that the player, which follows the main looper's clock, does not end it
        AudibleOnDemandItem item = (AudibleOnDemandItem) episode.findViewById(R.id.btnPlay).getTag();
        // Both quality URLs get the same query, so whichever one the player picks lasts 600
        // seconds.
        item.hqUrl = item.lqUrl = item.hqUrl + "?seconds=600";

        episode.findViewById(R.id.btnPlay).performClick();
        waitFor(() -> app().getCurrentOnDemandState() == PlayerState.PLAYING);
        // After playback starts, 3000 ms let the player settle before the clock is moved on.
        run(3000);
        // the position is first posted half a minute into the episode
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // My list is read only once ListeningManager holds an entry, since the page reads from it.
        waitFor(() -> ListeningManager.getInstance().containsAudibles());

        RecyclerView continuing = myListPage(1);
        View continued = row(continuing, 0);
        assertEquals(episodeTitle, title(continued));
        assertEquals(View.VISIBLE, continued.findViewById(R.id.prgProgress).getVisibility());
        // The stored progress for the first entry is at least 1000 ms.
        assertTrue(ListeningManager.getInstance().getProgressMs(ListeningManager.getInstance().getAudibles().get(0).id) >= 1000);

        // heard to within ten seconds of its end, the episode leaves the list, here and on the server
        app().seekOnDemand(app().getOnDemandDuration() - 5000);
        // The poll ends only when both the local list and the server's listened_until list are
        // empty, the latter compared as an exact JSON string.
        waitFor(() -> continuing.getAdapter().getItemCount() == 0 && listedOnServer("listened_until").equals("{\"subscriptions\":[]}"));
        // played on to its end, it stays off the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> app().getCurrentOnDemandState() == PlayerState.STOPPED);
        run(2000);
        assertEquals("{\"subscriptions\":[]}", listedOnServer("listened_until"));
    }

    private static String listedOnServer(String type) {
        // The Authorization header is the logged-in session token, and try-with-resources closes
        // the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(APIManager.getSubscriptionsUrl(type))
                .header("Authorization", app().getAuthorizationToken()).build()).execute()) {
            return response.body().string();
        } catch (Exception e) {
            // Failures come back as text, so a polling condition compares unequal and keeps
            // polling instead of throwing.
            return e.toString();
        }
    }

    /** Toggles the subscription on the first show's page, until the server has the change. */
    private void toggleSubscription(ShowItem show, boolean subscribed) throws Exception {
        openShow().getView().findViewById(R.id.btnSubscribe).performClick();
        // The trailing comma keeps ids apart: "id":1, does not match "id":12, so a show with id 1
        // is not taken as listed when show 12 is.
        waitFor(() -> listedOnServer("show").contains("\"id\":" + show.id + ",") == subscribed);
    }

    @Test
    public void subscribedShowIsInMyListUntilUnsubscribed() throws Exception {
        TestLaunch.logIn();
        main = TestLaunch.launchMain();
        ShowItem show = app().showsFeed.getShows().get(0);
        toggleSubscription(show, true);
        // The subscriptions page is My list's item 2, and its first row is the show just
        // subscribed.
        assertEquals(show.title, title(row(myListPage(2), 0)));
        TextView subscribe = openShow().getView().findViewById(R.id.btnSubscribe);
        // The show page's button changes to the subscribed text once it learns of the
        // subscription.
        waitFor(() -> app().getLanguageString("more_subscribed").equals(subscribe.getText().toString()));

        toggleSubscription(show, false);
        // After unsubscribing, a freshly opened subscriptions page lists nothing.
        assertEquals(0, myListPage(2).getAdapter().getItemCount());
    }

    @Test
    public void settingsOpenThePrivacyPageWithTheSessionAndLogOut() throws Exception {
        TestLaunch.logIn();
        // The token is read before launch and must match the header the web page is loaded with.
        String session = app().getAuthorizationToken();
        main = TestLaunch.launchMain();
        main.onSettingsButtonListener(null);
        run(200);
        View settings = shown(main, SettingsFragment::getInstance).getView();
        settings.findViewById(R.id.btnPrivacy).performClick();
        run(200);
        BrowserFragment page = (BrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webPage));
        // The privacy URL is loaded with the session as Authorization and APP_VIEW set to "true".
        assertEquals(app().getPrivacyUrl(), web.getLastLoadedUrl());
        assertEquals(session, web.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("true", web.getLastAdditionalHttpHeaders().get("APP_VIEW"));

        // The settings view fetched earlier is reused, so reopening the tab must show that same
        // view again.
        main.onSettingsButtonListener(null);
        run(200);
        settings.findViewById(R.id.btnLogout).performClick();
        // Logging out swaps the buttons: login becomes visible and logout is gone, and the login
        // button then starts LoginActivity.
        waitFor(() -> settings.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE);
        assertFalse(app().isUserLoggedIn());
        assertEquals(View.GONE, settings.findViewById(R.id.btnLogout).getVisibility());
        settings.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
