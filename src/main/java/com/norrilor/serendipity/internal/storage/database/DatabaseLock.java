package com.norrilor.serendipity.internal.storage.database;

/**
 * The lock of the actions file (ActionDatabase, ContainerActionTable, TripleListStore).
 */
public final class DatabaseLock {

    public static final Object LOCK = new Object();
}
