package tasks;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

/**
 * Runs the framework's lifecycle on demand, for debugging.
 */
public final class FrameworkHelper {

    /**
     * Starts a sync pass with the daily steps due now.
     *
     * @return what was started, or why nothing was
     */
    public static String forceDebugLifecycle(Context context) {
        SerendipityStorage storage = new SerendipityStorage(context);
        if (!storage.isUserConsentGranted()) {
            return "Lifecycle not run: consent not granted";
        }
        if (!storage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)) {
            return "Lifecycle not run: framework not registered";
        }
        storage.setTcfProcessingTimestamp(0L);
        storage.setDefaultAcornTimestamp(0L);
        new Thread(new FrameworkSyncTask(context, storage)).start();
        return "Lifecycle started: consent defaults, default code and uploads";
    }
}
