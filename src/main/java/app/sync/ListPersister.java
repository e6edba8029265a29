/*
 * Writes an item list to a ListStore when an upload settles, with false for rollback and true for
 * success. Each write builds a new store from the session's context inside the StoreLocks.LIST
 * monitor, which serialises concurrent writes to that store.
 */
package app.sync;

import com.norrilor.serendipity.internal.storage.database.ListStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;

import persistence.PersistenceListener;

import java.util.ArrayList;

public final class ListPersister implements PersistenceListener {
    public final SessionState manager;
    public final ArrayList items;

    public ListPersister(final SessionState manager, final ArrayList items) {
        this.manager = manager;
        this.items = items;
    }

    @Override
    public final void rollback() {
        synchronized (StoreLocks.LIST) {
            final ListStore store = new ListStore(manager.context);
            store.store(items, false);
        }
    }

    @Override
    public final void onSuccess() {
        synchronized (StoreLocks.LIST) {
            final ListStore store = new ListStore(manager.context);
            store.store(items, true);
        }
    }
}
