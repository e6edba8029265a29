/*
 * Keeps a local list of followed show ids that screens read and observe: add and remove change it
 * at once, and the server's list later replaces it. An add or remove edits the list, notifies
 * observers and sends a POST or DELETE through httpUtils. A successful reply restarts
 * subscriptionsFeed, and update copies the feed's loaded list in. Observers hear of every local
 * change, clear and feed load.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single instance that keeps the shows the user follows in step with the server. A change shows
 * at once and is then sent; observers are notified whenever the local list changes.
 */
public class SubscriptionsManager extends Observable implements HttpUtils.ResponseListener, Observer {

    private static final String TAG = SubscriptionsManager.class.getSimpleName();

    private static final String SUBSCRIPTION_TYPE = "show";

    private static SubscriptionsManager instance = null;

    /**
     * Its response listener is this object, set in the constructor, so replies to both POST and
     * DELETE reach onSuccess or onFailure.
     */
    private HttpUtils httpUtils = new HttpUtils();
    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    /**
     * A copy-on-write list, so getShows iterates a snapshot even while update clears and refills
     * it.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    private SubscriptionsManager() {
        httpUtils.setResponseListener(this);
    }

    public static SubscriptionsManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionsManager();
        }
        return instance;
    }

    public void startSubscriptionsFeed() {
        // Stopping first lets this restart a feed that is already running, as onSuccess does after
        // every successful change.
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.addObserver(this);
        subscriptionsFeed.setMaxLoadErrors(0);
        subscriptionsFeed.setUpdateInterval(-1);
        subscriptionsFeed.setUrl(APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE));
        subscriptionsFeed.startFeed();
    }

    public void stopSubscriptionsFeed() {
        subscriptionsFeed.stopFeed();
        subscriptionsFeed.deleteObserver(this);
    }

    public void clearSubscriptions() {
        subscriptions.clear();
        setChanged();
        notifyObservers();
    }

    public boolean hasSubscription(ShowItem show) {
        // A fresh Subscription is compared, so a match is found only if Subscription equality goes
        // by id.
        return subscriptions.contains(new Subscription(show.id));
    }

    public void addSubscription(ShowItem show) {
        if (!hasSubscription(show)) {
            subscriptions.add(new Subscription(show.id));
            setChanged();
            notifyObservers();
            // The request goes out after observers have seen the change; if it fails, onFailure
            // only logs, and the show stays in the list until the next feed load.
            httpUtils.post(APIManager.getSubscriptionsUrl(), APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, 0, show.type, show.id));
        }
    }

    public void removeSubscription(ShowItem show) {
        // remove returns false when the show was not followed, and then nothing is notified or
        // sent.
        if (subscriptions.remove(new Subscription(show.id))) {
            setChanged();
            notifyObservers();
            httpUtils.delete(APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, show.id));
        }
    }

    /**
     * The followed shows that the shows feed holds, in the order they were followed.
     */
    public ArrayList<ShowItem> getShows() {
        ArrayList<ShowItem> shows = new ArrayList<ShowItem>();
        for (Subscription s : subscriptions) {
            // Subscriptions whose show the shows feed lacks are skipped, so the result can be
            // shorter than the list.
            ShowItem show = ListenMainApplication.getInstance().showsFeed.getShowItem(s.getId());
            if (show != null) {
                shows.add(show);
            }
        }
        return shows;
    }

    @Override
    public void onSuccess(String url, JSONObject body) {
        startSubscriptionsFeed();
    }

    @Override
    public void onFailure(String url, String method, int code) {
        Log.e(TAG, method + " " + url + ": " + code);
    }

    @Override
    public void update(Observable observable, Object data) {
        // A failed load (data is then an Exception) leaves the list as it is.
        if (observable == subscriptionsFeed && data instanceof List) {
            subscriptions.clear();
            subscriptions.addAll(subscriptionsFeed.getSubscriptions());
            setChanged();
            notifyObservers();
        }
    }
}
