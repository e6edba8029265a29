/*
 * Handles a notification intent on a background thread by recording an action as clicked or saved.
 * An intent carrying click_action takes the first path: unless the code is 237, a non-blank
 * EXTRA_SERENDIPITY_ACTION_ID is marked clicked in ActionDatabase under the shared action lock,
 * and for codes 235 and 236 the notification is cancelled first. Otherwise, extras holding both
 * serendipity and action_id save a new ContainerAction for that id. A null intent or null extras
 * does nothing.
 */
package app.session;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.ActionDatabase;
import com.norrilor.serendipity.internal.storage.database.DatabaseLocks;

import serendipity.util.StringUtils;

public final class NotificationClickHandler implements Runnable {

  public final Intent intent;
  public final Context context;
  public NotificationClickHandler(final Context context, final Intent intent) {
    this.intent = intent;
    this.context = context;
  }

  @Override
  public final void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      if(intent != null) {
        Bundle extras = intent.getExtras();
        if (extras != null) {

          if(extras.containsKey("click_action")){
            int click_action = extras.getInt("click_action", 0);
            // With click_action, the click is recorded for a tap (not the dismissal, 237) with a
            // non-blank action id.
            if(click_action != 237) {
              String actionId = extras.getString("EXTRA_SERENDIPITY_ACTION_ID", "");
              if(StringUtils.hasText(actionId)){
                if(click_action == 235 || click_action == 236) {
                  NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                  // getInt returns 0 when EXTRA_NOTIFICATION_ID is absent, so the cancel then
                  // targets notification id 0.
                  notificationManager.cancel(extras.getInt("EXTRA_NOTIFICATION_ID"));
                }
                new SerendipityStorage(context);
                synchronized (DatabaseLocks.actionLock) {
                  new ActionDatabase(context).markClicked(actionId);
                }
              }
            }
          } else if(extras.containsKey("serendipity") && extras.containsKey("action_id")) {
            String actionId = extras.getString("action_id", "");
            if(StringUtils.hasText(actionId)){
              new SerendipityStorage(context);
              SerendipityStorage.saveAction(context, new ContainerAction(actionId));
            }
          }
        }
      }
  }
}
