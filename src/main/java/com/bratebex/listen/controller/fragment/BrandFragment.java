/*
 * Builds a brand's page from app.appStationsFeed: a row for each of the brand's stations, followed
 * by a more-stations button and a shows button. The brand code travels in the arguments Bundle,
 * and every method reads it from there. A tap on either button stacks a further page through
 * addFragmentOnTopWithFade.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * A brand's page: its stations, with buttons to its other stations and to its shows.
 */
public class BrandFragment extends BrowseFragment {

    public static BrandFragment newInstance(String brandCode) {
        BrandFragment fragment = new BrandFragment();
        Bundle args = new Bundle();
        args.putString("brandCode", brandCode);
        fragment.setArguments(args);
        return fragment;
    }

    private String getBrandCode() {
        return getArguments().getString("brandCode");
    }

    @Override
    protected List<PageItem> getItems() {
        // toStationItems returns a new ArrayList, so the two button rows can be appended to it. If
        // the brand has no stations, only the two buttons remain.
        List<PageItem> items = toStationItems(app.appStationsFeed.getStationsByBrand(getBrandCode()));
        items.add(new PageItem(PageItemType.MORE_STATIONS, app.getLanguageString("home_more_stations")));
        items.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("home_shows_button")));
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(app.appStationsFeed);
    }

    @Override
    protected void onButton(PageItem item) {
        // getItems adds only two button types, so any button other than MORE_STATIONS is treated
        // as the shows button.
        if (item.type == PageItemType.MORE_STATIONS) {
            addFragmentOnTopWithFade(BrandMoreStationsFragment.newInstance(getBrandCode()), false);
        } else {
            // The station ids are read again at tap time, so the shows page filters by the
            // stations listed now. For example, stations 3 and 7 give the ids [3, 7].
            ArrayList<Integer> stationIds = new ArrayList<>();
            for (StationListItem station : app.appStationsFeed.getStationsByBrand(getBrandCode())) {
                stationIds.add(station.stationId);
            }
            addFragmentOnTopWithFade(BrandShowsFragment.newInstance(getBrandCode(), stationIds), false);
        }
    }
}
