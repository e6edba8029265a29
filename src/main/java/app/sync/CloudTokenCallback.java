/*
 * Receives the asynchronous reply to the cloud token registration that
 * SyncManager.registerCloudToken enqueues. No stored items ride on this request, so nothing is
 * committed or rolled back. A success only serialises the body with the shared Gson. A transport
 * failure or an error status writes an APIError tagged "cloud_token" to SerendipityStorage under a
 * key built from the current time.
 */
package app.sync;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import serendipity.util.DateUtils2;
import serendipity.util.ResponseLogger;
import time.TimeFormatter;
import time.TimeKeys;

public final class CloudTokenCallback implements Callback {
    public final SessionState manager;
    /**
     * Gson instance handed over by registerCloudToken and used for the success body; both error
     * paths create their own.
     */
    public final Gson gson;

    public CloudTokenCallback(final SessionState manager,
                              final Gson gson,
                              final String endpointUrl) {
        this.manager = manager;
        this.gson = gson;
    }

    @Override
    public final void onFailure(final Call call,
                                final Throwable throwable) {
        final long now = System.currentTimeMillis();
        // With no response there is no status, so 499 is recorded; unlike the analytics and
        // endpoint callbacks, there is no listener to roll back here.
        final APIError error =
                new
                        APIError(
                        "cloud_token",
                                499,
                        TimeFormatter.format(System.currentTimeMillis(),
                                DateUtils2.ISO_FORMAT_ZONE),
                        1
                );
        final String errorLog = new Gson().toJson(error, APIError.class);
        SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context, errorLog);
    }

    @Override
    public final void onResponse(final Call call,
                                 final Response response) {

        if (response.isSuccessful()) {
            gson.toJson(response.body());
        } else {
            ResponseLogger.log(response);
            // No lockdown is set for a failed cloud token registration
            final long now = System.currentTimeMillis();
            // The real code from response.code() is recorded, so a server rejection can be told
            // apart from the 499 of a transport failure.
            final APIError error =
                    new APIError(
                            "cloud_token",
                            response.code(),
                            TimeFormatter.format(System.currentTimeMillis(),
                                    DateUtils2.ISO_FORMAT_ZONE), 1);
            final String errorLog = new Gson().toJson(error, APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context, errorLog);
        }
    }
}
