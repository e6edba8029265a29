/*
 * Writes an item list to an ItemStore when an upload settles: rollback passes false and onSuccess
 * passes true to the same store call. Both run under StoreLocks.ITEM with a store built fresh from
 * the session's context, so concurrent writes to the item store are serialised; AnalyticsCallback
 * is one caller.
 */
package app.sync;

import com.norrilor.serendipity.internal.storage.database.ItemStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;

import persistence.PersistenceListener;

import java.util.ArrayList;

public final class ItemPersister
        implements PersistenceListener {
    public final SessionState manager;
    public final ArrayList items;

    public ItemPersister(final SessionState manager, final ArrayList items) {
        this.manager = manager;
        this.items = items;
    }

    @Override
    public final void rollback() {
        synchronized (StoreLocks.ITEM) {
            final ItemStore store = new ItemStore(manager.context);
            store.store(items, false);
        }
    }

    @Override
    public final void onSuccess() {
        synchronized (StoreLocks.ITEM) {
            final ItemStore store = new ItemStore(manager.context);
            store.store(items, true);
        }
    }
}
