package registration;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

/**
 * Local set-up on first use. Registration with the server is FrameworkRegistrationTask's, which
 * sets IS_FRAMEWORK_REGISTERED once the server has answered.
 */
public abstract class FrameworkRegistrar {

    public static synchronized void initialise(Context context) {
        SerendipityStorage storage = new SerendipityStorage(context);
        if (storage.preferences.getLong("INSTALL_TIMESTAMP", 0L) == 0L) {
            storage.setInstallTimestamp();
        }
    }
}
