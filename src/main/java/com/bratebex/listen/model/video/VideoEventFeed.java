package com.bratebex.listen.model.video;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.JSONFeed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video events, as JSON {"events": [VideoEventItem...]}, split by what each event offers now:
 * featured (not expired), live streams (inside their start and end) and on demand. Observers are
 * told once each load is split.
 */
public class VideoEventFeed extends JSONFeed {

    private volatile List<VideoEventItem> events = new ArrayList<>();
    private volatile List<VideoEventItem> featuredEvents = new ArrayList<>();
    private volatile List<VideoEventItem> livestreamEvents = new ArrayList<>();
    private volatile List<VideoEventItem> onDemandEvents = new ArrayList<>();

    @Override
    public void parseData(JSONObject data) {
        JSONArray array = data.optJSONArray("events");
        List<VideoEventItem> items = array == null ? new ArrayList<VideoEventItem>()
                : new ArrayList<>(Arrays.asList(new Gson().fromJson(array.toString(), VideoEventItem[].class)));
        List<VideoEventItem> featured = new ArrayList<>();
        List<VideoEventItem> livestreams = new ArrayList<>();
        List<VideoEventItem> onDemand = new ArrayList<>();
        for (VideoEventItem item : items) {
            item.updateTimezones();
            if (item.isFeaturedEvent && !item.isExpired()) featured.add(item);
            if (item.isLivestream()) livestreams.add(item);
            if (item.isOnDemand()) onDemand.add(item);
        }
        events = items;
        featuredEvents = featured;
        livestreamEvents = livestreams;
        onDemandEvents = onDemand;
        setChanged();
        notifyObservers(items);
    }

    /**
     * Any event of the feed, expired ones too; null for an unknown id.
     */
    public VideoEventItem getEvent(String id) {
        for (VideoEventItem item : events) {
            if (item.getId().equals(id)) return item;
        }
        return null;
    }

    public VideoEventItem getFirstFeaturedEvent() {
        List<VideoEventItem> featured = featuredEvents;
        return featured.isEmpty() ? null : featured.get(0);
    }

    public List<VideoEventItem> getFeaturedEvents() {
        return featuredEvents;
    }

    public List<VideoEventItem> getLivestreamEvents() {
        return livestreamEvents;
    }

    public List<VideoEventItem> getOnDemandEvents() {
        return onDemandEvents;
    }
}
