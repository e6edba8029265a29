/*
 * Lists the brand's stations from app.allStationsFeed as station rows, after
 * MoreStationsFragment's otherStations has filtered them. The brand code comes from the arguments
 * Bundle.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.PageItem;

import java.util.List;

/**
 * A brand's stations beyond the app's own.
 */
public class BrandMoreStationsFragment extends MoreStationsFragment {

    public static BrandMoreStationsFragment newInstance(String brandCode) {
        BrandMoreStationsFragment fragment = new BrandMoreStationsFragment();
        Bundle args = new Bundle();
        args.putString("brandCode", brandCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<PageItem> getItems() {
        // Unlike BrandFragment, this reads allStationsFeed and not appStationsFeed.
        return toStationItems(otherStations(app.allStationsFeed.getStationsByBrand(getArguments().getString("brandCode"))));
    }
}
