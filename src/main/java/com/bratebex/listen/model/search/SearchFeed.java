package com.bratebex.listen.model.search;

import com.bratebex.listen.model.AudibleItem;
import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The answer of one search endpoint: {"results": [SearchResult...]}. Observers get the list on
 * every load.
 */
public class SearchFeed extends JSONFeed {

    private volatile List<SearchResult> results = new ArrayList<>();

    /**
     * One hit: the id of the station or show it found, or the episode itself, with the codes of
     * the stations it belongs to.
     */
    public static class SearchResult {
        public String entityId;
        public AudibleItem resource;
        public List<String> stationCodes = new ArrayList<>();
    }

    @Override
    public void parseData(JSONObject data) {
        results = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.optJSONArray("results").toString(), SearchResult[].class)));
        setChanged();
        notifyObservers(results);
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public void clear() {
        results = new ArrayList<>();
    }
}
