/*
 * Lists the location names of one station, looked up in the init feed by the id in the arguments,
 * either in its alphabetical order or its own order. A tap saves the chosen location id under the
 * station's root id in locationSettings and switches the station to that location. It then asks
 * the ListenActivity host to change to the station and closes the host activity with no transition
 * animation.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.model.StationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of the region choice: the locations of a station. The one picked is saved for the
 * station, and the station plays again from it.
 */
public class RegionFragment extends ListenFragment {

    private StationItem station;
    private List<Map<String, String>> locations;

    /**
     * With alphabetical set, the list uses getLocationsAZ; otherwise it uses getLocations.
     */
    public static RegionFragment newInstance(String stationId, boolean alphabetical) {
        RegionFragment fragment = new RegionFragment();
        Bundle args = new Bundle();
        args.putString("stationId", stationId);
        args.putBoolean("alphabetical", alphabetical);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        station = app.initFeed.getStation(getArguments().getString("stationId"));
        locations = getArguments().getBoolean("alphabetical") ? station.getLocationsAZ() : station.getLocations();
        List<String> names = new ArrayList<>();
        // The names are added in the same order as the locations, so a list position indexes
        // locations directly: a tap on row 2 selects the third map.
        for (Map<String, String> location : locations) {
            names.add(location.get("name"));
        }
        ListView lstRegions = new ListView(getActivity());
        lstRegions.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        lstRegions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectLocation(locations.get(position));
            }
        });
        rootView = lstRegions;
        return rootView;
    }

    private void selectLocation(Map<String, String> location) {
        // The choice is saved before the station changes, so the stored location matches the one
        // being played.
        app.locationSettings.set(station.getRootAttribute("id"), location.get("id"));
        app.locationSettings.save();
        // The station is switched to the new location before the host changes to it, so that
        // change uses the chosen location.
        station.setCurrentStation(location.get("id"));
        ((ListenActivity) getActivity()).changeStation(station, !app.isPlaying());
        getActivity().finish();
        // This call comes after finish, to replace the closing animation with none.
        getActivity().overridePendingTransition(0, 0);
    }
}
