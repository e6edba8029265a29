package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload queue of the actions call: the state of each action that changed since the last
 * report, from the file of ContainerActionTable.
 */
public final class TripleListStore extends ContainerActionTable {

    public TripleListStore(final Context context) {
        super(context);
    }

    /**
     * @return one JSON object a changed action: action_id, clicked, shown, flag and status
     */
    @Override
    public ArrayList<String> loadPending() {
        final ArrayList<String> states = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT action_id, clicked, shown, flag, status FROM actions WHERE sent = 0", null)) {
            while (cursor.moveToNext()) {
                final JsonObject state = new JsonObject();
                state.addProperty("action_id", cursor.getString(0));
                state.addProperty("clicked", cursor.getInt(1) == 1);
                state.addProperty("shown", cursor.getInt(2) == 1);
                state.addProperty("flag", cursor.getInt(3) == 1);
                state.addProperty("status", cursor.getInt(4));
                states.add(state.toString());
            }
        } finally {
            close();
        }
        return states;
    }

    /**
     * A sent state is reported unless the action changed again since it was loaded.
     */
    @Override
    public void store(final ArrayList items, final boolean sent) {
        final List<Object[]> rows = new ArrayList<>();
        for (final Object item : items) {
            final JsonObject state = JsonParser.parseString(valueOf(item)).getAsJsonObject();
            rows.add(new Object[]{sent ? 1 : 0, state.get("action_id").getAsString(), state.get("clicked").getAsBoolean() ? 1 : 0,
                    state.get("shown").getAsBoolean() ? 1 : 0, state.get("status").getAsInt()});
        }
        exec("UPDATE actions SET sent = ? WHERE action_id = ? AND clicked = ? AND shown = ? AND status = ?", rows);
    }
}
