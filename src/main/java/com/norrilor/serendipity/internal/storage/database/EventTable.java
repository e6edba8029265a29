package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Ad frames. count() is what countRecordsSinceInstallDay counts.
 */
public final class EventTable extends RecordTable {

    public EventTable(final Context context) {
        super(context, "events");
    }

    /**
     * @return how many rows were stored after from and up to to
     */
    public long count(final long from, final long to) {
        return Long.parseLong(strings("SELECT COUNT(*) FROM records WHERE timestamp > ? AND timestamp <= ?", String.valueOf(from), String.valueOf(to)).get(0));
    }
}
