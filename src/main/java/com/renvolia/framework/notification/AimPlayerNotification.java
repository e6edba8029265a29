/*
 * Builds and posts the media notification of a player service, whose buttons send that service its
 * own action intents. updateNotification stores what to show and reposts only while the
 * notification is shown; showNotification builds it from those stored values, and cancel removes
 * it and stops the reposting. In on-demand mode it shows previous/rewind/play-pause/forward/next
 * buttons chosen by MediaButtonConfig; in live mode it shows a single play/stop button. With the
 * new behaviour it uses the media style tied to the media session and, while sounding, makes the
 * service foreground.
 */
package com.renvolia.framework.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Media notification of a player service, with transport buttons that send the service its
 * "<service package>.action.*" intents. With the new behaviour it is a media-style notification
 * of the media session, shown as the service's foreground notification when asked.
 */
public class AimPlayerNotification implements AimPlayerNotificationProtocol {

    /**
     * Every notification is posted to this channel; channel() creates it with low importance on
     * Android O and later.
     */
    public static final String CHANNEL_ID = "player";

    private final Service service;
    private final Class<?> activityToOpen;
    private final MediaButtonConfig mediaButtonConfig;
    private final boolean useNewNotificationBehaviour;
    private final boolean showNewNotificationInForeground;

    private boolean onDemand;
    private String ticker;
    /**
     * Set by showNotification and cleared by cancel; while true, updateNotification reposts at
     * once.
     */
    private boolean shown;
    /**
     * Stays 0 until updateNotification sets it, and showNotification does nothing while it is 0.
     */
    private int notificationId;
    private int smallIconRes;
    private Bitmap largeImage;
    private PendingIntent contentIntent;
    private String line1, line2, line3;
    /* Sounding: playing and not paused */
    private boolean isPlaying;
    /**
     * Index the next added action gets; reset on every showNotification so compact-view indexes
     * match the order actions are added.
     */
    private int actionCount;

    /**
     * Both new-behaviour flags default to true, and a missing button config falls back to
     * MediaButtonConfig defaults.
     */
    public static class Builder {
        private Service service;
        private MediaButtonConfig mediaButtonConfig;
        private boolean useNewNotificationBehaviour = true;
        private boolean showNewNotificationInForeground = true;

        public Builder setService(Service service) {
            this.service = service;
            return this;
        }

        public Builder setMediaButtonConfig(MediaButtonConfig config) {
            mediaButtonConfig = config;
            return this;
        }

        public Builder setUseNewNotificationBehaviour(boolean use) {
            useNewNotificationBehaviour = use;
            return this;
        }

        public Builder setShowNewNotificationInForeground(boolean show) {
            showNewNotificationInForeground = show;
            return this;
        }

        /**
         * The service passed here wins over setService; null falls back to the builder's one.
         */
        public AimPlayerNotificationProtocol build(Service service, Class<?> activityToOpen) {
            return new AimPlayerNotification(service != null ? service : this.service, activityToOpen, this);
        }
    }

    private AimPlayerNotification(Service service, Class<?> activityToOpen, Builder builder) {
        this.service = service;
        this.activityToOpen = activityToOpen;
        // Default config: previous and next shown; rewind, forward and close hidden.
        mediaButtonConfig = builder.mediaButtonConfig != null ? builder.mediaButtonConfig : new MediaButtonConfig();
        useNewNotificationBehaviour = builder.useNewNotificationBehaviour;
        showNewNotificationInForeground = builder.showNewNotificationInForeground;
    }

    @Override
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    @Override
    public void setTickerText(String ticker) {
        this.ticker = ticker;
    }

    @Override
    public void updateNotification(int notificationId, int smallIconRes, Bitmap largeImage, PendingIntent contentIntent,
                                   String line1, String line2, String line3, boolean isPlaying, boolean isPaused) {
        this.notificationId = notificationId;
        this.smallIconRes = smallIconRes;
        this.largeImage = largeImage;
        this.contentIntent = contentIntent;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        // Example: isPlaying true and isPaused true give false, so the button shows play and the
        // notification is not ongoing.
        this.isPlaying = isPlaying && !isPaused;
        if (shown) {
            showNotification();
        }
    }

    /** Shows what was last set with updateNotification; nothing before that. */
    @Override
    public void showNotification() {
        if (notificationId == 0) return;
        NotificationCompat.Builder b = new NotificationCompat.Builder(service, channel())
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeImage)
                .setContentTitle(line1)
                .setContentText(line2)
                .setSubText(line3)
                .setTicker(ticker)
                .setContentIntent(contentIntent != null ? contentIntent : openIntent())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(isPlaying);
        // Holds the index of the play/pause action, the only button shown in the compact media
        // view.
        List<Integer> compact = new ArrayList<>();
        actionCount = 0;
        // Example with the default config on demand: previous gets 0, play/pause 1 and next 2, so
        // compact is [1]; live mode gives play/stop index 0.
        if (onDemand) {
            addAction(b, mediaButtonConfig.previous, android.R.drawable.ic_media_previous, R.string.player_previous, "PREVIOUS", null);
            addAction(b, mediaButtonConfig.rewind, android.R.drawable.ic_media_rew, R.string.player_rewind, "REWIND", null);
            addAction(b, true, isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    isPlaying ? R.string.player_pause : R.string.player_play, "PLAY_PAUSE", compact);
            addAction(b, mediaButtonConfig.forward, android.R.drawable.ic_media_ff, R.string.player_forward, "FORWARD", null);
            addAction(b, mediaButtonConfig.next, android.R.drawable.ic_media_next, R.string.player_next, "NEXT", null);
        } else {
            addAction(b, true, isPlaying ? R.drawable.stop_button : android.R.drawable.ic_media_play,
                    isPlaying ? R.string.player_stop : R.string.player_play, "PLAY_PAUSE", compact);
        }
        // The close button is added in both modes when the config enables it.
        addAction(b, mediaButtonConfig.close, android.R.drawable.ic_menu_close_clear_cancel, R.string.player_close, "CLOSE", null);
        if (useNewNotificationBehaviour) {
            // compact.get(0) cannot fail because play/pause is always added with show true, so
            // compact holds exactly one index.
            b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(MediaSessionHandler.getInstance(MainApplication.getInstance()).getSessionToken())
                    .setShowActionsInCompactView(compact.get(0)));
        }
        shown = true;
        // Foreground only while sounding with both flags set; otherwise stopForeground(false)
        // drops foreground status but keeps the notification, and notify reposts it under the same
        // id.
        if (useNewNotificationBehaviour && showNewNotificationInForeground && isPlaying) {
            service.startForeground(notificationId, b.build());
        } else {
            service.stopForeground(false);
            manager().notify(notificationId, b.build());
        }
    }

    @Override
    public void cancel(int notificationId) {
        // Clearing shown first stops updateNotification from reposting until showNotification runs
        // again.
        shown = false;
        service.stopForeground(true);
        manager().cancel(notificationId);
    }

    private void addAction(NotificationCompat.Builder b, boolean show, int icon, int title, String action, List<Integer> compact) {
        if (!show) return;
        if (compact != null) {
            // The recorded index is taken before the increment, so it is this action's position in
            // the row.
            compact.add(actionCount);
        }
        actionCount++;
        // The action name is built from the service class's package, and setClass makes the intent
        // explicit to that service.
        Intent intent = new Intent(service.getClass().getPackage().getName() + ".action." + action).setClass(service, service.getClass());
        // The request code action.hashCode() gives each action its own PendingIntent; reposting
        // the same action reuses it, and FLAG_UPDATE_CURRENT refreshes it.
        b.addAction(icon, service.getString(title), PendingIntent.getService(service, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private PendingIntent openIntent() {
        // Without an activity class the app's launch intent is used; if there is none, null is
        // returned and the notification gets no tap action.
        Intent intent = activityToOpen != null ? new Intent(service, activityToOpen)
                : service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (intent == null) return null;
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String channel() {
        // Runs on every show; below Android O channels do not exist and NotificationCompat ignores
        // the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return CHANNEL_ID;
    }

    private NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
