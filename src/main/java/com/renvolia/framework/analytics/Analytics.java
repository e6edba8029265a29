package com.renvolia.framework.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Utils;

/**
 * The application's analytics. It hands the framework's events to AimAnalytics, which batches them
 * into the queue that the config feed's analytics group names. Page views and their durations reach
 * AimAnalytics from FrameworkActivity directly; the page, event and stop-activity verbs go to the
 * hosted analytics service.
 */
public class Analytics {

    public AimAnalytics aimAnalytics = null;

    private MainApplication app;

    public Analytics(MainApplication app) {
        this.app = app;
    }

    /**
     * Called once the config feed has loaded. Without a queue URL no event is sent.
     */
    public void start() {
        String queueUrl = app.config.getValue("analytics", "queueUrl");
        if (aimAnalytics == null && queueUrl != null) {
            aimAnalytics = new AimAnalytics(queueUrl, app);
            aimAnalytics.initEnabledEventTypes(app.config.getValue("analytics", "enabledEventTypes"));
            aimAnalytics.startDispatch();
            aimAnalytics.appStart(Utils.getVersionName(app, app.getClass()), app.getPackageName());
        }
    }

    /**
     * Sends the app stop event, with the events still waiting, off the main thread.
     */
    public void stop() {
        final AimAnalytics stopped = aimAnalytics;
        aimAnalytics = null;
        if (stopped != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stopped.appStop();
                    stopped.stopDispatch();
                }
            }).start();
        }
    }

    /**
     * Standard events are sent while there is a queue to send them to.
     */
    public boolean getStandardEventsEnabled() {
        return aimAnalytics != null;
    }

    /**
     * The extra, such as a web page's URL, follows the page's path.
     */
    public void sendAnalyticsPageView(String page, Object extra) {
        Bundle params = new Bundle();
        params.putString("screen_name", extra == null ? page : page + extra);
        FirebaseAnalytics.getInstance(app).logEvent("screen_view", params);
    }

    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        FirebaseAnalytics.getInstance(app).logEvent(category, params);
    }

    public void sendAnalyticsStopActivity(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_class", activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(app).logEvent("stop_activity", params);
    }

    /**
     * The type ("networkConnectionError" or "networkDropout") is all that is known of the error,
     * so it is its description too.
     */
    public void sendAnalyticsStreamError(String type) {
        aimAnalytics.streamError(type, type, AimChromecast.getInstance().isConnected() ? AudioMode.CHROMECAST : AudioMode.LOCAL);
    }

    public void sendVolumeUp(float volume) {
        aimAnalytics.volumeUp(volume);
    }

    public void sendVolumeDown(float volume) {
        aimAnalytics.volumeDown(volume);
    }

    public void sendAnalyticsAdvertAppear(String advertId) {
        if (aimAnalytics != null)
            aimAnalytics.advertAppear(advertId);
    }

    public void sendAnalyticsAdvertClick(String advertId, String stationId) {
        if (aimAnalytics != null)
            aimAnalytics.advertClick(advertId, stationId);
    }
}
