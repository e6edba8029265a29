/*
 * Robolectric tests search the stub content server from the main screen's toolbar and from
 * SearchActivity. Results are read from each page's SearchAdapter list, not from the views. search
 * opens the search action when needed and submits a query. page selects a tab and waits until the
 * ViewPager2 fragment tagged "f" plus that tab is resumed. listed reduces a page to the texts its
 * rows show, in order. The tests cover per-tab results and empty texts, playing, opening and
 * previewing results, a "More results" row from an injected stations answer, and SearchActivity's
 * intent, restored state and hand-off of a show to the main screen. setUp launches a fresh main
 * screen for every test.
 */
package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.SearchActivity;
import com.bratebex.listen.controller.adapter.SearchAdapter;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.search.SearchFeed;
import com.bratebex.listen.model.search.SearchPageManager;
import com.google.android.material.tabs.TabLayout;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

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
public class SearchTest {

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

    /** Opens search from the main screen's menu and submits the query, as typing it does. */
    private void search(String query) throws Exception {
        Menu menu = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu();
        // The search view item is absent until search has been opened once, so only the first call
        // presses the visible search item and waits 500 ms for the view; later calls type straight
        // into it.
        if (menu.findItem(R.id.menSearchView) == null) {
            assertTrue(menu.findItem(R.id.menSearch).isVisible());
            menu.performIdentifierAction(R.id.menSearch, 0);
            run(500);
        }
        ((SearchView) menu.findItem(R.id.menSearchView).getActionView()).setQuery(query, true);
        run(200);
    }

    /** The page of a tab, once it shows. */
    private SearchListFragment page(int tab) throws Exception {
        return page(SearchFragment.getInstance().getChildFragmentManager(), SearchFragment.getInstance().getView(), tab);
    }

    /** The page of a tab of the pager in a view, once the pager has turned to it. */
    private static SearchListFragment page(FragmentManager pages, View view, int tab) throws Exception {
        TabLayout tabs = view.findViewById(R.id.lytTab);
        // The tabs come from the loaded search pages, so the wait ensures the asked-for tab exists
        // before it is selected.
        waitFor(() -> tabs.getTabCount() > tab);
        tabs.getTabAt(tab).select();
        Supplier<Fragment> page = () -> pages.findFragmentByTag("f" + tab);
        // A page fragment exists before it is resumed, and only a resumed page is read.
        waitFor(() -> page.get() != null && page.get().isResumed());
        return (SearchListFragment) page.get();
    }

    private static RecyclerView list(SearchListFragment page) {
        return page.getView().findViewById(R.id.recItems);
    }

    private static List<PageItem> items(SearchListFragment page) {
        return ((SearchAdapter) list(page).getAdapter()).getCurrentList();
    }

    /** The name or title a row shows; null for a divider. */
    private static String text(PageItem item) {
        if (item.type == PageItemType.STATION) return item.station.stationName;
        if (item.type == PageItemType.SHOW) return item.show.title;
        if (item.type == PageItemType.AUDIBLE) return item.audible.title;
        // Everything that is not a station, show or episode uses its own title, so headers such as
        // "Stations", "Episodes" and "More results" appear here, and dividers give null.
        return item.title;
    }

    /** What a page lists: names, titles and buttons, in order. */
    private static List<String> listed(SearchListFragment page) {
        List<String> texts = new ArrayList<>();
        for (PageItem item : items(page)) {
            // Items with no text are left out, so indexes in this list can differ from adapter
            // positions.
            if (text(item) != null) texts.add(text(item));
        }
        return texts;
    }

    private static String emptyText(SearchListFragment page) {
        // The empty layout must be visible before its info text counts as the page's answer.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.lytEmpty).getVisibility());
        return ((TextView) page.getView().findViewById(R.id.txtInfo1)).getText().toString();
    }

    private static View row(SearchListFragment page, String text) throws Exception {
        waitFor(() -> listed(page).contains(text));
        // The position is counted over all items, dividers included, so it matches the adapter
        // position; a null text never equals the one sought, so dividers are skipped.
        int position = 0;
        while (!text.equals(text(items(page).get(position)))) position++;
        // The final copy is there for the lambda below, which cannot capture the loop variable.
        int found = position;
        list(page).scrollToPosition(found);
        waitFor(() -> list(page).findViewHolderForAdapterPosition(found) != null);
        return list(page).findViewHolderForAdapterPosition(found).itemView;
    }

    @Test
    public void searchListsWhatMatchesUnderEachTab() throws Exception {
        search("x");
        // A one-letter query is refused with a toast, and the all page keeps its prompt text.
        assertEquals(app().getLanguageString("search_query_short"), ShadowToast.getTextOfLatestToast());
        SearchListFragment all = page(0);
        assertEquals("Search Listen for stations, podcasts and shows", emptyText(all));

        search("listen");
        List<String> stations = Arrays.asList("Listen Hits", "Listen Rock", "Listen Jazz", "Listen Country");
        waitFor(() -> listed(all).containsAll(stations));
        // On the all page the Stations header comes first, followed by the four stations at
        // indexes 1 to 4; the stations tab lists the same four without a header.
        assertEquals("Stations", listed(all).get(0));
        assertEquals(stations, listed(all).subList(1, 5));
        SearchListFragment stationsPage = page(1);
        waitFor(() -> listed(stationsPage).equals(stations));

        search("jazz");
        // A new query updates pages that are already open; the podcasts tab lists the show, an
        // Episodes header and its three episodes.
        waitFor(() -> listed(stationsPage).equals(Arrays.asList("Listen Jazz")));
        SearchListFragment podcasts = page(2);
        waitFor(() -> listed(podcasts).equals(Arrays.asList("Jazz Notes", "Episodes",
                "Jazz Notes: episode 1", "Jazz Notes: episode 2", "Jazz Notes: episode 3")));

        search("zzz");
        waitFor(() -> listed(podcasts).isEmpty());
        // With no matches, each tab's empty text names the query and what that tab covers.
        assertEquals("No podcasts found for zzz", emptyText(podcasts));
        assertEquals("Nothing found for zzz", emptyText(page(0)));

        // closed, the search screen's pages take no more results
        main.closeFragmentOnTop();
        // Once search is closed, its pages are no longer observers of the search manager.
        waitFor(() -> SearchPageManager.getInstance().countObservers() == 0);
    }

    @Test
    public void resultsPlayOpenOrPreview() throws Exception {
        search("listen");
        SearchListFragment all = page(0);
        row(all, "Listen Rock").performClick();
        waitFor(() -> app().getCurrentStreamingState() == PlayerState.PLAYING);
        assertEquals("rock", app().currentStation.getId());

        // The second query refreshes the same all page, which the lookups below keep using.
        search("jazz notes");

        row(all, "Jazz Notes: episode 2").findViewById(R.id.btnOptions).performClick();
        run(300);
        // The options button opens the preview in the all page's child fragment manager under a
        // fixed tag.
        EpisodePreviewDialogFragment preview = (EpisodePreviewDialogFragment) all.getChildFragmentManager().findFragmentByTag("EpisodePreviewDialog");
        assertEquals("Jazz Notes: episode 2", ((TextView) preview.getView().findViewById(R.id.txtTitle)).getText().toString());
        preview.getView().findViewById(R.id.btnPlay).performClick();
        waitFor(() -> app().getCurrentOnDemandState() == PlayerState.PLAYING);
        // Playing from the preview puts episode 5008 first in the playlist and starts on-demand
        // playback, with the live stream not playing.
        assertEquals("5008", app().playlist.get(0).id);
        assertFalse(app().isPlaying());

        row(all, "Jazz Notes").findViewById(R.id.btnShow).performClick();
        waitFor(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null);
        assertEquals("Jazz Notes", ((TextView) AudiblesFragment.getInstance().getView().findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void moreResultsShowTheRestOnTheirTab() throws Exception {
        search("listen");
        SearchListFragment all = page(0);
        // The real results are awaited first, so the injected answer below replaces them rather
        // than being overwritten by a late reply.
        waitFor(() -> listed(all).contains("Listen Country"));
        // no word is in more than four station names: the stations search answers eleven hits here
        StringBuilder hits = new StringBuilder();
        // The entity ids cycle 1, 2, 3, 4, 1, … as i % 4 + 1, giving eleven hits that name
        // existing stations more than once.
        for (int i = 0; i < 11; i++) hits.append(i == 0 ? "" : ",").append("{\"entityId\":\"").append(i % 4 + 1).append("\",\"stationCodes\":[]}");
        // The private stationsFeed field is read by reflection, and parseData feeds it the hits as
        // though the server had answered.
        Field stationsFeed = SearchPageManager.class.getDeclaredField("stationsFeed");
        stationsFeed.setAccessible(true);
        ((SearchFeed) stationsFeed.get(SearchPageManager.getInstance())).parseData(new JSONObject("{\"results\":[" + hits + "]}"));
        waitFor(() -> listed(all).contains("More results"));
        // With the header at index 0, "More results" at index 11 leaves ten station rows above it
        // on the all page.
        assertEquals("More results", listed(all).get(11));

        row(all, "More results").findViewById(R.id.btnAction).performClick();
        run(300);
        // The row's button turns the pager to the stations tab (item 1), which lists all eleven
        // hits.
        assertEquals(1, ((ViewPager2) SearchFragment.getInstance().getView().findViewById(R.id.pgrSearch)).getCurrentItem());
        SearchListFragment stationsPage = (SearchListFragment) SearchFragment.getInstance().getChildFragmentManager().findFragmentByTag("f1");
        waitFor(() -> listed(stationsPage).size() == 11);
    }

    @Test
    public void searchActivitySearchesWhatItIsGivenOrTyped() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName()).putExtra(SearchManager.QUERY, "jazz");
        // The search intent, limited to the app's package, resolves to SearchActivity.
        assertEquals(SearchActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // Building the activity with the intent makes "jazz" the manager's latest query.
        assertEquals("jazz", SearchPageManager.getInstance().getLatestQuery());
        SearchListFragment shown = page(screen.get().getSupportFragmentManager(), screen.get().findViewById(R.id.root), 1);
        waitFor(() -> listed(shown).equals(Arrays.asList("Listen Jazz")));
        // made again from its saved state, as after a rotation, the page keeps its own results
        Bundle saved = new Bundle();
        // State is saved before the first screen is torn down, and setup(saved) then rebuilds from
        // it.
        screen.saveInstanceState(saved).pause().stop().destroy();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup(saved).get();
        View view = activity.findViewById(R.id.root);
        SearchListFragment stations = page(activity.getSupportFragmentManager(), view, 1);
        waitFor(() -> listed(stations).equals(Arrays.asList("Listen Jazz")));
        SearchListFragment podcasts = page(activity.getSupportFragmentManager(), view, 2);
        waitFor(() -> listed(podcasts).contains("Jazz Notes"));

        Menu menu = ((Toolbar) activity.findViewById(R.id.tlbMain)).getMenu();
        ((SearchView) menu.findItem(R.id.menSearchView).getActionView()).setQuery("rock", true);
        // Typing "rock" into the restored screen replaces the manager's station results with the
        // single Listen Rock.
        waitFor(() -> SearchPageManager.getInstance().getStations().size() == 1
                && SearchPageManager.getInstance().getStations().get(0).station.stationName.equals("Listen Rock"));
        SearchListFragment shows = page(activity.getSupportFragmentManager(), view, 3);
        waitFor(() -> listed(shows).contains("Rock Legends"));
        SearchListFragment all = page(activity.getSupportFragmentManager(), view, 0);
        waitFor(() -> listed(all).containsAll(Arrays.asList("Listen Rock", "Rock Legends")));

        // the main screen, running under it, opens the show's page with its episodes
        row(all, "Rock Legends").findViewById(R.id.btnShow).performClick();
        // The show row starts MainActivity, and since nothing delivers that intent here, it is
        // passed to the existing main screen's onNewIntent.
        Intent show = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), show.getComponent().getClassName());
        main.onNewIntent(show);
        // The fragment must belong to the main screen, not to the search screen, before its title
        // is checked.
        waitFor(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null
                && AudiblesFragment.getInstance().getActivity() == main);
        assertEquals("Rock Legends", ((TextView) AudiblesFragment.getInstance().getView().findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView episodes = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        // The show page is ready once the first episode row is bound.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(0) != null);
    }
}
