package com.renvolia.framework.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * The media notification of a player service.
 */
public interface AimPlayerNotificationProtocol {

    /** On demand shows previous/pause/next buttons, live shows play/stop. */
    void setOnDemand(boolean onDemand);

    void setTickerText(String ticker);

    void showNotification();

    void cancel(int notificationId);

    /**
     * Sets what the notification shows, and shows it again if it is showing.
     *
     * @param contentIntent opened when the notification is tapped; null opens the activity it was
     *                      built with
     */
    void updateNotification(int notificationId, int smallIconRes, Bitmap largeImage, PendingIntent contentIntent,
                            String line1, String line2, String line3, boolean isPlaying, boolean isPaused);
}
