/*
 * Writes one RetrofitConsumption back to a ConsumptionStore once an upload settles, passing false
 * on rollback and true on success. Each call builds a fresh store inside the shared
 * StoreLocks.CONSUMPTION monitor, so writes to the consumption store from concurrent callbacks run
 * one at a time.
 */
package app.sync;

import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.storage.database.ConsumptionStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;

import persistence.PersistenceListener;

public final class ConsumptionPersister implements PersistenceListener {
    public final SessionState manager;
    public final RetrofitConsumption consumption;

    public ConsumptionPersister(final SessionState manager,
                                final RetrofitConsumption consumption) {
        this.manager = manager;
        this.consumption = consumption;
    }

    @Override
    public final void rollback() {
        synchronized (StoreLocks.CONSUMPTION) {
            // A new store is built per call from the session's context; no store instance is kept
            // between rollback and onSuccess.
            final ConsumptionStore store =
                    new ConsumptionStore(manager.context);
            store.store(consumption, false);
        }
    }

    @Override
    public final void onSuccess() {
        synchronized (StoreLocks.CONSUMPTION) {
            final ConsumptionStore store =
                    new ConsumptionStore(manager.context);
            store.store(consumption, true);
        }
    }
}
