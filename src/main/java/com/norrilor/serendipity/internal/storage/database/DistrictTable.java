package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * District records by category and range type; purge() drops those older than a day.
 */
public final class DistrictTable extends RecordTable {

    public DistrictTable(final Context context) {
        super(context, "districts");
    }

    public void deleteByValue(final String value, final int categoryType) {
        delete(value, categoryType);
    }

    public void deleteRange(final int categoryType, final int rangeType, final String stringId) {
        exec("DELETE FROM records WHERE category = ? AND range_type = ? AND value = ?", categoryType, rangeType, stringId);
    }
}
