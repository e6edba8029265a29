package persistence;

/**
 * Told the outcome of an upload: onSuccess marks what was sent, rollback keeps it pending.
 */
public interface PersistenceListener {

    void rollback();

    void onSuccess();
}
