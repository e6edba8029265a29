/*
 * PersistenceListener whose rollback and onSuccess do nothing, for requests that have no stored
 * data to settle.
 */
package app.sync;

import persistence.PersistenceListener;

public final class NoOpListener
        implements
        PersistenceListener {

    @Override
    public final void rollback() {
        /* Empty Callback */
    }

    @Override
    public final void onSuccess() {
        /* Empty Callback */
    }
}
