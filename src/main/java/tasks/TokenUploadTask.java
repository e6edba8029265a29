/*
 * Runs SyncManager.registerCloudToken with the task's context and storage. Unlike the sync and
 * message tasks, run makes no consent check of its own.
 */
package tasks;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import app.sync.SyncManager;

public final class TokenUploadTask implements Runnable {

    public final Context context;
    public final SerendipityStorage storage;

    public TokenUploadTask(Context context, SerendipityStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    @Override
    public final void run() {
        // Background priority keeps this work from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        SyncManager.registerCloudToken(context, storage);
    }
}
