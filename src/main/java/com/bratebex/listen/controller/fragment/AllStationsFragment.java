/*
 * Lists every station from allStationsFeed, not only the app's own, turning them into station rows
 * with toStationItems. That feed is also returned as the Observable the BrowseFragment base
 * watches.
 */
package com.bratebex.listen.controller.fragment;

import com.bratebex.listen.model.PageItem;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * Every station there is, not only the app's.
 */
public class AllStationsFragment extends BrowseFragment {

    @Override
    protected List<PageItem> getItems() {
        return toStationItems(app.allStationsFeed.getStationListItems());
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(app.allStationsFeed);
    }
}
