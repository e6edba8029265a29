/*
 * Keeps the bookmark list both locally and on the server. Adding an episode puts it in the local
 * list, notifies observers, then posts it. A successful post restarts the subscriptions feed, and
 * its reload replaces the local list with the server's bookmarked episodes. The server list only
 * arrives once startSubscriptionsFeed has been called.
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
 * Single instance that keeps the user's "listen later" episodes in step with the server. An added
 * episode shows at once and is then sent; observers are notified whenever the local list changes.
 */
public class BookmarkManager extends Observable implements HttpUtils.ResponseListener, Observer {

    private static final String TAG = BookmarkManager.class.getSimpleName();

    private static final String SUBSCRIPTION_TYPE = "bookmark";

    private static BookmarkManager instance = null;

    private HttpUtils httpUtils = new HttpUtils();
    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    private List<AudibleOnDemandItem> bookmarkAudibles = new CopyOnWriteArrayList<AudibleOnDemandItem>();

    private BookmarkManager() {
        httpUtils.setResponseListener(this);
    }

    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager();
        }
        return instance;
    }

    public void startSubscriptionsFeed() {
        // Stopping first lets this method be called again to reload, which onSuccess does after
        // each successful post.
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

    public void clearBookmarkAudibles() {
        bookmarkAudibles.clear();
        setChanged();
        notifyObservers();
    }

    public boolean containsBookmarkAudible(String audibleId) {
        for (AudibleOnDemandItem audible : bookmarkAudibles) {
            if (audible.id.equals(audibleId)) {
                return true;
            }
        }
        return false;
    }

    public void addBookmarkAudible(AudibleOnDemandItem audible) {
        // Adding an id that is already in the list does nothing: there is no notification and no
        // post.
        if (!containsBookmarkAudible(audible.id)) {
            bookmarkAudibles.add(audible);
            setChanged();
            notifyObservers();
            // The post is sent after observers have seen the change. The episode id must be
            // numeric, and the show id is sent as 0.
            httpUtils.post(APIManager.getSubscriptionsUrl(), APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, 0, audible.type, Integer.parseInt(audible.id)));
        }
    }

    public ArrayList<AudibleOnDemandItem> getBookmarkAudibles() {
        // Returns a copy, so callers can't change the managed list.
        return new ArrayList<AudibleOnDemandItem>(bookmarkAudibles);
    }

    @Override
    public void onSuccess(String url, JSONObject body) {
        // Any successful post reloads the whole list from the server.
        startSubscriptionsFeed();
    }

    @Override
    public void onFailure(String url, String method, int code) {
        // Failures are only logged. The episode stays in the local list until the next reload
        // replaces it.
        Log.e(TAG, method + " " + url + ": " + code);
    }

    /**
     * Each episode gets the title of its show, when the shows feed has it. A failed load (data is
     * then an Exception) leaves the list as it is.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only list data from this manager's own feed counts; other payloads are ignored.
        if (observable == subscriptionsFeed && data instanceof List) {
            List<AudibleOnDemandItem> audibles = new ArrayList<AudibleOnDemandItem>();
            for (Subscription s : subscriptionsFeed.getSubscriptions()) {
                if (s.isAudible()) {
                    AudibleOnDemandItem audible = s.getAudible().toAudibleOnDemandItem();
                    // Show titles come from the app's shows feed. An episode whose show isn't
                    // loaded there keeps the show value it had after conversion.
                    ShowItem show = ListenMainApplication.getInstance().showsFeed.getShowItem(s.getAudible().getShowId());
                    if (show != null) {
                        audible.show = show.title;
                    }
                    audibles.add(audible);
                }
            }
            // The new list is built in full first, so the local list is only touched once the
            // whole result is ready.
            bookmarkAudibles.clear();
            bookmarkAudibles.addAll(audibles);
            setChanged();
            notifyObservers();
        }
    }
}
