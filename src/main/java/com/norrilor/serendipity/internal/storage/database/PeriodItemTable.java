package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Period records, loaded by the time they were stored.
 */
public final class PeriodItemTable extends RecordTable {

    public PeriodItemTable(final Context context) {
        super(context, "period_items");
    }
}
