/*
 * A lazily created singleton that forwards the app's events and page views to the framework
 * application's analytics object and sets the Firebase Analytics user id; events and page views
 * are dropped when that object is null.
 */
package com.bratebex.listen.utils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.controller.MainApplication;

/**
 * The app's analytics: its events and page views go to the framework analytics.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * @param label may be null
     */
    public void sendEvent(String category, String action, String label, long value) {
        // The analytics object is looked up on each call rather than cached, so analytics set up
        // after this singleton exists still receive events.
        Analytics analytics = MainApplication.getInstance().analytics;
        if (analytics != null) {
            analytics.sendAnalyticsEvent(category, action, label, value);
        }
    }

    public void sendPageView(String path) {
        // A page view with no extra passes null through to the framework.
        sendPageView(path, null);
    }

    public void sendPageView(String path, String extra) {
        Analytics analytics = MainApplication.getInstance().analytics;
        if (analytics != null) {
            analytics.sendAnalyticsPageView(path, extra);
        }
    }

    /**
     * @param userId null after logout
     */
    public void setFirebaseAnalyticsUserId(String userId) {
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).setUserId(userId);
    }
}
