/*
 * Lists every station of the all-stations feed that the app-stations feed does not hold, turned
 * into station items for the browse page. Both feeds are returned as observables, because the
 * result depends on each of them.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.StationListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * The stations beyond the app's own.
 */
public class MoreStationsFragment extends BrowseFragment {

    public static MoreStationsFragment newInstance() {
        MoreStationsFragment fragment = new MoreStationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected List<PageItem> getItems() {
        return toStationItems(otherStations(app.allStationsFeed.getStationListItems()));
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(app.allStationsFeed, app.appStationsFeed);
    }

    /**
     * The stations that are not the app's.
     */
    protected List<StationListItem> otherStations(List<StationListItem> stations) {
        List<StationListItem> others = new ArrayList<>();
        for (StationListItem station : stations) {
            // A station is kept when looking up its stationCode in the app feed gives null. For
            // example, with A, B and C in the full feed and B in the app feed, the result is A and
            // C, in the full feed's order.
            if (app.appStationsFeed.getStationListItem(station.stationCode) == null) {
                others.add(station);
            }
        }
        return others;
    }
}
