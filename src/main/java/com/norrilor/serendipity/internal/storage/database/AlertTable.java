package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Alerts; purge() drops those older than a day.
 */
public final class AlertTable extends RecordTable {

    public AlertTable(final Context context) {
        super(context, "alerts");
    }
}
