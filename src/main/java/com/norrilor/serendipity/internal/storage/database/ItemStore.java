package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * The upload queue of the analytics call: the APIError JSON of failed calls, by time key.
 */
public final class ItemStore extends RecordTable {

    public ItemStore(final Context context) {
        super(context, "items");
    }

    public void add(final String key, final String value) {
        exec("INSERT INTO records (key, value, timestamp) VALUES (?, ?, ?)", key, value, System.currentTimeMillis());
    }
}
