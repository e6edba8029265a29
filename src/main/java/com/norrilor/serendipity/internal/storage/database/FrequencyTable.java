/*
 * Stores strings in the frequencies database file and answers whether a given string has ever been
 * stored.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Strings seen, by the time they were stored.
 */
public final class FrequencyTable extends RecordTable {

    public FrequencyTable(final Context context) {
        super(context, "frequencies");
    }

    public boolean contains(final String value) {
        // Nothing stops duplicate values being stored, so LIMIT 1 only checks that at least one
        // matching row is there.
        return !strings("SELECT value FROM records WHERE value = ? LIMIT 1", value).isEmpty();
    }
}
