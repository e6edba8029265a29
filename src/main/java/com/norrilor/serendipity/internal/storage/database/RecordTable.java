package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base of the per-table SQLite helpers. Each table keeps its rows in its own database file, in a
 * records table of values (strings as they are, other items as JSON) with an optional key, a
 * category, a range type, the time they were stored and a pending flag. Callers hold the table's
 * lock, so each call opens the database, works and closes it.
 */
public abstract class RecordTable extends SQLiteOpenHelper {

    public static final Gson GSON = new Gson();

    public RecordTable(final Context context, final String name) {
        super(context, "serendipity_" + name + ".db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT,"
                + " category INTEGER DEFAULT 0, range_type INTEGER DEFAULT 0, timestamp INTEGER, sent INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public static String valueOf(final Object item) {
        return item instanceof String ? (String) item : GSON.toJson(item);
    }

    /**
     * Runs each statement with its values, in one transaction.
     */
    public final void exec(final String sql, final List<Object[]> rows) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (final Object[] row : rows) {
                db.execSQL(sql, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    public final void exec(final String sql, final Object... values) {
        final List<Object[]> rows = new ArrayList<>();
        rows.add(values);
        exec(sql, rows);
    }

    /**
     * @return the first column of each row the query gives
     */
    public final ArrayList<String> strings(final String sql, final String... values) {
        final ArrayList<String> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, values)) {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(0));
            }
        } finally {
            close();
        }
        return out;
    }

    public void insert(final List items) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Object item : items) {
            rows.add(new Object[]{valueOf(item), System.currentTimeMillis()});
        }
        exec("INSERT INTO records (value, timestamp) VALUES (?, ?)", rows);
    }

    public void deleteBefore(final long timestamp) {
        exec("DELETE FROM records WHERE timestamp < ?", timestamp);
    }

    public void clear() {
        exec("DELETE FROM records");
    }

    /**
     * Drops the rows stored more than a day ago.
     */
    public void purge() {
        deleteBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
    }

    /**
     * @return the values stored between start and end, both included, oldest first
     */
    public ArrayList load(final long start, final long end) {
        return strings("SELECT value FROM records WHERE timestamp BETWEEN ? AND ? ORDER BY _id", String.valueOf(start), String.valueOf(end));
    }

    public ArrayList loadAll() {
        return strings("SELECT value FROM records ORDER BY _id");
    }

    public void delete(final String value, final int categoryType) {
        exec("DELETE FROM records WHERE value = ? AND category = ?", value, categoryType);
    }

    /**
     * @return the values waiting to be uploaded, oldest first
     */
    public ArrayList<String> loadPending() {
        return strings("SELECT value FROM records WHERE sent = 0 ORDER BY _id");
    }

    /**
     * Settles uploaded values: sent ones are removed, the others stay pending.
     */
    public void store(final ArrayList items, final boolean sent) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Object item : items) {
            rows.add(new Object[]{valueOf(item)});
        }
        exec(sent ? "DELETE FROM records WHERE value = ?" : "UPDATE records SET sent = 0 WHERE value = ?", rows);
    }
}
