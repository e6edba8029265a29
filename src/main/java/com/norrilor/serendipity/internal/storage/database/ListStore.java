package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * The upload queue of the lists call: the rows of UserItemTable, in the same file.
 */
public final class ListStore extends RecordTable {

    public ListStore(final Context context) {
        super(context, "user_items");
    }
}
