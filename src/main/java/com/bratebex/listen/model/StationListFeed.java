/*
 * Parses a station list into a list that replaces the previous one on each load and goes to
 * observers. Lookups scan it in order and return the first match by code or id, or null, while
 * getStationsByBrand collects every match.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A list of stations with what is on air: {"stations": [StationListItem...]}. The app keeps four:
 * its own stations, all stations, box-set stations and the current station's now playing.
 */
public class StationListFeed extends JSONFeed {

    /**
     * Starts empty so lookups work before the first load; volatile so other threads see the list
     * swapped in by parseData.
     */
    private volatile ArrayList<StationListItem> stations = new ArrayList<>();

    @Override
    public void parseData(JSONObject data) {
        stations = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.optJSONArray("stations").toString(), StationListItem[].class)));
        setChanged();
        notifyObservers(stations);
    }

    public ArrayList<StationListItem> getStationListItems() {
        return stations;
    }

    public StationListItem getStationListItem(String stationCode) {
        for (StationListItem station : stations) {
            // Codes are compared ignoring case, so "abc" finds a station stored as "ABC".
            if (station.stationCode.equalsIgnoreCase(stationCode)) return station;
        }
        return null;
    }

    public StationListItem getStationListItem(int stationId) {
        for (StationListItem station : stations) {
            if (station.stationId == stationId) return station;
        }
        return null;
    }

    public ArrayList<StationListItem> getStationsByBrand(String brandCode) {
        ArrayList<StationListItem> brandStations = new ArrayList<>();
        for (StationListItem station : stations) {
            // brandCode must not be null. Stations without a brand code are left out, and each
            // call returns a new list.
            if (brandCode.equals(station.getBrandCode())) brandStations.add(station);
        }
        return brandStations;
    }

    public String getStationBrandCodeByStationCode(String stationCode) {
        StationListItem station = getStationListItem(stationCode);
        return station != null ? station.getBrandCode() : null;
    }
}
