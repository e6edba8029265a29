package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * The user's actions, uploaded by the lists call through ListStore.
 */
public final class UserItemTable extends RecordTable {

    public UserItemTable(final Context context) {
        super(context, "user_items");
    }
}
