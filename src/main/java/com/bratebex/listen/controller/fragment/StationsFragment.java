/*
 * Lists the app-stations feed as station items, followed by one MORE_STATIONS button item labelled
 * with a language string. Pressing it fades AllStationsFragment in on top. Only the app-stations
 * feed is observed. The static instance lives from view creation to onDestroy.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * The stations tab: the app's stations, then a button to all stations.
 */
public class StationsFragment extends BrowseFragment {

    protected static StationsFragment instance = null;

    public static StationsFragment newInstance() {
        StationsFragment fragment = new StationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static StationsFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected List<PageItem> getItems() {
        // A button item is added to this list next, so toStationItems must return a list that
        // accepts additions.
        List<PageItem> items = toStationItems(app.appStationsFeed.getStationListItems());
        // The button goes last, after every station.
        items.add(new PageItem(PageItemType.MORE_STATIONS, app.getLanguageString("home_more_stations")));
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(app.appStationsFeed);
    }

    @Override
    protected void onButton(PageItem item) {
        // The item is not read, since this page has only the one button item.
        addFragmentOnTopWithFade(new AllStationsFragment(), false);
    }
}
