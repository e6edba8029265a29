package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Interval records, loaded by the time they were stored.
 */
public final class EventRangeTable extends RecordTable {

    public EventRangeTable(final Context context) {
        super(context, "event_ranges");
    }
}
