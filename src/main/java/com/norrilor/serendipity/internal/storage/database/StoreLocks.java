package com.norrilor.serendipity.internal.storage.database;

/**
 * The locks of the upload queues; each is the lock of the table whose file the queue shares.
 */
public final class StoreLocks {

    public static final Object CONSUMPTION = new Object();
    public static final Object DUAL = DatabaseLocks.sessionLock;
    public static final Object ITEM = new Object();
    public static final Object LIST = StorageLocks.USER_ITEMS;
    public static final Object TRIPLE = DatabaseLock.LOCK;
}
