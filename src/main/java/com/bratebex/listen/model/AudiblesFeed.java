/*
 * Parses one show's episode list and stamps each episode with the title of the show given
 * beforehand through setShow. Observers are then notified with the new list.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The episodes of one show: {"audibles": [AudibleItem...]}. Each episode gets the show's title.
 */
public class AudiblesFeed extends JSONFeed {

    private ShowItem show;
    private volatile List<AudibleItem> audibles = new ArrayList<>();

    public void setShow(ShowItem show) {
        this.show = show;
    }

    public ShowItem getShow() {
        return show;
    }

    @Override
    public void parseData(JSONObject data) {
        // A missing audibles array makes optJSONArray return null, and this line then throws.
        List<AudibleItem> parsed = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.optJSONArray("audibles").toString(), AudibleItem[].class)));
        for (AudibleItem audible : parsed) {
            // Without a show set, each episode keeps whatever show value it was parsed with.
            if (show != null) audible.show = show.title;
        }
        // The list is swapped whole rather than edited, so readers of the volatile field see
        // either the old list or the new one.
        audibles = parsed;
        setChanged();
        notifyObservers(audibles);
    }

    public List<AudibleItem> getAudibles() {
        return audibles;
    }

    public AudibleItem getAudibleByEpisodeId(int episodeId) {
        for (AudibleItem audible : audibles) {
            if (audible.getId() == episodeId) return audible;
        }
        return null;
    }
}
