/*
 * Stores a saved position and duration for each on-demand id in a one-table SQLite database behind
 * a single process-wide helper. Users bracket their access with openDb and closeDb: a counter
 * opens the writable database on the first open and closes it on the last close. While it is
 * closed, reads return null and writes and reset do nothing. Each public method is synchronized on
 * the one instance, so the counter, the db field and the queries don't interleave across threads.
 */
package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the listening progress of on-demand items on the device. Every user opens it with
 * openDb and closes it with closeDb; it stays open while any user has it open.
 */
public class OnDemandInfoManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "ondemand_info.db";
    private static final String TABLE = "ondemand_info";
    private static OnDemandInfoManager instance;

    private SQLiteDatabase db;
    private int openCount = 0;

    /**
     * Keeps the application context, not the caller's, so the long-lived singleton holds no
     * Activity.
     */
    public static synchronized OnDemandInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new OnDemandInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    private OnDemandInfoManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, position INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void openDb() {
        // Post-increment means only the step from 0 to 1 opens the database; two openDb calls
        // leave the count at 2 and one open database.
        if (openCount++ == 0) {
            db = getWritableDatabase();
        }
    }

    public synchronized void closeDb() {
        // Checking above zero first turns an extra closeDb into a no-op instead of driving the
        // count negative.
        if (openCount > 0 && --openCount == 0) {
            close();
            db = null;
        }
    }

    public synchronized OnDemandInfo getOnDemandInfo(String id) {
        if (db == null || id == null) return null;
        try (Cursor c = db.query(TABLE, new String[]{"position", "duration"}, "id = ?", new String[]{id}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            OnDemandInfo info = new OnDemandInfo();
            info.position = c.getInt(0);
            info.duration = c.getInt(1);
            return info;
        }
    }

    public synchronized void updateOnDemandInfo(String id, int position, int duration) {
        if (db == null || id == null) return;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("position", position);
        values.put("duration", duration);
        // id is the primary key, so CONFLICT_REPLACE overwrites the earlier row with the same id;
        // saving one item twice keeps a single row.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void reset() {
        if (db != null) db.delete(TABLE, null, null);
    }
}
