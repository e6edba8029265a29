/*
 * Stores each session as one JSON row in the sessions file, with the session's id as the key.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import com.norrilor.serendipity.internal.application.model.ContainerSession;

/**
 * Session rows, uploaded by the sessions call through DualListStore.
 */
public final class SessionDatabase extends RecordTable {

    public SessionDatabase(final Context context) {
        super(context, "sessions");
    }

    public void registerSession(final ContainerSession session) {
        // The timestamp column gets the session's own timestamp, not the time of the insert, so
        // load and purge act on the session's time.
        exec("INSERT INTO records (key, value, timestamp) VALUES (?, ?, ?)", session.id, GSON.toJson(session), session.timestamp);
    }
}
