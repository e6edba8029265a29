/*
 * Holds one monitor object for each storage table, for callers to synchronize on around that
 * table's database calls. Queues that write the same file use the same object, so access to one
 * file is serialized under one monitor.
 */
package com.norrilor.serendipity.internal.storage.database;

/**
 * One lock a table. CONTAINER_ACTIONS is the lock of the actions file, shared with ActionDatabase
 * and TripleListStore.
 */
public final class StorageLocks {

    /**
     * Each field except CONTAINER_ACTIONS is a separate new Object, so holding one of them never
     * blocks work on another table.
     */
    public static final Object EVENTS = new Object();
    public static final Object PERIPHERALS = new Object();
    public static final Object FREQUENCIES = new Object();
    public static final Object ALERTS = new Object();
    public static final Object DISTRICTS = new Object();
    public static final Object EVENT_RANGES = new Object();
    /**
     * StoreLocks.LIST points to this same object, because ListStore opens the same user_items
     * file.
     */
    public static final Object USER_ITEMS = new Object();
    public static final Object NOTIFICATIONS = new Object();
    public static final Object QUEUE = new Object();
    public static final Object GEO_ITEMS = new Object();
    public static final Object PERIOD_ITEMS = new Object();
    public static final Object STRINGS = new Object();
    /**
     * This is the same object as StoreLocks.TRIPLE, since both refer to DatabaseLock.LOCK.
     */
    public static final Object CONTAINER_ACTIONS = DatabaseLock.LOCK;
    public static final Object FLAGGED_ITEMS = new Object();
    public static final Object IP_ITEMS = new Object();
    public static final Object LIMITED_ITEMS = new Object();
    public static final Object CONTAINER_ITEMS = new Object();
    public static final Object CLUSTERS = new Object();
    public static final Object DAY_ITEMS = new Object();
}
