package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions sent by the server, with what became of each on the device (shown, clicked, or
 * removed with a status code), and in the records table the container lists and audiences to
 * upload. ActionDatabase and TripleListStore work on the same file.
 */
public class ContainerActionTable extends RecordTable {

    public static final int LISTS = 1;
    public static final int AUDIENCES = 2;

    public ContainerActionTable(final Context context) {
        super(context, "actions");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        super.onCreate(db);
        // sent 0 marks a state change that the next actions upload reports
        db.execSQL("CREATE TABLE IF NOT EXISTS actions (action_id TEXT PRIMARY KEY, type TEXT, timestamp INTEGER, json TEXT, bitmap BLOB,"
                + " status INTEGER DEFAULT 0, clicked INTEGER DEFAULT 0, shown INTEGER DEFAULT 0, flag INTEGER DEFAULT 0, sent INTEGER DEFAULT 1)");
    }

    /**
     * Stores the action, or updates a stored one while keeping its state.
     */
    public void addAction(final ContainerAction action) {
        exec("INSERT OR IGNORE INTO actions (action_id) VALUES (?)", action.getActionId());
        exec("UPDATE actions SET type = ?, timestamp = ?, json = ? WHERE action_id = ?",
                action.getType().name(), action.getAbsoluteTimestamp(), GSON.toJson(action), action.getActionId());
    }

    public void removeAction(final ContainerAction action) {
        exec("DELETE FROM actions WHERE action_id = ?", action.getActionId());
    }

    /**
     * Drops the stored picture of the action.
     */
    public void clearAction(final ContainerAction action) {
        exec("UPDATE actions SET bitmap = NULL WHERE action_id = ?", action.getActionId());
    }

    /**
     * Removes the action from what is shown, with the status code (e.g. 422 cannot be shown, 499
     * image failed) that the next actions upload reports.
     */
    @Override
    public void delete(final String actionId, final int status) {
        exec("UPDATE actions SET status = ?, sent = 0 WHERE action_id = ?", status, actionId);
    }

    /**
     * @return the action if it is stored and not removed, else null
     */
    public ContainerAction load(final String actionId) {
        final ArrayList<ContainerAction> actions = actions(strings("SELECT json FROM actions WHERE status = 0 AND action_id = ?", actionId));
        return actions.isEmpty() ? null : actions.get(0);
    }

    public ArrayList loadActions() {
        return actions(strings("SELECT json FROM actions WHERE status = 0 ORDER BY timestamp"));
    }

    public ArrayList loadDrivingActions() {
        return loadByType(CvcqlAction.Type.DRIVING, Long.MAX_VALUE);
    }

    /**
     * @return the actions of the type due at or before timestamp, earliest first
     */
    public ArrayList loadByType(final CvcqlAction.Type type, final long timestamp) {
        return actions(strings("SELECT json FROM actions WHERE status = 0 AND type = ? AND timestamp <= ? ORDER BY timestamp", type.name(), String.valueOf(timestamp)));
    }

    /**
     * With delete the entries are done with and go; without, they wait for the next upload.
     */
    public void storeLists(final ArrayList entries, final boolean delete) {
        replace(LISTS, entries, !delete, 0);
    }

    /**
     * With unionOnly the audiences join those the server has; without, they wait for the next
     * upload.
     */
    public void storeAudiences(final ArrayList audiences, final boolean unionOnly) {
        replace(AUDIENCES, audiences, true, unionOnly ? 1 : 0);
    }

    /**
     * @return the LISTS or AUDIENCES entries waiting for the next upload
     */
    public ArrayList<String> loadPending(final int category) {
        return strings("SELECT value FROM records WHERE category = ? AND sent = 0 ORDER BY _id", String.valueOf(category));
    }

    private void replace(final int category, final ArrayList entries, final boolean keep, final int sent) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Object entry : entries) {
            rows.add(new Object[]{category, valueOf(entry)});
        }
        exec("DELETE FROM records WHERE category = ? AND value = ?", rows);
        if (keep) {
            final List<Object[]> inserts = new ArrayList<>();
            for (final Object entry : entries) {
                inserts.add(new Object[]{category, valueOf(entry), System.currentTimeMillis(), sent});
            }
            exec("INSERT INTO records (category, value, timestamp, sent) VALUES (?, ?, ?, ?)", inserts);
        }
    }

    private static ArrayList<ContainerAction> actions(final ArrayList<String> values) {
        final ArrayList<ContainerAction> actions = new ArrayList<>();
        for (final String value : values) {
            actions.add(GSON.fromJson(value, ContainerAction.class));
        }
        return actions;
    }
}
