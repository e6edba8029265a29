/*
 * Registers a session record for an activity, with the final ContainerSession flag set to true. On
 * a background-priority thread it builds the record from a random UUID, the activity's simple
 * class name, its hashCode, the current time and the local UTC offset, and writes it through
 * SessionDatabase while holding DatabaseLocks.sessionLock.
 */
package app.session;

import android.app.Activity;
import android.content.Context;

import com.norrilor.serendipity.internal.application.model.ContainerSession;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.DatabaseLocks;
import com.norrilor.serendipity.internal.storage.database.SessionDatabase;

import java.util.TimeZone;
import java.util.UUID;

public final class ActivityStartSessionTask implements Runnable {

  public final Activity activity;
  public ActivityStartSessionTask(final Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    final SerendipityStorage serendipityStorage = new SerendipityStorage(activity.getApplicationContext());

    //save storage entry
    final Context context = activity.getApplicationContext();
    // The clock is read separately for the timestamp and for the offset. getOffset includes
    // daylight saving at that instant, e.g. 3600000 ms in a zone one hour ahead of UTC.
    final ContainerSession session =
        new ContainerSession(
            UUID.randomUUID().toString(),
            activity.getClass().getSimpleName(),
            "",
            activity.hashCode(),
            System.currentTimeMillis(),
            TimeZone.getDefault().getOffset(System.currentTimeMillis()),
            true);
    synchronized (DatabaseLocks.sessionLock) {
      new SessionDatabase(context).registerSession(session);
    }
  }
}
