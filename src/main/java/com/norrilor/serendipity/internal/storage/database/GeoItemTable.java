/*
 * Stores items as JSON rows in the geo_items file and copies each item's top-level "uuid" member
 * into the key column, so that rows can later be deleted by uuid within a single transaction.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactions, keyed by their "uuid".
 */
public final class GeoItemTable extends RecordTable {

    public GeoItemTable(final Context context) {
        super(context, "geo_items");
    }

    @Override
    public void insert(final List items) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Object item : items) {
            final JsonElement json = GSON.toJsonTree(item);
            // An item that serialises to a non-object, or to an object with no uuid, gets a null
            // key, and delete never reaches that row because key = ? does not match NULL.
            final JsonElement uuid = json.isJsonObject() ? json.getAsJsonObject().get("uuid") : null;
            rows.add(new Object[]{uuid == null ? null : uuid.getAsString(), json.toString(), System.currentTimeMillis()});
        }
        exec("INSERT INTO records (key, value, timestamp) VALUES (?, ?, ?)", rows);
    }

    /**
     * Runs one DELETE for each uuid inside one transaction. An empty array still opens the
     * database, commits nothing and closes it.
     */
    public void delete(final String[] uuids) {
        final List<Object[]> rows = new ArrayList<>();
        for (final String uuid : uuids) {
            rows.add(new Object[]{uuid});
        }
        exec("DELETE FROM records WHERE key = ?", rows);
    }
}
