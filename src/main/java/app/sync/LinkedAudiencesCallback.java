/*
 * Handles the asynchronous reply for the linked audiences request. It accepts a NoOpListener,
 * whose methods are empty, and stores only the session state, so neither outcome commits or rolls
 * back data. A success only serialises the body. A transport failure records an APIError tagged
 * "linked_audiences". An unsuccessful status logs the response, sets the lockdown expiry and
 * records the same error with the real status.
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

public final class LinkedAudiencesCallback implements Callback {
    public final SessionState manager;

    public LinkedAudiencesCallback(final SessionState manager,
                                   final NoOpListener listener,
                                   final String endpointUrl) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(final Call call,
                                final Throwable throwable) {
        final long now = System.currentTimeMillis();
        // No response exists on this path, so 499 stands in for the status.
        final APIError error =
                new
                        APIError(
                        "linked_audiences",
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
            new Gson().toJson(response.body());
        } else {
            ResponseLogger.log(response);
            // An error status sets the lockdown expiry, as the item upload callbacks do, while the
            // transport failure path above does not.
            manager.storage.setLockDownExpiry(
                    21600L
            );
            final long now = System.currentTimeMillis();
            final APIError error =
                    new APIError(
                            "linked_audiences",
                            response.code(),
                            TimeFormatter.format(System.currentTimeMillis(),
                                    DateUtils2.ISO_FORMAT_ZONE), 1);
            final String errorLog = new Gson().toJson(error, APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context, errorLog);
        }
    }
}
