/*
 * Builds the browse page items from the shows feed, one SHOW item for each show that isListed
 * accepts, and observes that feed. The static instance is set when the view is created and cleared
 * on destroy. Subclasses such as PodcastsFragment share the field and narrow isListed.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * The shows tab: every show of the shows feed.
 */
public class ShowsFragment extends BrowseFragment {

    protected static ShowsFragment instance = null;

    public static ShowsFragment newInstance() {
        ShowsFragment fragment = new ShowsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static ShowsFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is set before super builds the view, so getInstance already returns this
        // fragment while the view is being made.
        instance = this;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Whether the tab lists the show.
     */
    protected boolean isListed(ShowItem show) {
        // The base tab lists every show; subclasses override this to filter.
        return true;
    }

    @Override
    protected List<PageItem> getItems() {
        List<PageItem> items = new ArrayList<>();
        // Shows keep the feed's order; those that isListed rejects are skipped.
        for (ShowItem show : app.showsFeed.getShows()) {
            if (isListed(show)) {
                items.add(new PageItem(PageItemType.SHOW, show));
            }
        }
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(app.showsFeed);
    }
}
