/*
 * Runs on a worker thread. A consumption that passes the consent check is written to the local
 * ConsumptionStore under a shared lock. Only then, if the framework is registered and SyncManager
 * allows a sync, is it posted synchronously to the service layer. An EndpointCallback with a
 * ConsumptionPersister handles the server's answer, and the listener hears success only for a
 * successful HTTP response.
 */
package tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.SerendipityListener;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.ConsumptionStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;

import java.io.IOException;

import api.ApiFactory;
import app.sync.ConsumptionPersister;
import app.sync.EndpointCallback;
import app.sync.SessionState;
import app.sync.SyncManager;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Queues a consumption and uploads it at once when the framework may sync; what is not sent now
 * goes with a later sync. Without consent nothing is kept.
 */
public final class ConsumptionTask implements Runnable {

    public final SerendipityStorage storage;
    public final SerendipityListener listener;
    public final Context context;
    public final Consumption consumption;

    public ConsumptionTask(SerendipityStorage storage, SerendipityListener listener, Context context, Consumption consumption) {
        this.storage = storage;
        this.listener = listener;
        this.context = context;
        this.consumption = consumption;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Nothing is stored in this case, and the listener, if there is one, gets onFailure.
        if (!storage.isUserConsentGranted() || consumption == null) {
            report(false);
            return;
        }
        final RetrofitConsumption retrofitConsumption = new RetrofitConsumption(consumption);
        // StoreLocks.CONSUMPTION serialises this write with any other code that locks the same
        // object.
        synchronized (StoreLocks.CONSUMPTION) {
            new ConsumptionStore(context).store(retrofitConsumption, false);
        }
        // From here on the consumption is already stored, so a failure reported at this point does
        // not discard it.
        if (!storage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false) || !SyncManager.canSync(context, storage)) {
            report(false);
            return;
        }
        final Gson gson = new Gson();
        final SessionState manager = new SessionState(context, storage);
        // The body wraps the consumption's JSON tree in the session's request and is sent with the
        // session's authentication token.
        final Call call = ApiFactory.create(storage).api.post2ServiceLayer(manager.frameworkData.getAuthenticationToken(),
                manager.request(gson.toJsonTree(retrofitConsumption)), "core", "consumption");
        final EndpointCallback callback = new EndpointCallback(manager, "consumption", gson,
                new ConsumptionPersister(manager, retrofitConsumption), call.request().url().toString());
        try {
            // execute() blocks this thread, and the callback is called directly rather than
            // through enqueue.
            final Response response = call.execute();
            callback.onResponse(call, response);
            report(response.isSuccessful());
        } catch (IOException e) {
            // With no response, the callback is told of the failure before the listener is.
            callback.onFailure(call, e);
            report(false);
        }
    }

    private void report(final boolean success) {
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
