/*
 * Keeps an on-demand listening list of "listened_until" subscriptions for a logged-in user and
 * keeps it in step with a server. The subscriptions feed fills the local list through update().
 * Player events arriving at audioEventReceived change local progress, seek on resume, and post or
 * delete progress over HTTP, and a successful HTTP call fetches the list again while the feed is
 * still observed. init() must run first, since the feed start and stop methods and both
 * postAudible methods do nothing until it has. Observers are notified whenever the local list or a
 * stored progress changes.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.google.gson.Gson;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A single shared instance that observers subscribe to, that receives HTTP responses, and that
 * observes the subscriptions feed.
 */
public class ListeningManager extends Observable implements HttpUtils.ResponseListener, Observer {

    // statics
    private static final String TAG = ListeningManager.class.getSimpleName();

    /**
     * Used both in the subscription URLs and in the body of posted progress.
     */
    private static final String SUBSCRIPTION_TYPE = "listened_until";

    // private class members

    private static final int UPDATE_INITIAL_INTERVAL_MS = 30000;
    /**
     * During PROGRESS, an episode counts as finished once fewer than 10,000 ms remain.
     */
    private static final int FINISHED_MARGIN_MS = 10000;
    private static final int UPDATE_INTERVAL_SECS = 10*60;

    private static ListeningManager instance = null;

    private HttpUtils httpUtils = new HttpUtils();
    private Gson gson = new Gson();
    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    /**
     * A copy-on-write list, so the for-each loops iterate over a snapshot while update() clears
     * and refills it, without a ConcurrentModificationException.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    private boolean initialised = false;
    /**
     * Recorded at PLAYING and read at STOPPED.
     */
    private int lastPlayedPlaylistIdx = 0;
    /**
     * Set when PROGRESS removes an episode as finished, and cleared at PLAYING; STOPPED skips
     * posting for this id.
     */
    private String playedAudibleId = null;

    private ListeningManager() {}

    public static ListeningManager getInstance() {
        if (instance == null) {
            instance = new ListeningManager();
        }

        return instance;
    }

    /**
     * Registers this object to receive HTTP results, and sets the flag that the feed and post
     * methods check.
     */
    public void init() {
        Log.d(TAG, "init()");
        httpUtils.setResponseListener(this);
        initialised = true;
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    public void startSubscriptionsFeed() {
        if(initialised) {
            String methodName = "startSubscriptionsFeed()"; Log.d(TAG, methodName);

            // Initialize SubscriptionsFeed
            subscriptionsFeed.stopFeed();
            subscriptionsFeed.addObserver(this);
            subscriptionsFeed.setMaxLoadErrors(0);
            subscriptionsFeed.setUpdateInterval(-1);
            // The URL is built from the subscription type, so only "listened_until" subscriptions
            // are requested.
            String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);
            Log.d(TAG, "subscriptionsUrl: " + url);
            subscriptionsFeed.setUrl(url);
            subscriptionsFeed.startFeed();
        }
    }

    public void setSubscriptionsBackground(boolean background) {
        Log.d(TAG, "setSubscriptionsBackground()");
        subscriptionsFeed.setBackgroundUpdate(background);
    }

    public void stopSubscriptionsFeed() {
        if(initialised) {
            String methodName = "stopSubscriptionsFeed()";
            Log.d(TAG, methodName);

            // Stop SubscriptionsFeed
            subscriptionsFeed.stopFeed();
            // Once this object is unregistered, onSuccess no longer refreshes unless the feed
            // still has other observers.
            subscriptionsFeed.deleteObserver(this);

            // The current player position is posted on stop, so progress is saved when tracking
            // ends.
            postAudible();
        }
    }

    /**
     * Changes only the local copy. Nothing is posted here, and only a subscription already in the
     * list is updated. It is found with indexOf on a new Subscription built from the numeric id,
     * so the match depends on Subscription.equals. Progress is kept in whole seconds as text:
     * 95,432 ms becomes "95".
     */
    public void updateAudible(AudibleOnDemandItem audible, int progressMs) {
        if(app.isUserLoggedIn()) {
            int id = Integer.parseInt(audible.id);
            Subscription subscription = new Subscription(id);
            int index;
            if ((index = subscriptions.indexOf(subscription)) >= 0) {
                subscription = subscriptions.get(index);
                String progress = String.valueOf(progressMs / 1000);
                subscription.value = progress;
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Posts the given progress in whole seconds; the integer division drops the remainder, so
     * 1,999 ms is sent as 1.
     */
    public void postAudible(AudibleOnDemandItem audible, int progressMs) {
        if(initialised) {
            String methodName = "postAudible()";
            Log.d(TAG, methodName);
            Log.d(TAG, "progressMs: " + progressMs);

            if (app.isUserLoggedIn()) {
                String body = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, progressMs / 1000, audible.type, Integer.parseInt(audible.id));
                httpUtils.post(APIManager.getSubscriptionsUrl(), body);
            }
        }
    }

    /**
     * Posts the player's current position for the playlist item at playlistIdx. The bounds check
     * covers an empty or null playlist and an index outside it.
     */
    public void postAudible() {
        if(initialised) {
            String methodName = "postAudible()";
            Log.d(TAG, methodName);

            if(app.playlist != null && app.playlist.size() > 0 && app.playlistIdx >= 0 && app.playlistIdx < app.playlist.size()) {
                int progressMs = app.getOnDemandPosition();
                AudibleOnDemandItem audible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                if(audible == null) {
                    Log.d(TAG, "No currently playing audible");
                    return;
                }
                Log.d(TAG, "progressMs: " + progressMs);

                if (app.isUserLoggedIn()) {
                    String body = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, progressMs / 1000, audible.type, Integer.parseInt(audible.id));
                    httpUtils.post(APIManager.getSubscriptionsUrl(), body);
                }
            } else {
                Log.d(TAG, "No currently playing audible");
            }
        }
    }

    /**
     * Removes the item locally and notifies observers before sending the DELETE, so the list
     * updates without waiting for the server. The URL uses the id of the removed subscription, not
     * the audible id. An id not in the list does nothing, and an id that is not numeric throws
     * from parseInt.
     */
    public void deleteAudible(String audibleId) {
        String methodName = "deleteAudible()"; Log.d(TAG, methodName);
        int id = Integer.parseInt(audibleId);
        Subscription subscription = new Subscription(id);
        int i;
        if((i = subscriptions.indexOf(subscription)) >= 0) {
            Subscription removed = subscriptions.get(i);
            subscriptions.remove(removed);
            setChanged();
            notifyObservers();
            String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, removed.getId());
            httpUtils.delete(url);
        }

    }

    /**
     * Matches the audible's id string exactly, with case counting.
     */
    public boolean containsAudible(String audibleId) {
        return(getAudible(audibleId) != null);
    }

    public boolean containsAudibles() {
        return(subscriptions.size() > 0);
    }

    /**
     * Counts every subscription, including any whose audible is null, which getAudibles leaves
     * out.
     */
    public int countAudibles() {
        return(subscriptions.size());
    }

    public ArrayList<AudibleOnDemandItem> getAudibles() {
        return getAudibles(1000);
    }

    /**
     * order is the position in the full subscription list, counting skipped entries, so gaps can
     * appear. Example: if the second subscription has no known show, the result holds orders 0 and
     * 2. maxItems caps the result, but the loop still walks every subscription.
     */
    public ArrayList<AudibleOnDemandItem> getAudibles(int maxItems) {
        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<AudibleOnDemandItem>();

        int i = 0;
        for(Subscription s : subscriptions) {
            if(audibles.size() < maxItems) { // Limit the number of items returned
                AudibleItem audibleItem = s.getAudible();
                if (audibleItem != null) {
                    AudibleOnDemandItem audible = audibleItem.toAudibleOnDemandItem();
                    try {
                        // Show
                        ShowItem show = app.showsFeed.getShowItem(audibleItem.getShowId());
                        // A subscription whose show is not in the shows feed is left out, and an
                        // exception while looking it up is logged and the item skipped.
                        if(show != null) {
                            audible.show = show.title;
                            audible.order = i;
                            audibles.add(audible);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception: " + ex.getMessage());
                        Log.e(TAG, "audibleOnDemandItem: " + audible);
                        ex.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "audible: null");
                    Log.d(TAG, "subscription: " + s.toString());
                }
            }
            i++;
        }

        return audibles;
    }

    /**
     * Returns a newly converted item for the first subscription whose audible id matches, or null.
     */
    public AudibleOnDemandItem getAudible(String audibleId) {
        for (Subscription s : subscriptions) {
            AudibleItem audibleItem = s.getAudible();
            if (audibleItem != null && audibleItem.id.equals(audibleId)) {
                return(audibleItem.toAudibleOnDemandItem());
            }
        }
        return null;
    }

    /**
     * A stored value is in seconds, so "95" gives 95,000 ms, and a matching subscription with no
     * value gives 0. An id not in the list falls back to the player's saved on-demand position,
     * then to 0. A non-numeric id throws from parseInt.
     */
    public int getProgressMs(String audibleId) {
        for(Subscription s : subscriptions) {
            AudibleItem audibleItem = s.getAudible();
            if(audibleItem != null && audibleItem.getId() == Integer.parseInt(audibleId)) {
                if(s.value != null) {
                    return(Integer.parseInt(s.value) * 1000);
                } else {
                    return 0;
                }
            }
        }
        OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleId);
        if(onDemandInfo != null) {
            return(onDemandInfo.position);
        } else {
            return (0);
        }
    }

    /**
     * Sets "0" on every matching subscription, locally only; nothing is posted and observers are
     * not notified.
     */
    public void resetProgressMs(String audibleId) {
        String methodName = "resetProgressMs(" + audibleId + ")";
        Log.d(TAG, methodName);

        for(Subscription s : subscriptions) {
            AudibleItem audibleItem = s.getAudible();
            if(audibleItem != null && audibleItem.getId() == Integer.parseInt(audibleId)) {
                s.value = "0";
            }
        }
    }

    /**
     * Only on-demand events are handled. Any exception, such as a bad playlist index or a failed
     * cast, is caught and printed, so it does not reach the caller.
     */
    public void audioEventReceived(AudioEvent audioEvent) {
        try {
            if(audioEvent.type == AudioEvent.AudioType.ON_DEMAND) {
                switch (audioEvent.state) {
                    case PLAYING:
                        Log.d(TAG, "PLAYING");

                        AudibleOnDemandItem audible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        lastPlayedPlaylistIdx = app.playlistIdx;
                        playedAudibleId = null;

                        int progressMs = getProgressMs(audible.id);
                        int durationMs = audible.getDurationMs();
                        // Resume from last position
                        if(progressMs + 15000 >= durationMs) { // 15 seconds tolerance
                            resetProgressMs(audible.id);
                            app.seekOnDemand(0);
                            startInitialUpdateTimer();
                        } else if(app.getOnDemandPosition() == 0 && progressMs > 0) {
                            if((progressMs + 15000) <= durationMs) {
                                app.seekOnDemand(progressMs);
                            }
                        } else {
                            startInitialUpdateTimer();
                        }
                        break;
                    case PAUSED:
                        Log.d(TAG, "PAUSED");

                        // A pause cancels any pending timed post and posts the current position at
                        // once.
                        stopInitialUpdateTimer();
                        postAudible();
                        break;
                    case STOPPED:
                        Log.d(TAG, "STOPPED");

                        // Uses the index recorded at PLAYING, and posts the stored progress rather
                        // than the player position, unless the episode was removed as played.
                        AudibleOnDemandItem stoppedAudible = (AudibleOnDemandItem) app.playlist.get(lastPlayedPlaylistIdx);
                        Log.d(TAG, "stoppedAudible: " + stoppedAudible);

                        stopInitialUpdateTimer();
                        // When PROGRESS has just deleted this episode as finished, posting is
                        // skipped so that it is not added back.
                        if (!stoppedAudible.id.equals(playedAudibleId)) {
                            postAudible(stoppedAudible, getProgressMs(stoppedAudible.id));
                        }
                        break;
                    case PROGRESS:
                        if(audioEvent.data != null) {
                            AudibleOnDemandItem progressAudible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                            int elapsedMs = audioEvent.data.getInt("progressMs");
                            int totalMs = audioEvent.data.getInt("durationMs");

                            if(elapsedMs > UPDATE_INITIAL_INTERVAL_MS) { // mark as played after 30 seconds
                                // Example: elapsed 1,795,000 and total 1,800,000 leave 5,000,
                                // which is under 10,000, so the episode is deleted and its id
                                // recorded.
                                if (totalMs - elapsedMs < FINISHED_MARGIN_MS) {
                                    // mark as played at end of episode
                                    playedAudibleId = progressAudible.id;
                                    deleteAudible(progressAudible.id);
                                } else {
                                    updateAudible(progressAudible, elapsedMs);
                                }
                            } else if(containsAudible(progressAudible.id)) { // only update if the currently playing audible is in the listening list
                                updateAudible(progressAudible, elapsedMs);
                            }
                        }
                        break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removing the callback first means repeated starts leave just one post pending, 30 s after
     * the latest call.
     */
    public void startInitialUpdateTimer() {
        String methodName = "startInitialUpdateTimer()"; Log.d(TAG, methodName);
        app.handler.removeCallbacks(initialUpdateTimer);
        app.handler.postDelayed(initialUpdateTimer, UPDATE_INITIAL_INTERVAL_MS);
    }

    public void stopInitialUpdateTimer() {
        String methodName = "stopInitialUpdateTimer()"; Log.d(TAG, methodName);
        app.handler.removeCallbacks(initialUpdateTimer);
    }

    /**
     * Posts the current position once per start and does not reschedule itself.
     */
    private Runnable initialUpdateTimer = new Runnable() {
        public void run() {
            String methodName = "initialUpdateTimer()"; Log.d(TAG, methodName);
            postAudible();
        }
    };

    /**
     * Read when the instance is constructed; the methods above use this reference for the
     * playlist, the player and the handler.
     */
    protected ListenMainApplication app = ListenMainApplication.getInstance();

    @Override
    public void onSuccess(String url, JSONObject body) {
        String methodName = "onSuccess()"; Log.d(TAG, methodName);
        try {
            Log.d(TAG, "body: " + body.toString());
            // After any successful POST or DELETE, the subscriptions are fetched again, unless
            // the feed has been stopped.
            if (subscriptionsFeed.countObservers() > 0) {
                startSubscriptionsFeed(); // refresh subscriptions feed after a successful post or delete operation
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onFailure(String url, String method, int code) {
        // A failure is only logged, so local changes already made stay as they are and no refresh
        // follows.
        String methodName = "onFailure()"; Log.e(TAG, methodName);
        Log.e(TAG, "url: " + url); Log.e(TAG, "method: " + method); Log.e(TAG, "code: " + code);
    }

    @Override
    public void update(Observable observable, Object data) {
        if(observable == subscriptionsFeed) {
            String methodName = "observable == subscriptionsFeed"; Log.d(TAG, methodName);
            if (data != null) {
                try {
                    Log.d(TAG, "data: " + data.toString());
                    ArrayList<Subscription> updatedSubscriptions = subscriptionsFeed.getSubscriptions();
                    if (updatedSubscriptions != null) {
                        Log.d(TAG, "updatedSubscriptions: " + updatedSubscriptions.toString());

                        subscriptions.clear(); // empty list
                        for (Subscription s : updatedSubscriptions) {
                            if (s.isAudible()) {
                                subscriptions.add(s);
                            }
                        }
                        setChanged();
                        notifyObservers();
                    }
                } catch (Exception ex) {

                }
            }
        }
    }
}
