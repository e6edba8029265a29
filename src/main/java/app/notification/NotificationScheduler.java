/*
 * Decides when and how a stored content action becomes a system notification. dispatchNotification
 * is the entry point: image actions without a bitmap go through downloadImage, which caches the
 * picture before posting or scheduling, and other actions go to showWhenDue. Actions due within
 * two minutes, per isWithinWindow, are posted at once by postNotification, and later ones get a
 * wake-up alarm that broadcasts the action id to SerendipityAlarmReceiver. When the channel, small
 * icon or image cannot be resolved, the action's records are deleted through SerendipityStorage
 * with a status code. Database writes are made while holding DatabaseLock.LOCK.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.session.ConfigFlags;

import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.receiver.SerendipityAlarmReceiver;
import com.norrilor.serendipity.internal.storage.database.ActionDatabase;
import com.norrilor.serendipity.internal.storage.database.DatabaseLock;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import serendipity.util.StringUtils;

public final class NotificationScheduler {

    /**
     * Used for package lookups, system services and every PendingIntent built here, so it must
     * stay valid for as long as alarms and notifications are being created.
     */
    public final Context context;

    /**
     * Only the context is kept; the storage argument is not stored.
     */
    public NotificationScheduler(Context context, SerendipityStorage serendipityStorage) {
        this.context = context;
    }

    /**
     * Fetches the image synchronously with Picasso's blocking get, which throws
     * IllegalStateException on the main thread; dispatchNotification catches that along with
     * IOException. Load failures propagate to the caller, so only a null result is handled here.
     */
    public final void downloadImage(final ContainerAction action) throws IOException {
        final Bitmap bitmap = Picasso.get()
                .load(action.getImageUri())
                .get();

        if (bitmap == null) {
            // A missing image on an action that is already due drops the action with status 499
            // instead of posting it without a picture; a later action is handed to the alarm
            // instead.
            if (isWithinWindow(action.getAbsoluteTimestamp())) {
                // don't show notification as it didn't resolve to an image
                SerendipityStorage.deleteActionRecords(499, context, action.getActionId());
                return;
            } else {
                scheduleAlarm(action);
            }

            return;
        }

        // Put on the action so postNotification, reached below, can use it for the large icon and
        // the big picture.
        action.setBitmap(bitmap);

        String actionId = action.getActionId();

        // The bitmap is also persisted under the action id, holding the shared lock so this write
        // does not interleave with other ActionDatabase writes.
        synchronized (DatabaseLock.LOCK) {
            new ActionDatabase(context).saveBitmap(actionId, bitmap);
        }

        if (isWithinWindow(action.getAbsoluteTimestamp())) {
            postNotification(action);
        } else {
            scheduleAlarm(action);
        }
    }

    /**
     * The default branch covers TEXT, TEXT_BUTTON and any other type. Image types with a bitmap
     * already attached skip the download and follow the same path as text actions.
     */
    public final void dispatchNotification(final ContainerAction action) {
        switch (action.getNotificationType()) {
            default:
                showWhenDue(action);
                return;
            case IMAGE_BUTTON:
            case IMAGE:
                if (action.getBitmap() != null) {
                    showWhenDue(action);
                    return;
                }

                // Any download failure deletes the records with status 499 only when the action is
                // due within the window; a later action is left as it is, with no alarm scheduled
                // from this branch.
                try {
                    downloadImage(action);
                } catch (IOException e) {
                    if (isWithinWindow(action.getAbsoluteTimestamp())) {
                        SerendipityStorage.deleteActionRecords(499, context, action.getActionId());
                    }
                } catch (IllegalStateException e) {
                    if (isWithinWindow(action.getAbsoluteTimestamp())) {
                        SerendipityStorage.deleteActionRecords(499, context, action.getActionId());
                    }
                } catch (Exception e) {
                    if (isWithinWindow(action.getAbsoluteTimestamp())) {
                        SerendipityStorage.deleteActionRecords(499, context, action.getActionId());
                    }
                }
        }
    }

    /**
     * Called from downloadImage and showWhenDue for actions due more than two minutes ahead; the
     * intent carries only the action id.
     */
    public final void scheduleAlarm(ContainerAction action) {
        long triggerAtMillis = action.getAbsoluteTimestamp();

        Intent alarmIntent = new Intent(context, SerendipityAlarmReceiver.class);
        alarmIntent.putExtra("EXTRA_SERENDIPITY_ACTION_ID", action.getActionId());
        alarmIntent.setAction("com.norrilor.serendipity.internal.NOTIFICATION");
        alarmIntent.setPackage(context.getPackageName());

        // A random request code gives each alarm its own PendingIntent, so FLAG_UPDATE_CURRENT
        // never replaces the alarm of another action whose intent matches apart from the id extra.
        int requestCode = UUID.randomUUID().hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, flags);

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // setWindow lets the system fire anywhere in the minute after triggerAtMillis; RTC_WAKEUP
        // compares against wall-clock time and wakes the device.
        long windowLengthMillis = TimeUnit.MINUTES.toMillis(1);
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, windowLengthMillis, pendingIntent);
    }

    /**
     * Checks, in order, that the channel exists, that its id can be read and that the small-icon
     * meta-data is set; the first failure deletes the records with status 422 and stops. Posting
     * itself checks again, because downloadImage calls postNotification directly.
     */
    public final void showWhenDue(ContainerAction action) {
        if (!NotificationChannelUtils.hasChannel(context)) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        String notificationChannelId = NotificationChannelUtils.getChannelId(context);

        if (!StringUtils.isNotEmpty(notificationChannelId)) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        // -1 marks a missing icon; getInt also returns it when the meta-data key is absent.
        int defaultSmallIcon = -1;

        final PackageManager packageManager = this.context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data available, the icon stays undefined
        }

        if (applicationInfo != null && applicationInfo.metaData != null) {
            defaultSmallIcon = applicationInfo.metaData.getInt("com.norrilor.serendipity.default_notification_icon", -1);
        }

        if (defaultSmallIcon == -1) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        // Due within two minutes, including timestamps already past, means post now; otherwise an
        // alarm is set for the timestamp.
        if (isWithinWindow(action.getAbsoluteTimestamp())) {
            postNotification(action);
            return;
        }

        scheduleAlarm(action);
    }

    public final void postNotification(ContainerAction action) {
        if (!NotificationChannelUtils.hasChannel(context)) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        String notificationChannelId = NotificationChannelUtils.getChannelId(context);

        if (!StringUtils.isNotEmpty(notificationChannelId)) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        int defaultSmallIcon = -1;

        PackageManager packageManager = this.context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data available, the icon stays undefined
        }

        if (applicationInfo != null && applicationInfo.metaData != null) {
            defaultSmallIcon = applicationInfo.metaData.getInt("com.norrilor.serendipity.default_notification_icon", -1);
        }

        if (defaultSmallIcon == -1) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
            return;
        }

        // The accent color is optional: unlike the icon, a missing value keeps the notification
        // and only skips setColor.
        int colorId = -1;

        PackageManager pm = this.context.getPackageManager();
        ApplicationInfo ai = null;

        try {
            ai = pm.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data available, the color stays undefined
        }

        if (ai != null && ai.metaData != null) {
            colorId = ai.metaData.getInt("com.norrilor.serendipity.default_notification_color", -1);
        }

        final String actionId = action.getActionId();
        final String actionLink = action.getUri();

        try {
            // A random id so each posted notification stays separate instead of replacing an
            // earlier one. It is also the base for every request code below; for id 1000 the body
            // uses 1234 and the buttons 1235 and 1236, so the PendingIntents stay separate.
            int notificationId = UUID.randomUUID().hashCode();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentIntent(createContentIntent(actionLink, 234, actionId, notificationId))
                    .setSmallIcon(defaultSmallIcon)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(action.getTitle())
                    .setContentText(action.getText());
            builder.setAutoCancel(true);

            // setColorized(false) keeps the color as an accent rather than a filled background.
            if (colorId != -1) {
                builder.setColorized(false);
                builder.setColor(colorId);
            }

            int totalButtons;
            List<SerendipityNotificationButton> buttonArrayList = action.getButtons();

            switch (action.getNotificationType()) {
                case IMAGE_BUTTON:
                    totalButtons = buttonArrayList.size();

                    for (int i = 0; i < totalButtons; i++) {
                        SerendipityNotificationButton buttonItem = buttonArrayList.get(i);
                        String actionLinkButton = action.getButtons().get(i).getUri();

                        // Only the first two buttons get an action, with request offsets 235 and
                        // 236; any further buttons in the list are skipped by this switch.
                        switch (i) {
                            case 0:
                                builder.addAction(0, buttonItem.getButtonText(),
                                    createContentIntent(actionLinkButton, 235, actionId, notificationId));
                                break;
                            case 1:
                                builder.addAction(0, buttonItem.getButtonText(),
                                    createContentIntent(actionLinkButton, 236, actionId, notificationId));
                                break;
                        }
                    }

                    builder.setLargeIcon(action.getBitmap())
                        .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(action.getBitmap())
                            .bigLargeIcon((Bitmap) null));

                    break;
                case IMAGE:
                    builder.setLargeIcon(action.getBitmap())
                        .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(action.getBitmap())
                        .bigLargeIcon((Bitmap) null));
                    break;
                case TEXT_BUTTON:
                    totalButtons = buttonArrayList.size();

                    for (int i = 0; i < totalButtons; i++) {
                        SerendipityNotificationButton buttonItem = buttonArrayList.get(i);
                        String actionLinkButton = action.getButtons().get(i).getUri();

                        switch (i) {
                            case 0:
                                builder.addAction(0, buttonItem.getButtonText(),
                                    createContentIntent(actionLinkButton, 235, actionId, notificationId));
                                break;
                            case 1:
                                builder.addAction(0, buttonItem.getButtonText(),
                                    createContentIntent(actionLinkButton, 236, actionId, notificationId));
                                break;
                        }
                    }

                    builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(action.getText())
                        .setBigContentTitle(action.getTitle()));
                    break;
                case TEXT:
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(action.getText())
                        .setBigContentTitle(action.getTitle()));
                    break;
            }

            // The delete intent goes to a service with click_action 237 and uses the bare
            // notification id as request code, which the content and button offsets never equal.
            builder.setDeleteIntent(createClickActionIntent(actionId, notificationId));
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);

            // ConfigFlags.flag is read at posting time and saved per action id under the shared
            // lock, after the notification has been shown.
            boolean initialFlag = ConfigFlags.flag > 0;
            String storedActionId = action.getActionId();

            synchronized (DatabaseLock.LOCK) {
                new ActionDatabase(this.context).saveFlag(storedActionId, initialFlag);
            }
        } catch (Exception e) {
            SerendipityStorage.deleteActionRecords(422, context, action.getActionId());
        }
    }

    public final PendingIntent createClickActionIntent(String actionId, int notificationId) {
        Intent clickActionIntent = new Intent("com.norrilor.serendipity.INTENT_CLICK_NOTIFICATION_ACTION");
        clickActionIntent.setPackage(context.getPackageName());
        int requestCode = notificationId;

        clickActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        clickActionIntent.putExtra("click_action", 237);
        clickActionIntent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        clickActionIntent.putExtra("EXTRA_SERENDIPITY_ACTION_ID", actionId);
        return PendingIntent.getService(context, requestCode, clickActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final PendingIntent createContentIntent(String actionLink, int clickAction, String actionId, int notificationId) {
        Intent intent;

        // A link that passes StringUtils.isNotEmpty opens as a VIEW intent limited to this
        // package, with the raw link copied into EXTRA_URI; otherwise the app's launch intent is
        // used.
        if (StringUtils.isNotEmpty(actionLink)) {
            Uri uri = Uri.parse(actionLink);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(context.getPackageName());
            intent.putExtra("EXTRA_URI", actionLink);
        } else {
            PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(context.getPackageName());

            if (intent == null) {
                // Without a launch activity no intent is returned, and the builder then gets a
                // null content or button action.
                return null;
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("click_action", clickAction);
        intent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        intent.putExtra("EXTRA_SERENDIPITY_ACTION_ID", actionId);

        // The request code adds the click offset to the notification id; int addition wraps, so an
        // id near Integer.MAX_VALUE gives a negative but still distinct code.
        return PendingIntent.getActivity(context, notificationId + clickAction, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Checks whether the timestamp is no later than two minutes from now
     * @param absoluteTimeStamp - action timestamp
     * @return boolean
     */
    public static boolean isWithinWindow(long absoluteTimeStamp) {
        long currentTime = System.currentTimeMillis();
        long twoMinutesFromNow = TimeUnit.MINUTES.toMillis(2);

        // Past timestamps count as within the window. With now at 1,000,000 ms the limit is
        // 1,120,000: a timestamp of 1,100,000 returns true and 1,200,000 returns false.
        return absoluteTimeStamp <= (currentTime + twoMinutesFromNow);
    }
}
