/*
 * Gives RecordTable the name day_items and adds no behaviour beyond that constructor.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * District records by day.
 */
public final class DayItemTable extends RecordTable {

    public DayItemTable(final Context context) {
        super(context, "day_items");
    }
}
