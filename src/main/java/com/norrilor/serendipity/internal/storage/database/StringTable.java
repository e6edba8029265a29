/*
 * Keeps strings in the strings file. RecordTable.delete removes a value only together with a
 * matching category.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Strings by category.
 */
public final class StringTable extends RecordTable {

    public StringTable(final Context context) {
        super(context, "strings");
    }
}
