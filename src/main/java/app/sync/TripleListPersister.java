/*
 * Settles an upload that carries three collections. Items go to a TripleListStore under the
 * StoreLocks.TRIPLE monitor, then container lists and audiences are written through
 * SerendipityStorage outside it. Rollback passes false and onSuccess passes true to all three
 * writes, in the same order each time.
 */
package app.sync;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;
import com.norrilor.serendipity.internal.storage.database.TripleListStore;

import persistence.PersistenceListener;

import java.util.ArrayList;

public final class TripleListPersister
        implements
        PersistenceListener {
    public final SessionState manager;
    public final ArrayList items;
    public final ArrayList lists;
    public final ArrayList audiences;

    public TripleListPersister(final SessionState manager, final ArrayList items,
                               final ArrayList lists,
                               final ArrayList audiences) {
        this.manager = manager;
        this.items = items;
        this.lists = lists;
        this.audiences = audiences;
    }

    @Override
    public final void rollback() {
        synchronized (StoreLocks.TRIPLE) {
            final TripleListStore store = new TripleListStore(manager.context);
            store.store(items, false);
        }
        // These two writes run after the monitor is released, so another thread may write between
        // the item store and them; if the store write throws, both are skipped.
        SerendipityStorage.storeContainerLists(manager.context, lists, false);
        SerendipityStorage.storeAudienceList(manager.context, audiences, false);
    }

    @Override
    public final void onSuccess() {
        synchronized (StoreLocks.TRIPLE) {
            final TripleListStore store = new TripleListStore(manager.context);
            store.store(items, true);
        }
        SerendipityStorage.storeContainerLists(manager.context, lists, true);
        SerendipityStorage.storeAudienceList(manager.context, audiences, true);
    }
}
