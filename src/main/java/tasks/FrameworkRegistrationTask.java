/*
 * Runs on a worker thread. run() skips all work without a connected network or during a lockdown,
 * then calls register(). After a successful registration it uploads a stored push token that is
 * not yet marked sent. register() posts the client configuration synchronously: a success stores
 * the framework data and configuration, an error response sets a lockdown, and every failure is
 * saved as an APIError.
 */
package tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import java.io.IOException;

import api.ApiFactory;
import app.sync.SyncManager;
import retrofit2.Response;
import serendipity.util.DateUtils2;
import serendipity.util.NetworkGate;
import serendipity.util.ResponseLogger;
import serendipity.util.StringUtils;
import time.TimeFormatter;
import time.TimeKeys;

/**
 * Registers the framework with the server under the client's configuration, then uploads a push
 * token that came before the registration.
 */
public final class FrameworkRegistrationTask implements Runnable {

    public final SerendipityStorage storage;
    public final Context context;
    public final ClientConfiguration clientConfiguration;

    public FrameworkRegistrationTask(SerendipityStorage storage, Context context, ClientConfiguration clientConfiguration) {
        this.storage = storage;
        this.context = context;
        this.clientConfiguration = clientConfiguration;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // LOCK_DOWN_EXPIRY defaults to 0, so when no lockdown was ever set, only the network check
        // applies.
        if (!NetworkGate.isAllowed(context) || System.currentTimeMillis() < storage.preferences.getLong("LOCK_DOWN_EXPIRY", 0L)) {
            return;
        }
        // The token is considered only after a successful registration, and it is marked sent
        // before SyncManager is called.
        if (register() && !storage.preferences.getBoolean("CLOUD_TOKEN_SENT", false)
                && StringUtils.isNotEmpty(storage.preferences.getString("CLOUD_MESSAGING_TOKEN", ""))) {
            storage.setCloudTokenSent();
            SyncManager.registerCloudToken(context, storage);
        }
    }

    /**
     * On success stores the framework data, the token's expiry, the configuration and the
     * registered flag. An error status sets the lockdown; every failure is kept as an APIError.
     *
     * @return whether the server registered the framework
     */
    public final boolean register() {
        // A missing configuration or API URL returns false without recording an error.
        if (clientConfiguration == null || storage.getNorrilorApiUrl() == null) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // Stays 499 when no response arrives, which is the code recorded for network failures.
        int code = 499;
        try {
            final Response<FrameworkData> response = ApiFactory.create(storage).api.register(clientConfiguration).execute();
            final FrameworkData frameworkData = response.body();
            // A 2xx response with no body counts as a failure and is locked down like an error
            // status.
            if (response.isSuccessful() && frameworkData != null) {
                storage.setFrameworkData(frameworkData);
                storage.setTokenExpiry(frameworkData.getExpiresIn());
                storage.setClientPid(clientConfiguration.getClientId());
                storage.setClientPs(clientConfiguration.getClientSecret());
                storage.setClientApi(clientConfiguration.getClientApi());
                // The registered flag is set last, after the data and configuration have been
                // stored.
                storage.setFrameworkRegistered();
                return true;
            }
            ResponseLogger.log(response);
            storage.setLockDownExpiry(21600L);
            code = response.code();
        } catch (IOException e) {
            // no response: kept as 499, with no lockdown
        }
        // The error is recorded with the attempt's start time, not the time of the failure.
        final APIError error = new APIError("register", code, TimeFormatter.format(now, DateUtils2.ISO_FORMAT_ZONE), 1);
        SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), context, new Gson().toJson(error, APIError.class));
        return false;
    }
}
