package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * The upload queue of the sessions call: the rows of SessionDatabase, in the same file.
 */
public final class DualListStore extends RecordTable {

    public DualListStore(final Context context) {
        super(context, "sessions");
    }
}
