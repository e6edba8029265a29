package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Queued records, loaded by the time they were stored.
 */
public final class QueueTable extends RecordTable {

    public QueueTable(final Context context) {
        super(context, "queue");
    }
}
