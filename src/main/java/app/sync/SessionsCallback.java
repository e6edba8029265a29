/*
 * Handles the reply to a sessions upload and settles the paired item and audience lists held by a
 * DualListPersister. Success commits both through onSuccess. A transport failure rolls them back
 * and records an APIError tagged "sessions". An unsuccessful status also logs the response and
 * sets the lockdown expiry before rolling back.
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

public final class SessionsCallback implements Callback {
    public final SessionState manager;
    /**
     * Typed as DualListPersister rather than the general listener, so this callback settles
     * exactly the item and audience pair.
     */
    public final DualListPersister listener;

    public SessionsCallback(final SessionState manager,
                            final DualListPersister listener,
                            final String endpointUrl) {
        this.manager = manager;
        this.listener = listener;
    }

     @Override
    public final void onFailure(final Call call,
                                final Throwable throwable) {
         listener.rollback();

         final long now = System.currentTimeMillis();
         // 499 is recorded because a transport failure yields no HTTP status; the key is derived
         // from now.
         final APIError error =
                new
                        APIError(
                        "sessions",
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
             listener.onSuccess();
        } else {
                ResponseLogger.log(response);

                manager.storage.setLockDownExpiry(
                        21600L
                );

                 // Rollback follows the lockdown write, so the lists are stored with false only
                 // after the lockdown is already set.
                 listener.rollback();

                final long now = System.currentTimeMillis();
                final APIError error =
                        new APIError(
                                "sessions",
                                response.code(),
                                TimeFormatter.format(System.currentTimeMillis(),
                                        DateUtils2.ISO_FORMAT_ZONE), 1);

                final String errorLog = new Gson().toJson(error, APIError.class);
                SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), manager.context, errorLog);

        }
    }
}
