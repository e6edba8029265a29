/*
 * Binds the inherited RecordTable behaviour to the name container_items and declares nothing else.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Home entries.
 */
public final class ContainerItemTable extends RecordTable {

    public ContainerItemTable(final Context context) {
        super(context, "container_items");
    }
}
