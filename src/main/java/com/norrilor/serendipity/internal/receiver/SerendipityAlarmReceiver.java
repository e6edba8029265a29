/*
 * Posts the framework's scheduled notification. It checks the intent's action and the stored
 * consent, reads the action and its picture under the shared actions lock, attaches the picture
 * and passes the action to NotificationScheduler.
 */
package com.norrilor.serendipity.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.ActionDatabase;
import com.norrilor.serendipity.internal.storage.database.DatabaseLock;

import app.notification.NotificationScheduler;

/**
 * Shows an action when the alarm set for its time fires, with the picture saved for it. An action
 * removed meanwhile, or consent withdrawn, shows nothing.
 */
public final class SerendipityAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (!"com.norrilor.serendipity.internal.NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        SerendipityStorage storage = new SerendipityStorage(context);
        if (!storage.isUserConsentGranted()) {
            return;
        }
        String actionId = intent.getStringExtra("EXTRA_SERENDIPITY_ACTION_ID");
        ContainerAction action;
        Bitmap bitmap;
        // Both reads hold DatabaseLock.LOCK, the lock other users of the actions file take, so no
        // writer can change the rows between them.
        synchronized (DatabaseLock.LOCK) {
            ActionDatabase database = new ActionDatabase(context);
            action = database.load(actionId);
            bitmap = database.loadBitmap(actionId);
        }
        // load returns null for an action deleted or given a nonzero status since the alarm was
        // set; the bitmap may also be null.
        if (action == null) {
            return;
        }
        action.setBitmap(bitmap);
        new NotificationScheduler(context, storage).postNotification(action);
    }
}
