/*
 * Stores notification settings as JSON rows in the notifications file. The single-config insert
 * wraps the object in a one-element list so that it goes through RecordTable.insert.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import java.util.Collections;

import notification.NotificationConfig;

/**
 * Notification settings.
 */
public final class NotificationTable extends RecordTable {

    public NotificationTable(final Context context) {
        super(context, "notifications");
    }

    public void insert(final NotificationConfig notificationConfig) {
        insert(Collections.singletonList(notificationConfig));
    }
}
