/*
 * Lists as show rows the shows from app.showsFeed whose station id is among the ids given at
 * creation. The rows keep the feed's order and are rebuilt when that feed changes.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * The shows of a brand's stations.
 */
public class BrandShowsFragment extends BrowseFragment {

    public static BrandShowsFragment newInstance(String brandCode, ArrayList<Integer> stationIds) {
        BrandShowsFragment fragment = new BrandShowsFragment();
        Bundle args = new Bundle();
        args.putString("brandCode", brandCode);
        // Both values go into the arguments Bundle, so they are available again when the fragment
        // is recreated.
        args.putIntegerArrayList("stationIds", stationIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<PageItem> getItems() {
        List<Integer> stationIds = getArguments().getIntegerArrayList("stationIds");
        List<PageItem> items = new ArrayList<>();
        for (ShowItem show : app.showsFeed.getShows()) {
            // For the ids [3, 7], a show on station 7 stays and a show on station 5 is left out.
            // An empty id list gives an empty page.
            if (stationIds.contains(show.stationId)) {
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
