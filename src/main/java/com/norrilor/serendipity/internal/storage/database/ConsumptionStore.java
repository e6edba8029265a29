package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;

/**
 * The upload queue of consumptions, by their id.
 */
public final class ConsumptionStore extends RecordTable {

    public ConsumptionStore(final Context context) {
        super(context, "consumption");
    }

    /**
     * A sent consumption leaves the queue; one not sent is queued (again).
     */
    public void store(final RetrofitConsumption consumption, final boolean sent) {
        exec("DELETE FROM records WHERE key = ?", consumption.getId());
        if (!sent) {
            exec("INSERT INTO records (key, value, timestamp) VALUES (?, ?, ?)", consumption.getId(), GSON.toJson(consumption), System.currentTimeMillis());
        }
    }
}
