package tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseTcf;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import api.ApiFactory;
import app.sync.SyncManager;
import retrofit2.Response;
import serendipity.util.DateUtils2;
import serendipity.util.ResponseLogger;
import time.TimeFormatter;
import time.TimeKeys;

/**
 * The pass on each start of a registered framework with consent: old records go, the consent
 * defaults and the default code are fetched once a day, then the uploads.
 */
public final class FrameworkSyncTask implements Runnable {

    public final Context context;
    public final SerendipityStorage storage;

    public FrameworkSyncTask(Context context, SerendipityStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (!storage.isUserConsentGranted() || !SyncManager.canSync(context, storage)) {
            return;
        }
        final long now = System.currentTimeMillis();
        SerendipityStorage.purgeExpired(context, now - TimeUnit.DAYS.toMillis(30));
        if (DateUtils2.isMassProcessingDue(storage, now, storage.preferences.getLong("TCF_PROCESSING_TIMESTAMP", 0L), 1L)) {
            fetchTcfDefaults(now);
        }
        if (DateUtils2.isMassProcessingDue(storage, now, storage.preferences.getLong("DEFAULT_ACORN_TIMESTAMP", 0L), 1L)) {
            SyncManager.fetchDefaultAcorn(context, storage);
        }
        SyncManager.syncIfDue(context, storage);
    }

    /**
     * Stores the client's consent defaults. An error status sets the lockdown; every failure is
     * kept as an APIError.
     */
    public final void fetchTcfDefaults(final long now) {
        storage.setTcfProcessingTimestamp(now);
        int code = 499;
        try {
            final Response<ResponseTcf> response = ApiFactory.create(storage).api
                    .getTcfDefaults(storage.getFrameworkData().getAuthenticationToken()).execute();
            if (response.isSuccessful()) {
                storage.setTcfDefaults(response.body());
                return;
            }
            ResponseLogger.log(response);
            storage.setLockDownExpiry(21600L);
            code = response.code();
        } catch (IOException e) {
            // no response: kept as 499, with no lockdown
        }
        final APIError error = new APIError("tcf", code, TimeFormatter.format(now, DateUtils2.ISO_FORMAT_ZONE), 1);
        SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), context, new Gson().toJson(error, APIError.class));
    }
}
