package app.sync;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import serendipity.util.ConfigurationLoader;
import tasks.FrameworkRegistrationTask;

/**
 * Decides whether a sync may go ahead although the token is no longer valid.
 */
public final class DueChecker {

    /**
     * The token is renewed by registering again with the stored configuration, which stores fresh
     * framework data; the sync is due once that succeeded.
     */
    public static boolean isDue(final Context context, final SerendipityStorage storage) {
        return new FrameworkRegistrationTask(storage, context, ConfigurationLoader.load(storage)).register();
    }
}
