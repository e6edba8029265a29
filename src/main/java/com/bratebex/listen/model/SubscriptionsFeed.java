/*
 * startFeed adds the session header before the request starts. parseData keeps and broadcasts the
 * list only when the reply holds one.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.xml.sax.InputSource;

import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Loads one type of the user's subscriptions, as JSON {"subscriptions": [...]}, with the
 * session's Authorization header. Observers are told with the list once it is parsed.
 */
public class SubscriptionsFeed extends Feed {

    /**
     * One parser is shared by every instance; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * Null until a reply with a list arrives, so callers can tell "not loaded" apart from an empty
     * list.
     */
    private ArrayList<Subscription> subscriptions = null;

    private static class SubscriptionsResponse {
        ArrayList<Subscription> subscriptions;
    }

    @Override
    public void startFeed() {
        HttpUtils.setAuthorization(this);
        super.startFeed();
    }

    @Override
    public void parseData(InputSource data) {
        try {
            SubscriptionsResponse response = gson.fromJson(new InputStreamReader(data.getByteStream(), "UTF-8"), SubscriptionsResponse.class);
            // A reply without a subscriptions array leaves the previous list in place and tells
            // observers nothing.
            if (response != null && response.subscriptions != null) {
                subscriptions = response.subscriptions;
                setChanged();
                notifyObservers(subscriptions);
            }
        } catch (Exception e) {
            Log.e("SubscriptionsFeed: " + e.getMessage());
        }
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
