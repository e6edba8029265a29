package app.sync;

/**
 * Held by SyncManager; it keeps no state.
 */
public final class SyncHelper {
}
