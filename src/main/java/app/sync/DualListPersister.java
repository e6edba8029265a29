/*
 * Settles a sessions upload by writing its item list to a DualListStore and its audience list
 * through SerendipityStorage. Rollback passes false and onSuccess passes true to both writes. Only
 * the DualListStore write sits inside the StoreLocks.DUAL monitor, and the audience write follows
 * after the monitor is released.
 */
package app.sync;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.DualListStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;

import persistence.PersistenceListener;

import java.util.ArrayList;

public final class DualListPersister
        implements
        PersistenceListener {
    public final SessionState manager;
    public final ArrayList items;
    /**
     * Audience list written right after the items, in the same call; SessionsCallback reaches both
     * writes through this persister.
     */
    public final ArrayList audiences;

    public DualListPersister(final SessionState manager, final ArrayList items,
                             final ArrayList audiences) {
        this.manager = manager;
        this.items = items;
        this.audiences = audiences;
    }

    @Override
    public final void rollback() {
        synchronized (StoreLocks.DUAL) {
            final DualListStore store = new DualListStore(manager.context);
            store.store(items, false);
        }
        SerendipityStorage.storeAudienceList(manager.context, audiences, false);
    }

    @Override
    public final void onSuccess() {
        synchronized (StoreLocks.DUAL) {
            final DualListStore store = new DualListStore(manager.context);
            store.store(items, true);
        }
        SerendipityStorage.storeAudienceList(manager.context, audiences, true);
    }
}
