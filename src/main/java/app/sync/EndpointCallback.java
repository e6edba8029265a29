/*
 * Handles the reply to an upload for a named endpoint and hands the outcome to any
 * PersistenceListener. A successful HTTP response calls listener.onSuccess. A transport failure
 * rolls the listener back and records an APIError. An unsuccessful status also logs the response
 * and sets a lockdown expiry before the rollback. The endpoint string becomes the error tag, so
 * records from different uploads can be told apart in SerendipityStorage.
 */
package app.sync;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.google.gson.Gson;

import persistence.PersistenceListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import serendipity.util.DateUtils2;
import serendipity.util.ResponseLogger;
import time.TimeFormatter;
import time.TimeKeys;

public final class EndpointCallback implements Callback {

    public final SessionState manager;
    /**
     * Recorded as the first APIError field in both error paths, where the dedicated callbacks use
     * a fixed tag.
     */
    public final String endpoint;
    public final Gson gson;
    /**
     * Any PersistenceListener fits here; with a NoOpListener, both outcomes leave storage
     * untouched apart from the error record.
     */
    public final
    PersistenceListener
            listener;

    public EndpointCallback(final SessionState manager,
                            final String endpoint,
                            final Gson gson,
                            final
                            PersistenceListener
                                    listener,
                            final String endpointUrl) {
        this.manager = manager;
        this.endpoint = endpoint;
        this.gson = gson;
        this.listener = listener;
    }
    @Override
    public final void onFailure(final Call call,
                                final Throwable throwable) {
        listener.rollback();

        final long now = System.currentTimeMillis();
        // 499 marks a failure with no HTTP response; the storage key comes from now.
        final APIError error =
                new
                        APIError(
                        endpoint,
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
            listener.onSuccess();
        } else {
            ResponseLogger.log(response);
            // Order here is log, lockdown, rollback, then error record; if the rollback throws,
            // the error record is not written.
            manager.storage.setLockDownExpiry(
                    21600L
            );
            listener.rollback();
            final long now = System.currentTimeMillis();
            final APIError error =
                    new APIError(
                            endpoint,
                            response.code(),
                            TimeFormatter.format(System.currentTimeMillis(),
                                    DateUtils2.ISO_FORMAT_ZONE
                            ),
                            1);
            final String errorLog = new Gson().toJson(error,
                    APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context,
                    errorLog);
        }
    }
}
