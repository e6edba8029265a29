/*
 * Runs a text search against five remote search feeds (stations, podcasts, podcast episodes,
 * shows, show episodes) and turns their results into PageItem lists for display. Each feed is
 * observed by this manager, and any feed change is re-broadcast to this manager's own observers,
 * who then re-read the lists. Results become items by resolving their ids against the app's
 * station and show catalogs; results whose entity is not in a catalog are silently dropped.
 * Callers set the flags with setEnabled, call search(query), and on notification read either
 * getAllItems, which caps each section, or one of the per-tab builders, which return every item.
 */
package com.bratebex.listen.model.search;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchPageManager extends Observable implements Observer {

    private static final String TAG = SearchPageManager.class.getSimpleName();

    /**
     * Per-section cap used only by getAllItems. A section with 11 results shows 10 plus a
     * load-more button; one with exactly 10 shows all 10 and no button.
     */
    private static final int MAX_ALL_RESULTS = 10;

    private static SearchPageManager instance;
    /**
     * Both flags stay false until setEnabled is called.
     */
    private boolean enabled = false;
    private boolean enabledShows = false;
    /**
     * Last query passed to search; clear resets it.
     */
    private String latestQuery = "";
    /**
     * Each feed object is created once and reused for every query; search repoints it at a new URL
     * and restarts it.
     */
    private SearchFeed stationsFeed = new SearchFeed();
    private SearchFeed podcastsFeed = new SearchFeed();
    private SearchFeed podcastsEpisodesFeed = new SearchFeed();
    private SearchFeed showsFeed = new SearchFeed();
    private SearchFeed showsEpisodesFeed = new SearchFeed();
    private ListenMainApplication app;

    /**
     * Lazy singleton with no synchronization.
     */
    public static SearchPageManager getInstance() {
        if (instance == null) {
            instance = new SearchPageManager();
        }
        return instance;
    }

    /**
     * Each argument enables its feature only when it equals "true" exactly, case-sensitive. Null
     * or any other value disables it.
     */
    public void setEnabled(String searchEnabled, String showsEnabled) {
        Log.d(TAG, "setEnabled("+searchEnabled+")");
        if (searchEnabled != null && searchEnabled.equals("true")) {
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }

        if (showsEnabled != null && showsEnabled.equals("true")) {
            this.enabledShows = true;
        }
        else {
            this.enabledShows = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledShows() {
        return enabledShows;
    }

    /**
     * Each feed is stopped, pointed at this query's URL, given a limit of one load error, 40000
     * for each timeout and an update interval of -1, then restarted. The shows feeds follow this
     * path only when shows are enabled. search does not check isEnabled.
     */
    public void search(String query) {
        Log.d(TAG, "search("+query+")");
        latestQuery = query;
        stationsFeed.stopFeed();
        stationsFeed.setUrl(APIManager.getSearchStationsUrl(query));
        Log.d(TAG, "stationsFeed: " + APIManager.getSearchStationsUrl(query));
        stationsFeed.setMaxLoadErrors(1);
        stationsFeed.setConnectTimeout(40000);
        stationsFeed.setLoadTimeout(40000);
        stationsFeed.setReadTimeout(40000);
        stationsFeed.setUpdateInterval(-1);
        // Removing before adding leaves exactly one registration of this manager on the feed,
        // however many searches run.
        stationsFeed.deleteObserver(this);
        stationsFeed.addObserver(this);
        stationsFeed.startFeed();

        podcastsFeed.stopFeed();
        podcastsFeed.setUrl(APIManager.getSearchPodcastsUrl(query));
        Log.d(TAG, "podcastsFeed: " + APIManager.getSearchPodcastsUrl(query));
        podcastsFeed.setMaxLoadErrors(1);
        podcastsFeed.setConnectTimeout(40000);
        podcastsFeed.setLoadTimeout(40000);
        podcastsFeed.setReadTimeout(40000);
        podcastsFeed.setUpdateInterval(-1);
        podcastsFeed.deleteObserver(this);
        podcastsFeed.addObserver(this);
        podcastsFeed.startFeed();

        podcastsEpisodesFeed.stopFeed();
        podcastsEpisodesFeed.setUrl(APIManager.getSearchPodcastsEpisodesUrl(query));
        Log.d(TAG, "podcastsEpisodesFeed: " + APIManager.getSearchPodcastsEpisodesUrl(query));
        podcastsEpisodesFeed.setMaxLoadErrors(1);
        podcastsEpisodesFeed.setConnectTimeout(40000);
        podcastsEpisodesFeed.setLoadTimeout(40000);
        podcastsEpisodesFeed.setReadTimeout(40000);
        podcastsEpisodesFeed.setUpdateInterval(-1);
        podcastsEpisodesFeed.deleteObserver(this);
        podcastsEpisodesFeed.addObserver(this);
        podcastsEpisodesFeed.startFeed();

        // With shows disabled, these two feeds are stopped and emptied, not restarted.
        if(isEnabledShows()) {
            showsFeed.stopFeed();
            showsFeed.setUrl(APIManager.getSearchShowsUrl(query));
            Log.d(TAG, "showsFeed: " + APIManager.getSearchShowsUrl(query));
            showsFeed.setMaxLoadErrors(1);
            showsFeed.setConnectTimeout(40000);
            showsFeed.setLoadTimeout(40000);
            showsFeed.setReadTimeout(40000);
            showsFeed.setUpdateInterval(-1);
            showsFeed.deleteObserver(this);
            showsFeed.addObserver(this);
            showsFeed.startFeed();

            showsEpisodesFeed.stopFeed();
            showsEpisodesFeed.setUrl(APIManager.getSearchShowsEpisodesUrl(query));
            Log.d(TAG, "showsEpisodesFeed: " + APIManager.getSearchShowsEpisodesUrl(query));
            showsEpisodesFeed.setMaxLoadErrors(1);
            showsEpisodesFeed.setConnectTimeout(40000);
            showsEpisodesFeed.setLoadTimeout(40000);
            showsEpisodesFeed.setReadTimeout(40000);
            showsEpisodesFeed.setUpdateInterval(-1);
            showsEpisodesFeed.deleteObserver(this);
            showsEpisodesFeed.addObserver(this);
            showsEpisodesFeed.startFeed();
        } else {
            showsFeed.stopFeed();
            showsFeed.clear();
            showsEpisodesFeed.stopFeed();
            showsEpisodesFeed.clear();
        }
    }

    /**
     * Stops, unregisters from and empties all five feeds, then notifies once so observers redraw
     * an empty result. Because this manager is no longer registered on the feeds, a later change
     * on a feed is not forwarded until the next search.
     */
    public void clear() {
        Log.d(TAG, "clear()");
        latestQuery = "";
        stationsFeed.stopFeed();
        stationsFeed.deleteObserver(this);
        stationsFeed.clear();
        podcastsFeed.stopFeed();
        podcastsFeed.deleteObserver(this);
        podcastsFeed.clear();
        podcastsEpisodesFeed.stopFeed();
        podcastsEpisodesFeed.deleteObserver(this);
        podcastsEpisodesFeed.clear();
        showsFeed.stopFeed();
        showsFeed.deleteObserver(this);
        showsFeed.clear();
        showsEpisodesFeed.stopFeed();
        showsEpisodesFeed.deleteObserver(this);
        showsEpisodesFeed.clear();
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers();
    }

    public String getLatestQuery() {
        return latestQuery;
    }

    /**
     * Keeps the feed's result order. Each entityId is parsed as an int, so a non-numeric id throws
     * NumberFormatException. Ids not found in allStationsFeed are skipped.
     */
    public List<PageItem> getStations() {
        List<PageItem> stations = new ArrayList<>();
        for (SearchFeed.SearchResult searchResult : stationsFeed.getResults()) {
            StationListItem station = app.allStationsFeed.getStationListItem(Integer.parseInt(searchResult.entityId));
            if (station != null) {
                PageItem pageItem = new PageItem(PageItemType.STATION, station);
                stations.add(pageItem);
            }
        }
        return stations;
    }

    /**
     * Podcasts are resolved against the shows catalog and wrapped as SHOW items; ids unknown to
     * the catalog are skipped.
     */
    public List<PageItem> getPodcasts() {
        List<PageItem> podcasts = new ArrayList<>();
        for (SearchFeed.SearchResult searchResult : podcastsFeed.getResults()) {
            ShowItem podcast = app.showsFeed.getShowItem(Integer.parseInt(searchResult.entityId));
            if (podcast != null) {
                PageItem pageItem = new PageItem(PageItemType.SHOW, podcast);
                podcasts.add(pageItem);
            }
        }
        return podcasts;
    }

    /**
     * Uses the episode resource embedded in each result rather than an id lookup. Results without
     * a resource, or whose show id is missing from the shows catalog, are dropped.
     */
    public List<PageItem> getPodcastsEpisodes() {
        List<PageItem> podcastsEpisodes = new ArrayList<>();
        for (SearchFeed.SearchResult searchResult : podcastsEpisodesFeed.getResults()) {
            if (searchResult.resource != null) {
                AudibleItem audibleItem = searchResult.resource;
                ShowItem show = app.showsFeed.getShowItem(audibleItem.getShowId());
                if (show != null) {
                    // Writes into the resource object held by the feed result, so repeated calls
                    // overwrite it with the same title.
                    audibleItem.show = show.title;
                    AudibleOnDemandItem episodeItem = audibleItem.toAudibleOnDemandItem();
                    // Falls back to the result's first station code only when the converted item
                    // has none and the result lists at least one.
                    if (episodeItem.stationCode == null && searchResult.stationCodes.size() > 0) {
                        episodeItem.stationCode = searchResult.stationCodes.get(0);
                    }
                    PageItem pageItem = new PageItem(PageItemType.AUDIBLE, episodeItem);
                    podcastsEpisodes.add(pageItem);
                }
            }
        }
        return podcastsEpisodes;
    }

    /**
     * Same resolution as getPodcasts, applied to the shows feed.
     */
    public List<PageItem> getShows() {
        List<PageItem> shows = new ArrayList<>();
        for (SearchFeed.SearchResult searchResult : showsFeed.getResults()) {
            ShowItem show = app.showsFeed.getShowItem(Integer.parseInt(searchResult.entityId));
            if (show != null) {
                PageItem pageItem = new PageItem(PageItemType.SHOW, show);
                shows.add(pageItem);
            }
        }
        return shows;
    }

    /**
     * Same steps as getPodcastsEpisodes, applied to the show episodes feed.
     */
    public List<PageItem> getShowsEpisodes() {
        Log.d(TAG, "getShowsEpisodes()");

        List<PageItem> showsEpisodes = new ArrayList<>();
        for (SearchFeed.SearchResult searchResult : showsEpisodesFeed.getResults()) {
            if (searchResult.resource != null) {
                AudibleItem audibleItem = searchResult.resource;
                ShowItem show = app.showsFeed.getShowItem(audibleItem.getShowId());
                if (show != null) {
                    Log.d(TAG, "show: "+show);
                    audibleItem.show = show.title;
                    AudibleOnDemandItem episodeItem = audibleItem.toAudibleOnDemandItem();
                    Log.d(TAG, "audibleOnDemandItem: "+episodeItem);
                    if (episodeItem.stationCode == null && searchResult.stationCodes.size() > 0) {
                        episodeItem.stationCode = searchResult.stationCodes.get(0);
                    }
                    PageItem pageItem = new PageItem(PageItemType.AUDIBLE, episodeItem);
                    showsEpisodes.add(pageItem);
                }
            }
        }
        return showsEpisodes;
    }

    /**
     * Calls all five getters on each call, so every build re-resolves every result. It returns an
     * empty list, with no dividers, when all five are empty. Otherwise the layout is a divider,
     * then the stations, podcasts and shows sections in that order, each with a title, then a
     * closing divider.
     */
    public List<PageItem> getAllItems() {

        List<PageItem> items = new ArrayList<>();

        List<PageItem> stationItems = getStations();
        List<PageItem> podcastItems = getPodcasts();
        List<PageItem> episodeItems = getPodcastsEpisodes();
        List<PageItem> showItems = getShows();
        List<PageItem> showEpisodeItems = getShowsEpisodes();

        if (stationItems.isEmpty() && podcastItems.isEmpty() && episodeItems.isEmpty() && showItems.isEmpty() && showEpisodeItems.isEmpty()) {
            return items;
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        if (!stationItems.isEmpty()) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_stations")));
            // With 14 stations this adds the title, the first 10 stations and a load-more button
            // tagged STATIONS.
            if (stationItems.size() > MAX_ALL_RESULTS) {
                items.addAll(stationItems.subList(0, MAX_ALL_RESULTS));
                PageItem viewMoreItem = new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.STATIONS);
                items.add(viewMoreItem);
            } else {
                items.addAll(stationItems);
            }
        }

        // Podcasts and their episodes share one load-more button, added when either list exceeds
        // the cap. With 3 podcasts and 12 episodes the result is 3 podcasts, 10 episodes and one
        // PODCASTS button.
        if (!podcastItems.isEmpty() || !episodeItems.isEmpty())
        {
            if (!podcastItems.isEmpty()) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_podcasts")));
                if (podcastItems.size() > MAX_ALL_RESULTS) {
                    items.addAll(podcastItems.subList(0, MAX_ALL_RESULTS));
                } else {
                    items.addAll(podcastItems);
                }
            }
            if (!episodeItems.isEmpty()) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_podcast_episodes")));
                if (episodeItems.size() > MAX_ALL_RESULTS) {
                    items.addAll(episodeItems.subList(0, MAX_ALL_RESULTS));
                } else {
                    items.addAll(episodeItems);
                }
            }
            if (podcastItems.size() > MAX_ALL_RESULTS || episodeItems.size() > MAX_ALL_RESULTS) {
                PageItem viewMoreItem = new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.PODCASTS);
                items.add(viewMoreItem);
            }
        }

        // Shows and their episodes follow the same shared-button rule, tagged SHOWS.
        if (!showItems.isEmpty() || !showEpisodeItems.isEmpty())
        {
            if (!showItems.isEmpty()) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_shows")));
                if (showItems.size() > MAX_ALL_RESULTS) {
                    items.addAll(showItems.subList(0, MAX_ALL_RESULTS));
                } else {
                    items.addAll(showItems);
                }
            }
            if (!showEpisodeItems.isEmpty()) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_show_episodes")));
                if (showEpisodeItems.size() > MAX_ALL_RESULTS) {
                    items.addAll(showEpisodeItems.subList(0, MAX_ALL_RESULTS));
                } else {
                    items.addAll(showEpisodeItems);
                }
            }
            if (showItems.size() > MAX_ALL_RESULTS || showEpisodeItems.size() > MAX_ALL_RESULTS) {
                PageItem viewMoreItem = new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.SHOWS);
                items.add(viewMoreItem);
            }
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        return items;
    }

    /**
     * Returns every station with no cap, wrapped in dividers only when at least one station
     * resolved.
     */
    public List<PageItem> getStationsItems() {
        List<PageItem> items = new ArrayList<>();

        List<PageItem> stationItems = getStations();

        if (!stationItems.isEmpty()) {
            items.add(new PageItem(PageItemType.DIVIDER));
            items.addAll(stationItems);
            items.add(new PageItem(PageItemType.DIVIDER));
        }
        return items;
    }

    /**
     * Lists podcasts first with no title, then episodes under their own title, with no cap;
     * returns an empty list when both are empty.
     */
    public List<PageItem> getPodcastsItems() {
        List<PageItem> items = new ArrayList<>();

        List<PageItem> podcastItems = getPodcasts();
        List<PageItem> episodeItems = getPodcastsEpisodes();

        if (podcastItems.isEmpty() && episodeItems.isEmpty()) {
            return items;
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        if (!podcastItems.isEmpty()) {
            items.addAll(podcastItems);
        }

        if (!episodeItems.isEmpty()) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_episodes")));
            items.addAll(episodeItems);
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        return items;
    }

    /**
     * Same layout as getPodcastsItems, using shows and show episodes.
     */
    public List<PageItem> getShowsItems() {
        List<PageItem> items = new ArrayList<>();
        List<PageItem> showItems = getShows();
        List<PageItem> showEpisodesItems = getShowsEpisodes();

        if (showItems.isEmpty() && showEpisodesItems.isEmpty()) {
            return items;
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        if (!showItems.isEmpty()) {
            items.addAll(showItems);
        }

        if (!showEpisodesItems.isEmpty()) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("search_episodes")));
            items.addAll(showEpisodesItems);
        }

        items.add(new PageItem(PageItemType.DIVIDER));

        return items;
    }

    // region Private Methods
    private SearchPageManager() {
        // The application reference is captured once, when getInstance first creates the instance.
        app = ListenMainApplication.getInstance();
    }
    // endregion

    @Override
    public void update(Observable observable, Object data) {
        // Forwards a change from any observed feed without filtering and drops the data argument,
        // so observers must re-read results through the getters.
        setChanged();
        notifyObservers();
    }
}
