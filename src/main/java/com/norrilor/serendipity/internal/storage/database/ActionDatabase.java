package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * What became of each action on the device: its picture, whether it was shown, and whether it was
 * clicked. Same file as ContainerActionTable.
 */
public final class ActionDatabase extends ContainerActionTable {

    public ActionDatabase(final Context context) {
        super(context);
    }

    /**
     * Records a click, also for an action that was shown without being stored (a push the system
     * showed).
     */
    public void markClicked(final String actionId) {
        exec("INSERT OR IGNORE INTO actions (action_id) VALUES (?)", actionId);
        exec("UPDATE actions SET clicked = 1, sent = 0 WHERE action_id = ?", actionId);
    }

    public void saveBitmap(final String actionId, final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        exec("UPDATE actions SET bitmap = ? WHERE action_id = ?", out.toByteArray(), actionId);
    }

    /**
     * @return the picture saved for the action, or null
     */
    public Bitmap loadBitmap(final String actionId) {
        try (android.database.Cursor cursor = getReadableDatabase().rawQuery("SELECT bitmap FROM actions WHERE action_id = ?", new String[]{actionId})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                final byte[] bytes = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return null;
        } finally {
            close();
        }
    }

    /**
     * Records that the action was shown, with the configured flag.
     */
    public void saveFlag(final String actionId, final boolean flag) {
        exec("UPDATE actions SET shown = 1, flag = ?, sent = 0 WHERE action_id = ?", flag ? 1 : 0, actionId);
    }
}
