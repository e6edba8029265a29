/*
 * Common base for list pages. A subclass supplies the rows through getItems and the objects to
 * watch through getObservables, and this class shows the rows in a RecyclerView through one
 * BrowseAdapter. While the page is resumed, it observes each observable and the app's audio
 * events; both updates and on-demand audio events call refresh, which rebuilds every row on the UI
 * thread. The click listeners handed to the adapter read the tapped item from the view's tag and
 * route it to the show page, playback, station changes, the premium dialog or the activity.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.BrowseAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.player.AudioEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A page that lists stations, shows or episodes. Its rows are built again whenever something it
 * observes changes, and whenever on-demand playback starts, pauses or stops.
 */
public abstract class BrowseFragment extends ListenFragment implements Observer {

    /**
     * Set in onCreateView and null before then, which prepareExitTransition and scrollToTop check.
     */
    protected RecyclerView recItems;
    /**
     * One adapter per page, created with the fragment; on each refresh its rows are replaced by
     * the result of getItems.
     */
    protected BrowseAdapter adapter = new BrowseAdapter();

    /**
     * The rows to show now.
     */
    protected abstract List<PageItem> getItems();

    /**
     * The feeds and managers whose changes change the rows.
     */
    protected List<Observable> getObservables() {
        // The default observes nothing. The list is requested both in onResume and in onPause, so
        // an override must return the same objects each time for deleteObserver to remove them.
        return Collections.emptyList();
    }

    protected int getLayoutId() {
        // A subclass that uses another layout must still provide a recItems view, because
        // onCreateView looks it up.
        return R.layout.fragment_browse;
    }

    /**
     * Rows of stations.
     */
    protected static List<PageItem> toStationItems(List<StationListItem> stations) {
        // Keeps the input order. The result is a new mutable list that callers may append to.
        List<PageItem> items = new ArrayList<>();
        for (StationListItem station : stations) {
            items.add(new PageItem(PageItemType.STATION, station));
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set here; subclasses call this first and then use it.
        rootView = inflater.inflate(getLayoutId(), container, false);
        recItems = rootView.findViewById(R.id.recItems);
        recItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The later-button listener is not set here; pages that need it set it themselves.
        adapter.setStationButtonListener(onStationButtonListener);
        adapter.setStationMoreListener(onStationMoreButtonListener);
        adapter.setShowButtonListener(onShowButtonListener);
        adapter.setPlayButtonListener(onPlayButtonListener);
        adapter.setButtonListener(onButtonListener);
        recItems.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Observable observable : getObservables()) {
            // Registered only while resumed, so a paused page does no work when something changes.
            observable.addObserver(this);
        }
        app.addAudioEventListener(this);
        // Builds the rows once now, because changes made while the page was paused were not
        // observed.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Observable observable : getObservables()) {
            observable.deleteObserver(this);
        }
        app.removeAudioEventListener(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Runs on whatever thread notified the observable; refresh moves the work onto the UI
        // thread.
        refresh();
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        // Live audio events are ignored, and so are on-demand states other than PLAYING, PAUSED
        // and STOPPED.
        if (audioEvent.type == AudioEvent.AudioType.ON_DEMAND) {
            switch (audioEvent.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the rows again on the UI thread; observers may call from feed threads.
     */
    public void refresh() {
        // With no activity, as after detaching, nothing is posted.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the task runs, because the page may have been removed in
                    // the meantime; getItems is therefore called on the UI thread.
                    if (isAdded()) {
                        adapter.setItems(getItems());
                    }
                }
            });
        }
    }

    public void scrollToTop() {
        scrollToTop(recItems);
    }

    /**
     * Tapping a button row.
     */
    protected void onButton(PageItem item) {
    }

    public View.OnClickListener onButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag must be the row's PageItem; each subclass decides in onButton what
            // the button does.
            onButton((PageItem) v.getTag());
        }
    };

    /**
     * Premium stations open the premium upsell for other users; any other station plays.
     */
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StationListItem station = (StationListItem) v.getTag();
            // A premium station opens the dialog with no delay. A non-premium station, or any
            // station for a premium user, starts playing.
            if (station.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, station);
            } else {
                // The list item is matched by name to the station object that initFeed holds, and
                // playback is not kept stopped.
                changeStation(app.initFeed.getRootStationByName(station.stationName), false);
                refresh();
            }
        }
    };

    public View.OnClickListener onStationMoreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the holding activity is a ListenActivity.
            StationListItem station = (StationListItem) v.getTag();
            ((ListenActivity) getActivity()).startStationMoreActivity(station.stationCode);
        }
    };

    /**
     * Adults-only shows go through the age gate first, as on the home page.
     */
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PageItem pageItem = (PageItem) v.getTag();
            // The mere presence of the AgeOver18 setting counts as passing; its value is not read.
            if (pageItem.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showName", pageItem.show.title);
                // Started from the fragment, so the result comes back to
                // ListenFragment.onActivityResult under AGE_GATE_REQUEST_CODE.
                startActivityForResult(intent, AGE_GATE_REQUEST_CODE);
            } else {
                openShow(pageItem.show);
            }
        }
    };

    /**
     * Plays the episode, from where it was left; the episode that plays pauses or resumes. Premium
     * episodes open the upsell for other users, and expired ones do nothing.
     */
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();
            if (audible.isPremiumOnly && !app.isUserPremium()) {
                // The show is looked up by the episode's show name only for the analytics event.
                // If no show matches, null is passed on and the event carries no title.
                showPremiumDialog(0, app.showsFeed.getShowItemByName(audible.show));
            } else if (!audible.isExpired()) {
                // For example, if the selected episode is paused, the tap resumes it. A different
                // episode, or the selected one when stopped, starts playing and is logged.
                if (app.isOnDemandSelected(audible) && (app.isOnDemandPlaying() || app.isOnDemandPaused())) {
                    app.pauseResumeOnDemand();
                } else {
                    // Logged only when playback starts, not on pause or resume.
                    AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", audible.getAnalyticsId(), 0);
                    app.playAudibleOnDemand(audible);
                }
                // The now-playing bar and the rows are updated immediately, without waiting for
                // the audio event.
                updateNowPlaying();
                refresh();
            }
        }
    };

    /**
     * Queues the episode to listen later; a logged-out user logs in first.
     */
    public View.OnClickListener onLaterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();
            if (!app.isUserLoggedIn()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromSettings", true);
                // Started from the activity, so the login result with code 1234 goes to the
                // activity and not to this fragment.
                getActivity().startActivityForResult(intent, 1234);
            } else if (BookmarkManager.getInstance().containsBookmarkAudible(audible.id)) {
                // A duplicate is not added again; the user sees a short message instead.
                Snackbar.make(rootView, app.getLanguageString("later_already_added"), Snackbar.LENGTH_SHORT).show();
            } else {
                AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "later", audible.getAnalyticsId(), 0);
                BookmarkManager.getInstance().addBookmarkAudible(audible);
                // Only the main screen plays the added animation; other screens just add the
                // bookmark.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).startLaterAddedAnim();
                }
                refresh();
            }
        }
    };
}
