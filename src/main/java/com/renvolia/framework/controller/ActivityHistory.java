package com.renvolia.framework.controller;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.controller.activity.FrameworkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The application's live activities, oldest first
 */
public class ActivityHistory {

    private final ArrayList<WeakReference<AppCompatActivity>> activities = new ArrayList<WeakReference<AppCompatActivity>>();

    public synchronized void add(WeakReference<AppCompatActivity> activity) {
        activities.add(activity);
    }

    /**
     * Removes the activity, whichever reference to it is given, and references that were cleared
     */
    public synchronized void remove(WeakReference<AppCompatActivity> activity) {
        AppCompatActivity removed = activity.get();
        for (int i = activities.size() - 1; i >= 0; i--) {
            AppCompatActivity listed = activities.get(i).get();
            if (listed == null || listed == removed) {
                activities.remove(i);
            }
        }
    }

    public synchronized ArrayList<AppCompatActivity> getActivities() {
        ArrayList<AppCompatActivity> live = new ArrayList<AppCompatActivity>();
        for (WeakReference<AppCompatActivity> activity : activities) {
            if (activity.get() != null) {
                live.add(activity.get());
            }
        }
        return live;
    }

    /**
     * True when another activity lies under the current one, so going back leaves the app open
     */
    public boolean hasPreviousActivity() {
        return getActivities().size() > 1;
    }

    /**
     * The activity is being left by going back; it no longer counts
     */
    public void setPreviousActivity(FrameworkActivity activity) {
        remove(new WeakReference<AppCompatActivity>(activity));
    }
}
