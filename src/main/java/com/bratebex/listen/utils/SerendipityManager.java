package com.bratebex.listen.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.renvolia.framework.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.notification.NotificationChannelUtils;

/**
 * The app's side of the Serendipity SDK: starts it with the app's client configuration (its server
 * is the serendipity_api setting) and tells it who the user is. The SDK does nothing until the
 * user has consented (SourcepointManager).
 */
public class SerendipityManager {

    private static final String CLIENT_ID = "listen_android";
    private static final String CLIENT_SECRET = "listen-android-client";

    private static SerendipityManager instance;

    public static SerendipityManager getInstance() {
        if (instance == null) {
            instance = new SerendipityManager();
        }
        return instance;
    }

    /**
     * Creates the SDK's notification channel and starts the SDK: the first start registers, later
     * ones sync.
     */
    public void start(Application application) {
        String channelId = NotificationChannelUtils.getChannelId(application);
        if (channelId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    application.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Serendipity.with(application, new ClientConfiguration(CLIENT_ID, CLIENT_SECRET, application.getString(R.string.serendipity_api)));
    }

    /**
     * Sends the logged-in user's id and subscription to the SDK.
     */
    public void updateMetadata() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        JSONObject metadata = new JSONObject();
        try {
            if (app.isUserLoggedIn()) {
                metadata.put("userId", app.settings.getString("userIdv9"));
            }
            metadata.put("subscription", app.isUserPremium() ? "premium" : "free");
        } catch (JSONException e) {
            Log.e("Metadata: " + e.getMessage());
        }
        new Serendipity(app).updateMetadata(metadata);
    }
}
