package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import serendipity.util.StringUtils;

/**
 * Utility methods to perform notification channel tasks
 */
public abstract class NotificationChannelUtils {
    /**
     * Retrieves a notification channel id if specified in the manifest
     */
    public static String getChannelId(Context context) {
        // Returns null when the package info cannot be read, there is no meta-data, or the value
        // is missing or empty.
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            // Meta-data is only filled in when GET_META_DATA is requested; without it metaData
            // stays null.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (applicationInfo.metaData == null) {
            return null;
        }

        String id = applicationInfo.metaData.getString("com.norrilor.serendipity.notification_channel_id");

        // Null and empty values both count as unset, so callers only ever get null or a non-empty
        // id.
        if (!StringUtils.isNotEmpty(id)) {
            return null;
        }

        return id;
    }

    /**
     * Checks for the existence of a notification channel based on specified channel id in the manifest
     * @return boolean
     */
    public static boolean hasChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return false;
        }

        String channelId = getChannelId(context);

        if (!StringUtils.isNotEmpty(channelId)) {
            return false;
        }

        // This only looks the channel up and never creates it, so the app must register a channel
        // under the manifest id first.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            return false;
        }

        return true;
    }
}
