/*
 * Parses the shows catalogue into a list that replaces the previous one on each load and goes to
 * observers. Each lookup scans that list in order and returns the first match, or null.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The shows catalogue: {"shows": [ShowItem...]}. Observers get the list on every load.
 */
public class ShowsFeed extends JSONFeed {

    /**
     * Starts empty so lookups work before the first load; volatile so the list swapped in by
     * parseData is seen on other threads.
     */
    private volatile List<ShowItem> shows = new ArrayList<>();

    @Override
    public void parseData(JSONObject data) {
        shows = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.optJSONArray("shows").toString(), ShowItem[].class)));
        setChanged();
        notifyObservers(shows);
    }

    public List<ShowItem> getShows() {
        return shows;
    }

    public boolean hasShows() {
        return !shows.isEmpty();
    }

    /**
     * The id as text, as deep links carry it; null for text that is not a number.
     */
    public ShowItem getShowItem(String id) {
        try {
            // Example: "42" looks up id 42, while "abc", "" or null throw NumberFormatException
            // and give null.
            return getShowItem(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public ShowItem getShowItem(int id) {
        for (ShowItem show : shows) {
            if (show.id == id) return show;
        }
        return null;
    }

    public ShowItem getShowItem(int typeId, String type) {
        for (ShowItem show : shows) {
            // Both the type id and the type text must match, and the text is compared
            // case-sensitively.
            if (show.typeId == typeId && show.type.equals(type)) return show;
        }
        return null;
    }

    public ShowItem getShowItemByName(String title) {
        for (ShowItem show : shows) {
            if (show.title.equalsIgnoreCase(title)) return show;
        }
        return null;
    }

    public ShowItem getShowItemByStationId(int stationId) {
        for (ShowItem show : shows) {
            if (show.stationId == stationId) return show;
        }
        return null;
    }

    public ShowItem getShowItemByAppUrl(String appUrl) {
        for (ShowItem show : shows) {
            // The argument is on the left, so a show without an appUrl never matches; the argument
            // itself must not be null.
            if (appUrl.equalsIgnoreCase(show.appUrl)) return show;
        }
        return null;
    }
}
