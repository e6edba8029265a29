/*
 * Shows one search results page for a single SearchType: it observes SearchPageManager and redraws
 * its list, or an empty-state message, whenever the manager notifies it or the page resumes. The
 * content type travels in the arguments bundle and is read again in onCreate. Row buttons in
 * SearchAdapter call back into listeners here. These toggle or change the live station, open a
 * show's episodes (behind an age gate when needed), start or toggle on-demand playback from a
 * rewound position, open an episode preview, or move the parent SearchFragment to a type's tab. It
 * observes the manager only between onCreateView and onDestroyView.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.adapter.SearchAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.search.SearchType;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.StreamingApplication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchListFragment extends ListenFragment implements Observer {

    /**
     * newInstance puts this in the arguments, so an instance the framework recreates on restore
     * keeps its type.
     */
    private SearchType contentType = SearchType.ALL;
    /**
     * Shown in place of recItems when the current list is empty.
     */
    private ScrollView lytEmpty;
    private RecyclerView recItems;
    private SearchAdapter searchAdapter;

    private static final String TAG = SearchListFragment.class.getSimpleName();

    // ----------------------------------------------------------------------------------------------------

    public static SearchListFragment newInstance(SearchType contentType) {
        SearchListFragment frag = new SearchListFragment();
        // Set both on the field and in the arguments; onCreate reads it back from the arguments,
        // which also covers instances rebuilt from saved state.
        frag.contentType = contentType;
        Bundle args = new Bundle();
        args.putSerializable("contentType", contentType);
        frag.setArguments(args);
        return frag;
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments holding "contentType", so the fragment has to be created through
        // newInstance.
        contentType = (SearchType) getArguments().getSerializable("contentType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_list, container, false);

        lytEmpty = rootView.findViewById(R.id.lytEmpty);
        TextView txtInfo1 = lytEmpty.findViewById(R.id.txtInfo1);
        txtInfo1.setText(app.getLanguageString("search_empty"));

        recItems = rootView.findViewById(R.id.recItems);

        // The listener fields below are field initializers, so they are already set when they are
        // handed to the adapter.
        searchAdapter = new SearchAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(false);

        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(searchAdapter);
        searchAdapter.setAudibleButtonListener(onOptionsButtonListener);
        searchAdapter.setPlayButtonListener(onPlayButtonListener);
        searchAdapter.setStationButtonListener(onStationButtonListener);
        searchAdapter.setShowButtonListener(onShowButtonListener);
        searchAdapter.setLoadMoreButtonListener(onMoreButtonListener);

        // Added here and removed in onDestroyView, so update only arrives while recItems and
        // lytEmpty exist.
        SearchPageManager.getInstance().addObserver(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        SearchPageManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume picks up results that changed while this page had no view and so no
        // observer.
        refresh();
    }

    // ----------------------------------------------------------------------------------------------------
    // abstract methods that must be implemented

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "update()");
        // Posting to recItems runs refresh on the UI thread, whichever thread SearchPageManager
        // notifies from.
        recItems.post(this::refresh);
    }

    // ----------------------------------------------------------------------------------------------------
    // helper methods

    private void refresh() {
        Log.d(TAG, "refresh()");
        List<PageItem> items = null;
        // Put into the no-results message in place of #QUERY#; an empty latest query makes the
        // empty branch below show the general search prompt instead.
        String latestQuery = SearchPageManager.getInstance().getLatestQuery();
        String info = null;

        switch (contentType) {
            case ALL:
                Log.d(TAG, "ALL");
                items = SearchPageManager.getInstance().getAllItems();
                info = app.getLanguageString("search_no_results").replace("#QUERY#", latestQuery);
                break;
            case STATIONS:
                Log.d(TAG, "STATIONS");
                items = SearchPageManager.getInstance().getStationsItems();
                info = app.getLanguageString("search_no_stations").replace("#QUERY#", latestQuery);
                break;
            case PODCASTS:
                Log.d(TAG, "PODCASTS");
                items = SearchPageManager.getInstance().getPodcastsItems();
                info = app.getLanguageString("search_no_podcasts").replace("#QUERY#", latestQuery);
                break;
            case SHOWS:
                Log.d(TAG, "SHOWS");
                items = SearchPageManager.getInstance().getShowsItems();
                info = app.getLanguageString("search_no_shows").replace("#QUERY#", latestQuery);
                break;
        }
        // items is used here without a null check, so each manager getter and each handled
        // contentType must yield a list.
        for (PageItem pageItem : items) {
            Log.d(TAG, "item:" + pageItem.toString());
        }

        if (items.size() > 0) {
            lytEmpty.setVisibility(View.GONE);
            recItems.setVisibility(View.VISIBLE);
        }
        else {
            lytEmpty.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);
            // With no query yet, the prompt uses search_empty with #APP_NAME# replaced by the app
            // name, rather than a no-results message.
            if (latestQuery.length() == 0) {
                info = app.getLanguageString("search_empty").replace("#APP_NAME#", getString(R.string.app_name));
            }
            TextView txtInfo1 = lytEmpty.findViewById(R.id.txtInfo1);
            txtInfo1.setText(info);
        }

        // The list is handed over even when empty, so rows from an earlier search do not stay in
        // the adapter.
        searchAdapter.submitList(items);
    }

    // ----------------------------------------------------------------------------------------------------
    // listeners

    public View.OnClickListener onStationButtonListener = v -> {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        StationListItem stationListItem = (StationListItem) v.getTag();

        boolean startStation = (app.currentStation == null);
        if (!startStation) {
            // Stations are matched by the current station's root "name" attribute against the
            // row's stationName.
            boolean isSameStation = app.currentStation.getRootAttribute("name").equals(stationListItem.stationName);
            startStation = !isSameStation;
        }

        if (!startStation) {
            // Same station: while playing, HLS streams are paused and others stopped; while
            // paused, playback resumes and is logged; in any other state streaming starts.
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                if (StationManager.getInstance().isHls()) {
                    app.pauseResumeLive();
                }
                else {
                    app.stopStreaming();
                }
            }
            else if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PAUSED) {
                app.pauseResumeLive();
                AnalyticsManager.getInstance().sendEvent("Search", "play", "AppsSearchStation", 0);
            }
            else {
                app.startStreaming();
            }
        } else {
            // A premium station for a non-premium user opens the premium dialog instead of
            // switching.
            if (stationListItem.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, stationListItem);
            }
            else {
                changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);
                AnalyticsManager.getInstance().sendEvent("Search", "play", "AppsSearchStation", 0);
            }
        }
    };

    public View.OnClickListener onShowButtonListener = v -> {

        PageItem pageItem = (PageItem) v.getTag();
        // A show counts as adults-only unless the settings contain "AgeOver18"; in that case
        // AgeGateActivity is started with the show title and its result comes back under
        // AGE_GATE_REQUEST_CODE.
        boolean isAdultsOnly = (pageItem.show.isAdultsOnly() && !app.settings.contains("AgeOver18"));
        if (isAdultsOnly) {
            Intent intent = new Intent(getActivity(), AgeGateActivity.class);
            intent.putExtra("showName", pageItem.show.getTitle());
            startActivityForResult(intent, AGE_GATE_REQUEST_CODE);
        } else {
            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            // The fragment's own animation is turned off and it is added on top with a fade
            // instead.
            audiblesFragment.setAnimEnabled(false);
            audiblesFragment.setShow(pageItem.show);
            addFragmentOnTopWithFade(audiblesFragment, false);
        }
    };

    public View.OnClickListener onPlayButtonListener = v -> {
        AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
        Log.d(TAG, "onPlayButtonListener()");
        Log.d(TAG, "onDemandItem: " + onDemandItem.toString());
        Log.d(TAG, "onDemandItem.show: " + onDemandItem.show);
        // Premium-only episodes for non-premium users open the premium dialog for the episode's
        // show; expired episodes fall through both branches and nothing happens.
        if (!app.isUserPremium() && onDemandItem.isPremiumOnly) {
            showPremiumDialog(0, app.showsFeed.getShowItemByName(onDemandItem.show));
        } else if (!onDemandItem.isExpired()) {

            // Any live playback is stopped before on-demand handling.
            if (app.isPlaying()) {
                app.stopStreaming();
            }

            // Haptic feedback is given only when a different episode is chosen.
            if (!app.isOnDemandSelected(onDemandItem)) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            // Tapping the episode that is already playing toggles pause, and logs analytics only
            // if it ends up playing.
            if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                app.pauseResumeOnDemand();

                if (!app.isOnDemandPaused()) {
                    AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
                    AnalyticsManager.getInstance().sendEvent("Search", "play", onDemandItem.type.equals("podcast_episode") ? "AppSearchPodcastEpisode" : "AppSearchShowEpisode", 0);
                }
            } else {
                AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
                AnalyticsManager.getInstance().sendEvent("Search", "play", onDemandItem.type.equals("podcast_episode") ? "AppSearchPodcastEpisode" : "AppSearchShowEpisode", 0);

                // Otherwise the playlist is replaced by this one episode at index 0 before
                // on-demand playback starts.
                app.stopOnDemand();
                app.playlist.clear();
                app.playlist.add(onDemandItem);
                app.playlistIdx = 0;
                updateNowPlaying();
                app.initOnDemand(app.playlist, 0, false);

                OnDemandInfo info = app.getOnDemandInfo(onDemandItem.id);

                // Start playing at given position from last listen
                int resumeFromPosition = 0;
                if (info != null) {
                    resumeFromPosition = info.position;
                    // The saved position is rewound by 15000: a saved 60000 starts at 45000, and
                    // 15000 or less starts at 0. Because 15000 comes off both sides of the next
                    // check, the reset to 0 there happens only when the saved position is past the
                    // duration.
                    if (resumeFromPosition > 15000) {
                        resumeFromPosition -= 15000;
                        if (resumeFromPosition > info.duration - 15000) {
                            resumeFromPosition = 0;
                        }
                    } else {
                        resumeFromPosition = 0;
                    }
                }
                app.startOnDemand(resumeFromPosition);
            }
        }
    };

    public View.OnClickListener onOptionsButtonListener = v -> {
        // The preview dialog reuses onPlayButtonListener, so playing from the dialog acts the same
        // as the row's play button.
        EpisodePreviewDialogFragment dialog = EpisodePreviewDialogFragment.newInstance();
        AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) v.getTag();
        dialog.setEpisode(audibleOnDemandItem);
        Log.d("IMD", "audibleOnDemandItem: " + audibleOnDemandItem);
        dialog.setShow(app.showsFeed.getShowItemByName(audibleOnDemandItem.getShow()));
        dialog.setOnPlayClickListener(onPlayButtonListener);
        dialog.show(getChildFragmentManager(), "EpisodePreviewDialog");
    };

    public View.OnClickListener onMoreButtonListener = v -> {
        // Only the ALL page acts on "more" buttons: the tag holds the target SearchType, and the
        // parent must still be alive for getInstance to be non-null.
        if (contentType == SearchType.ALL) {
            SearchType searchType = (SearchType) v.getTag();
            SearchFragment.getInstance().switchPage(searchType);
        }
    };

}
