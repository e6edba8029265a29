/*
 * Handles the asynchronous reply to an analytics upload and settles the items held by an
 * ItemPersister. A successful response commits them through onSuccess. A transport failure or an
 * unsuccessful HTTP status rolls them back and records an APIError tagged "analytics" in
 * SerendipityStorage. An unsuccessful status also sets the lockdown expiry through the session's
 * storage before the rollback.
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

public final class AnalyticsCallback implements Callback {
    public final SessionState manager;
    public final ItemPersister listener;

    public AnalyticsCallback(final SessionState manager,
                             final ItemPersister listener,
                             final String endpointUrl) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onFailure(final Call call,
                                final Throwable throwable) {
        // Rollback runs first, so the pending items go back to the store even if building or
        // persisting the error record throws afterwards.
        listener.rollback();

        final long now = System.currentTimeMillis();
        // A transport failure has no HTTP response, so the fixed code 499 is recorded in place of
        // a status; the storage key is built from now.
        final APIError error =
                new
                        APIError(
                        "analytics",
                        499,
                        TimeFormatter.format(System.currentTimeMillis(),
                                DateUtils2.ISO_FORMAT_ZONE),
                        1
                );
        final String errorLog = new Gson().toJson(error, APIError.class);
        SerendipityStorage.persistError
                (TimeKeys.keyFor(now, 6), manager.context, errorLog);
    }

    @Override
    public final void onResponse(final Call call,
                                 final Response response) {

        if (response.isSuccessful()) {
            new Gson().toJson(response.body());
            listener.onSuccess();
        } else {
            ResponseLogger.log(response);
            // Only this error-status path sets the lockdown expiry; the transport failure path
            // above leaves it untouched.
            manager.storage.setLockDownExpiry(
                    21600L
            );
            listener.rollback();
            final long now = System.currentTimeMillis();
            final APIError error =
                    new APIError(
                            "analytics",
                            response.code(),
                            TimeFormatter.format(System.currentTimeMillis(),
                                    DateUtils2.ISO_FORMAT_ZONE), 1);
            final String errorLog = new Gson().toJson(error, APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context, errorLog);
        }
    }
}
