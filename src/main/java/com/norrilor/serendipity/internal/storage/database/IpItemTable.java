package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

/**
 * Code entries of the IP lookups.
 */
public final class IpItemTable extends RecordTable {

    public IpItemTable(final Context context) {
        super(context, "ip_items");
    }
}
