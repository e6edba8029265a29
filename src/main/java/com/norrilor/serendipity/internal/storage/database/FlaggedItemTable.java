package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import java.util.ArrayList;

/**
 * Whitelist entries and notes.
 */
public final class FlaggedItemTable extends RecordTable {

    public FlaggedItemTable(final Context context) {
        super(context, "flagged_items");
    }

    /**
     * With deleteAll the items replace every stored row.
     */
    public void insert(final ArrayList items, final boolean deleteAll) {
        if (deleteAll) {
            clear();
        }
        insert(items);
    }
}
