/*
 * Registers a session record for an activity from a background Runnable. It lowers its thread
 * priority, builds a ContainerSession from a random UUID, the activity's simple class name, its
 * hashCode, the current time and the default time zone's UTC offset in milliseconds, then writes
 * it through SessionDatabase under the shared session lock. Its final flag is false.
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

public final class ActivityResumeSessionTask implements Runnable {

  public final Activity activity;

  public ActivityResumeSessionTask(final Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    SerendipityStorage serendipityStorage = new SerendipityStorage(activity.getApplicationContext());

    //save storage entry
    final Context context = activity.getApplicationContext();
    final ContainerSession session =
        new ContainerSession(
            UUID.randomUUID().toString(),
            activity.getClass().getSimpleName(),
            "",
            activity.hashCode(),
            System.currentTimeMillis(),
            TimeZone.getDefault().getOffset(System.currentTimeMillis()),
            false);
    // Other code that locks on sessionLock waits for this write to finish.
    synchronized (DatabaseLocks.sessionLock) {
      new SessionDatabase(context).registerSession(session);
    }
  }
}
