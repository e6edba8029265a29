package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import java.util.ArrayList;

/**
 * Records loaded a limited number at a time.
 */
public final class LimitedItemTable extends RecordTable {

    public LimitedItemTable(final Context context) {
        super(context, "limited_items");
    }

    /**
     * @return at most recordLength values stored from startTime on, oldest first
     */
    public ArrayList load(final long startTime, final int recordLength) {
        return strings("SELECT value FROM records WHERE timestamp >= ? ORDER BY _id LIMIT ?", String.valueOf(startTime), String.valueOf(recordLength));
    }
}
