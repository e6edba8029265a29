/*
 * Keeps one shared manager that runs a periodic video events feed, listens to it, and caches the
 * feed's first featured event along with its featured, livestream and on-demand lists. When the
 * feed notifies, update copies those results in and passes the notice on to this manager's own
 * observers, so views observe the manager rather than the feed. Until startVideoEventsFeed has run
 * and the feed has reported, the lists stay at their empty starting values. The manager also
 * merges the cached lists for a related-events view and fills heading and livestream status views
 * from an event's phase checks.
 */
package com.bratebex.listen.model.video;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoManager extends Observable implements Observer {

    private static final String TAG = VideoManager.class.getSimpleName();

    /**
     * Seconds between feed refreshes: one hour.
     */
    private static final int VIDEO_EVENTS_FEED_UPDATE_INTERVAL_SECS = 3600;

    private static final int SECONDS_IN_AN_HOUR = 3600;
    private static final int SECONDS_IN_A_WEEK = 604800;

    private ListenMainApplication app = ListenMainApplication.getInstance();
    /**
     * Changed only by setEnabled; false until then.
     */
    private boolean enabled = false;

    /**
     * One feed instance, reused across start and stop cycles, with this manager registered as its
     * observer while running.
     */
    private VideoEventFeed videoEventFeed = new VideoEventFeed();

    private VideoEventItem firstFeaturedEvent = null;
    private List<VideoEventItem> featuredEvents = new ArrayList<>();
    private List<VideoEventItem> livestreamEvents = new ArrayList<>();
    private List<VideoEventItem> onDemandEvents = new ArrayList<>();

    private static VideoManager instance = null;

    /**
     * Created lazily on the first call; every later caller gets the same instance and its cached
     * lists.
     */
    public static VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    /**
     * Stops any running feed before reconfiguring, so a second call restarts the feed instead of
     * stacking feeds. Observable.addObserver ignores an observer that is already registered, so
     * repeated starts still give one update per feed change.
     */
    public void startVideoEventsFeed() {
        Log.d(TAG, "startVideoEventsFeed()");

        videoEventFeed.stopFeed();

        videoEventFeed.setUpdateInterval(VIDEO_EVENTS_FEED_UPDATE_INTERVAL_SECS);
        videoEventFeed.setMaxLoadErrors(0);
        videoEventFeed.addObserver(this);
        Log.d(TAG, "url: " + APIManager.getVideoEventsUrl());
        videoEventFeed.setUrl(APIManager.getVideoEventsUrl());
        videoEventFeed.startFeed();
    }

    /**
     * Also unregisters, so later feed changes no longer reach update and the cached lists keep
     * their last values.
     */
    public void stopVideoEventsFeed() {
        Log.d(TAG, "stopVideoEventsFeed()");
        videoEventFeed.stopFeed();
        videoEventFeed.deleteObserver(this);
    }

    /**
     * Only the exact lowercase string true enables; null, TRUE or any other text disables.
     */
    public void setEnabled(String enabledString) {
        Log.d(TAG, "setEnabled(" + enabledString + ")");
        enabled = enabledString != null && enabledString.equals("true");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public VideoEventItem getFirstFeaturedEvent() {
        return firstFeaturedEvent;
    }

    /**
     * With onlyIfLive, the event must also be inside its live window at this moment.
     */
    public boolean hasFirstFeaturedEvent(boolean onlyIfLive) {
        if (firstFeaturedEvent != null) {
            if (onlyIfLive) {
                return firstFeaturedEvent.isLive();
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean hasFeaturedEvents() {
        return featuredEvents.size() > 0;
    }

    public List<VideoEventItem> getFeaturedEvents() {
        return featuredEvents;
    }

    public boolean hasLivestreamEvents() {
        return livestreamEvents.size() > 0;
    }

    public int totalLivestreamEvents() {
        if (livestreamEvents != null) {
            return livestreamEvents.size();
        } else {
            return 0;
        }
    }

    public List<VideoEventItem> getLivestreamEvents() {
        return livestreamEvents;
    }

    public boolean hasOnDemandEvents() {
        return onDemandEvents.size() > 0;
    }

    public List<VideoEventItem> getOnDemandEvents() {
        return onDemandEvents;
    }

    /**
     * Collects every cached event except currentEvent, in the order first featured, then
     * livestreams, then on demand, and skips repeats by id. If event 3 is current, the featured
     * event is 1, the livestreams are 1 and 2, and on demand holds 2 and 4, the result is 1, 2, 4.
     * currentEvent must be non-null when a featured event is cached, since equals is called on it.
     */
    public List<VideoEventItem> getMoreEvents(VideoEventItem currentEvent) {
        List<VideoEventItem> videoEventItems = new ArrayList<>();

        // Collect all other events without duplicates
        if (firstFeaturedEvent !=null && !currentEvent.equals(firstFeaturedEvent)) {
            videoEventItems.add(firstFeaturedEvent);
        }
        for (VideoEventItem vei : livestreamEvents) {
            if (!vei.equals(currentEvent) && !videoEventItems.contains(vei)) {
                videoEventItems.add(vei);
            }
        }
        for (VideoEventItem vei : onDemandEvents) {
            if (!vei.equals(currentEvent) && !videoEventItems.contains(vei)) {
                videoEventItems.add(vei);
            }
        }

        return videoEventItems;
    }

    public VideoEventItem getEvent(String id) {
        return videoEventFeed.getEvent(id);
    }

    /**
     * Paints the heading in the event's colour, then shows one of three states in priority order:
     * a live label, a countdown to the live start, or an expiry notice for on demand. If none
     * applies, the heading is hidden. A null event leaves the layout untouched.
     */
    public void updateHeading(FrameLayout lyt, VideoEventItem vei) {

        if (vei != null) {

            lyt.setBackgroundColor(vei.getHighlightColor());

            TextView txtTitle = lyt.findViewById(R.id.txtTitle);
            FrameLayout lytCountdown = lyt.findViewById(R.id.lytCountdown);

            if (vei.isLive()) {
                lyt.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(app.getLanguageString("video_event_live"));
                lytCountdown.setVisibility(View.GONE);
            } else if (vei.isEarly()) {
                lyt.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.GONE);
                lytCountdown.setVisibility(View.VISIBLE);
                VideoEventCountdown countdown = vei.getCountdown();

                TextView txtDays = lyt.findViewById(R.id.txtDays);
                // Unit labels are singular only for exactly 1; a value of 0 takes the plural.
                txtDays.setText((countdown.getDays() == 1) ? app.getLanguageString("time_day") : app.getLanguageString("time_days"));
                TextView txtDaysValue = lyt.findViewById(R.id.txtDaysValue);
                txtDaysValue.setText(String.valueOf(countdown.getDays()));

                TextView txtHours = lyt.findViewById(R.id.txtHours);
                txtHours.setText((countdown.getHours() == 1) ? app.getLanguageString("time_hour") : app.getLanguageString("time_hours"));
                TextView txtHoursValue = lyt.findViewById(R.id.txtHoursValue);
                txtHoursValue.setText(String.valueOf(countdown.getHours()));

                TextView txtMinutes = lyt.findViewById(R.id.txtMinutes);
                txtMinutes.setText((countdown.getMinutes() == 1) ? app.getLanguageString("time_minute") : app.getLanguageString("time_minutes"));
                TextView txtMinutesValue = lyt.findViewById(R.id.txtMinutesValue);
                txtMinutesValue.setText(String.valueOf(countdown.getMinutes()));
            } else if (vei.isOnDemand()) {
                lyt.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);
                String expiresText = app.getLanguageString("video_expires_in");
                VideoEventCountdown countdown = vei.getCountdownUntilExpiry();
                StringBuilder sb = new StringBuilder();
                int days = countdown.getDays();
                int hours = countdown.getHours();
                int minutes = countdown.getMinutes();
                // Only the largest non-zero unit is shown, so 2 days and 5 hours reads as 2 with
                // the plural day label. Under an hour it falls back to minutes, which may be 0.
                if (days > 0) {
                    sb.append(countdown.getDays());
                    sb.append(" ");
                    sb.append((days == 1) ? app.getLanguageString("time_day") : app.getLanguageString("time_days"));
                } else if (hours > 0) {
                    sb.append(hours);
                    sb.append(" ");
                    sb.append((hours == 1) ? app.getLanguageString("time_hour") : app.getLanguageString("time_hours"));
                } else {
                    sb.append(minutes);
                    sb.append(" ");
                    sb.append((minutes == 1) ? app.getLanguageString("time_minute") : app.getLanguageString("time_minutes"));
                }
                // The language string holds a #TIME# marker that takes the amount and unit.
                String expiresIn = expiresText.replace("#TIME#", sb.toString());
                txtTitle.setText(expiresIn);
                lytCountdown.setVisibility(View.GONE);
            } else {
                lyt.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Visibility follows the overall startAt/endAt window through isLivestream, while the label
     * follows the live end through isPost. The two are judged separately, so a hidden layout still
     * gets its text set.
     */
    public void updateLiveStreamStatus(ViewGroup lyt, TextView txtStatus, VideoEventItem vei) {
        if (vei.isLivestream()) {
            lyt.setVisibility(View.VISIBLE);
        } else {
            lyt.setVisibility(View.GONE);
        }
        if (vei.isPost()) {
            txtStatus.setText(app.getLanguageString("video_previous_livestream"));
        } else {
            txtStatus.setText(app.getLanguageString("video_livestream"));

        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Notifications from any other observable are ignored.
        if (observable == videoEventFeed) {
            Log.d(TAG, "observable == videoEventFeed");

            this.firstFeaturedEvent = videoEventFeed.getFirstFeaturedEvent();
            Log.d(TAG, "firstFeaturedEvent: " + (this.firstFeaturedEvent != null));
            this.featuredEvents = videoEventFeed.getFeaturedEvents();
            Log.d(TAG, "featuredEvents: " + (this.featuredEvents != null ? this.featuredEvents.size() : 0));
            this.livestreamEvents = videoEventFeed.getLivestreamEvents();
            Log.d(TAG, "livestreamEvents: " + (this.livestreamEvents != null ? this.livestreamEvents.size() : 0));
            this.onDemandEvents = videoEventFeed.getOnDemandEvents();
            Log.d(TAG, "onDemandEvents: " + (this.onDemandEvents != null ? this.onDemandEvents.size() : 0));

            // Observable notifies only after setChanged, so this pair is what forwards each feed
            // update to this manager's observers, who receive no argument.
            setChanged();
            notifyObservers();
        }
    }
}
