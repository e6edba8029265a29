package tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import java.util.Map;

import app.notification.NotificationScheduler;
import serendipity.util.StringUtils;

/**
 * Stores the action of a Serendipity push (the JSON of its "serendipity" value) and shows it now,
 * or sets an alarm for its time. Nothing is done without consent or for an unreadable action.
 */
public final class MessageHandlingTask implements Runnable {

    public final SerendipityStorage storage;
    public final Context context;
    public final Map<String, String> messageData;

    public MessageHandlingTask(SerendipityStorage storage, Context context, Map<String, String> messageData) {
        this.storage = storage;
        this.context = context;
        this.messageData = messageData;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (!storage.isUserConsentGranted()) {
            return;
        }
        final ContainerAction action;
        try {
            action = new Gson().fromJson(messageData.get("serendipity"), ContainerAction.class);
        } catch (JsonParseException e) {
            return;
        }
        if (action == null || !StringUtils.isNotBlank(action.getActionId()) || action.getType() == null || action.getNotificationType() == null) {
            return;
        }
        SerendipityStorage.addContainerAction(context, action);
        new NotificationScheduler(context, storage).dispatchNotification(action);
    }
}
