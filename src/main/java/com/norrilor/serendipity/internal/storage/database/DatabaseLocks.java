/*
 * Holds two shared lock objects; actionLock is the same object as DatabaseLock.LOCK.
 */
package com.norrilor.serendipity.internal.storage.database;

public final class DatabaseLocks {

    public static final Object sessionLock = new Object();
    public static final Object actionLock = DatabaseLock.LOCK;
}
