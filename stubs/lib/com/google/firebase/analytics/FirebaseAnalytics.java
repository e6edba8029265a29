/*
 * Stand-in for the hosted analytics service's library (not served): each logged event, with its
 * parameters, and each user id set is posted as JSON, off the caller's thread, to the service's
 * replacement at /analytics/events of the app's API server (the app's api_url string). Called
 * members only.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each call becomes one JSON POST on a single background thread, sent in call order, with no check
 * of event names or parameter types, where Firebase Analytics drops events whose names are
 * invalid.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final String url;

    private FirebaseAnalytics(Context context) {
        url = context.getString(context.getResources().getIdentifier("api_url", "string", context.getPackageName())) + "/analytics/events";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        send("name", name, params);
    }

    /**
     * @param id null to clear it
     */
    public void setUserId(String id) {
        send("userId", id, null);
    }

    private void send(String key, String value, Bundle params) {
        final JSONObject record = new JSONObject();
        try {
            record.put(key, JSONObject.wrap(value));
            if (params != null) {
                JSONObject values = new JSONObject();
                for (String name : params.keySet()) {
                    values.put(name, JSONObject.wrap(params.get(name)));
                }
                record.put("params", values);
            }
        } catch (JSONException e) {
            // A value JSON cannot hold, such as a NaN double, makes logEvent throw here;
            // Firebase's logEvent does not throw for it.
            throw new IllegalArgumentException(e);
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(record.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w("FirebaseAnalytics", "Not sent: " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w("FirebaseAnalytics", "Not sent: " + e);
                }
            }
        });
    }
}
