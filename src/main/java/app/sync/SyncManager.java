/*
 * Entry points that talk to the service layer. fetchDefaultAcorn runs a blocking Retrofit call and
 * writes the returned acorn code, a coarse network type and the NUTS3 district into
 * SerendipityStorage. canSync and syncIfDue apply the same three gates in order: network
 * permission, the stored lockdown expiry, then token validity or DueChecker. syncIfDue evaluates
 * them under SessionState.LOCK and hands the work to SessionState.sync. registerCloudToken checks
 * canSync, then enqueues an asynchronous post whose outcome CloudTokenCallback handles.
 */
package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDefaultSocioeconomic;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import api.ApiFactory;
import retrofit2.Call;
import retrofit2.Response;
import serendipity.util.DateUtils2;
import serendipity.util.DeviceStatsBuilder;
import serendipity.util.NetworkGate;
import serendipity.util.ResponseLogger;
import time.TimeFormatter;
import time.TimeKeys;

/**
 * Entry points for the service layer: default acorn lookup,
 * sync pass and cloud token registration.
 */
public final class SyncManager {
    public static final int FLAG_NONE = 0;

    public final SyncHelper helper = new SyncHelper();

    /**
     * Fetches the default acorn code synchronously and stores it together
     * with the current network type and the NUTS3 geography.
     * Failures are persisted as API errors.
     */
    public static void fetchDefaultAcorn(final Context context,
                                         final SerendipityStorage storage) {
        // The attempt time is stored before the request, so it is recorded even when the call
        // throws or returns an error status.
        storage.setDefaultAcornTimestamp(System.currentTimeMillis());

        final Call<ResponseDefaultSocioeconomic> call =
                ApiFactory.create(storage).api.getDefaultAcorn();

        final Response<ResponseDefaultSocioeconomic> response;
        try {
            // execute blocks until the reply arrives, so this method has to run off Android's main
            // thread; an IOException means no response exists.
            response = call.execute();
        } catch (IOException e) {
            final long now = System.currentTimeMillis();
            // 499 records a failure without an HTTP response
            final APIError error = new APIError(
                    "default_acorn",
                    499,
                    TimeFormatter.format(System.currentTimeMillis(), DateUtils2.ISO_FORMAT_ZONE),
                    1
            );
            final String errorLog = new Gson().toJson(error, APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), context, errorLog);
            // Returns after recording the error, so no acorn, network or district value is written
            // on this path.
            return;
        }
        if (response.isSuccessful()) {
            final ResponseDefaultSocioeconomic body = response.body();
            new Gson().toJson(body);
            // A null body or an acorn code of -1 sets the home fallback to -2 and returns before
            // the network type, acorn code or district are written.
            if (body == null || body.getAcornCode() == -1) {
                storage.setHomeFallback(-2);
                return;
            }
            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE
                    );
            // getActiveNetworkInfo gives null when no network is active, and the else branch maps
            // that case to 0.
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            final int networkType;

            // Network type code: 10 for mobile and WiMAX, 2 for Wi-Fi, Bluetooth and Ethernet, 0 otherwise
            if (networkInfo != null) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIMAX:

                        networkType = 10;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:

                        networkType = 2;
                        break;
                    default:

                        networkType = 0;
                        break;
                }
            } else {
                networkType = 0;
            }
            storage.setIpNetworkType(networkType);
            // The code reaches addIpAcornCode only after the -1 check above, so -1 is never added
            // here.
            storage.addIpAcornCode(body.getAcornCode());
            final Map<String, String> geographies = body.getGeographies();
            // The district is written only when NUTS3 is present with a non-null value; otherwise
            // this method does not write the district at all.
            if (geographies.containsKey("NUTS3")) {
                if (geographies.get("NUTS3") != null) {
                    storage.setIpUserDistrict(geographies.get("NUTS3"));
                }
            }
        } else {
            ResponseLogger.log(response);
            // An error status sets the lockdown and records the real HTTP code, while the
            // IOException path above records 499 and sets no lockdown.
            storage.setLockDownExpiry(21600L);
            final long now = System.currentTimeMillis();
            final APIError error = new APIError(
                    "default_acorn",
                    response.code(),
                    TimeFormatter.format(System.currentTimeMillis(), DateUtils2.ISO_FORMAT_ZONE),
                    1
            );
            final String errorLog = new Gson().toJson(error, APIError.class);
            SerendipityStorage.persistError(TimeKeys.keyFor(now, 6), context, errorLog);
        }
    }

    /**
     * Checks the network gate and the lockdown expiry,
     * then token validity or whether a sync is due.
     */
    public static boolean canSync(final Context context,
                                  final SerendipityStorage storage) {
        if (!NetworkGate.isAllowed(context)) {
            return false;
        }
        // Worked case: with no stored expiry, the default 21600 is far below the current epoch
        // millisecond count, so the check passes; only a stored value later than now blocks the
        // sync.
        final long lockdownExpiry = storage.preferences.getLong(
                "LOCK_DOWN_EXPIRY",
                21600L
        );
        if (System.currentTimeMillis() < lockdownExpiry) {
            return false;
        }
        // With a valid token the sync is allowed at once; otherwise DueChecker decides.
        if (!storage.isTokenValid()) {
            return DueChecker.isDue(context, storage);
        }
        return true;
    }

    /**
     * Runs a sync pass under the session lock when the network gate,
     * the lockdown expiry and the token or due check allow it.
     */
    public static void syncIfDue(final Context context,
                                 final SerendipityStorage storage) {
        // The SessionState is built before the lock is taken; the gates and the sync then run
        // inside the lock, so concurrent callers go through them one at a time.
        final SessionState manager = new SessionState(context, storage);
        synchronized (SessionState.LOCK) {
            if (!NetworkGate.isAllowed(context)) {
                return;
            }
            final long lockdownExpiry = storage.preferences.getLong(
                    "LOCK_DOWN_EXPIRY",
                    21600L
            );
            final long now = System.currentTimeMillis();
            if (now < lockdownExpiry) {
                return; // within blocked window, silently give up
            }
            if (!storage.isTokenValid()) {
                if (DueChecker.isDue(context, storage)) {
                    // Only the due-check branch reloads frameworkData from storage before syncing;
                    // with a valid token, the manager syncs with the frameworkData it already
                    // holds.
                    manager.frameworkData = storage.getFrameworkData();
                    manager.sync();
                }
            } else {
                manager.sync();
            }
        }
    }

    /**
     * Registers the cloud messaging token with the service layer
     * when a sync is allowed.
     */
    public static void registerCloudToken(final Context context,
                                          final SerendipityStorage storage) {
        // canSync runs without SessionState.LOCK, so this registration is not serialised against
        // syncIfDue.
        if (!canSync(context, storage)) {
            return;
        }

        final SessionState manager = new SessionState(context, storage);
        // Client and framework ids come from the manager's frameworkData; config version and
        // revision fall back to 1 and 2 when they are missing from preferences.
        final RequestServiceLayer serviceLayerBody = new RequestServiceLayer
                (
                        manager.frameworkData.getClientId(),
                        manager.frameworkData.getFrameworkId(),
                        DeviceStatsBuilder.getAppLabel(context),
                        DeviceStatsBuilder.getFrameworkVersion(context),
                        storage.preferences.getInt("CONFIG_VERSION", 1),
                        storage.preferences.getInt("CONFIG_REVISION", 2),
                        context.getPackageName()
                );

        final long timestampLong = System.currentTimeMillis();
        // The timestamp is the current time, formatted with the same ISO zone format that the
        // error records use.
        serviceLayerBody.setTimestamp(DateUtils2.ISO_FORMAT_ZONE.format(new Date(timestampLong)));
        final String messagingToken = storage.preferences.getString("CLOUD_MESSAGING_TOKEN", "");


        serviceLayerBody.setCloud_token(messagingToken);
        serviceLayerBody.setCvcql_version("1.8.0");
        serviceLayerBody.setChannelType("GCM");

        // post2ServiceLayer receives the authentication token, the body and the path values core
        // and cloud_token.
        final Call call =
                ApiFactory.create(storage).api.post2ServiceLayer(
                        manager.frameworkData.getAuthenticationToken(),
                        serviceLayerBody,
                        "core",
                        "cloud_token"
                );
        final Gson gson = new Gson();
        // The request URL is read from the call before it is enqueued and passed on to the
        // callback.
        final String endpointUrl = call.request().url().toString();
        gson.toJson(serviceLayerBody);
        // enqueue returns at once; the reply is handled later by CloudTokenCallback, which is
        // given this same Gson instance.
        call.enqueue(new CloudTokenCallback(
                manager,
                gson,
                endpointUrl
        ));
    }

}
