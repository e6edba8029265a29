package com.norrilor.serendipity.internal.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

/**
 * Publishes this app's device hash at content://&lt;package&gt;.provider.NorrilorProvider/hash to the
 * other apps of the same client, which read it when they build their analytics (the selection is
 * the asking app's client id). Columns: hash, and hash_epoch, when the hash was made (the install
 * time unless it was taken from another app).
 */
public final class NorrilorProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"hash", "hash_epoch"});
        SerendipityStorage storage = new SerendipityStorage(getContext());
        FrameworkData frameworkData = storage.getFrameworkData();
        String hash = storage.preferences.getString("NORRILOR_HASH", "");
        if ("hash".equals(uri.getLastPathSegment()) && frameworkData != null && selection != null && selection.equals(frameworkData.getClientId()) && !hash.isEmpty()) {
            cursor.addRow(new Object[]{hash, storage.preferences.getLong("HASH_TIMESTAMP", storage.preferences.getLong("INSTALL_TIMESTAMP", -1L))});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
