/*
 * Gathers permission states, device and locale details, a shared install hash, profile estimates,
 * stored location codes, notification settings and the SIM operator into one OperativeSystemStats.
 * buildOperativeSystemStats runs these steps one after another and passes every collected value by
 * position to the OperativeSystemStats constructor. For the hash, it finds other apps that declare
 * a receiver for a fixed broadcast action and reads a hash and epoch from each app's content
 * provider. It then adopts the first entry after sorting and writes that entry back to storage.
 * Profile values come from a MetadataHolder's collector, with stored preferences as the fallback.
 * getAppLabel and getFrameworkVersion are standalone helpers that return fixed strings when lookup
 * fails.
 */
package serendipity.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import app.vendor.ContainerVendorId;
import app.vendor.ContentProviderBinding;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.Device;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.OperativeSystemStats;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import prefs.PreferenceWrapper;
import o.MetadataHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device, permission and profile details into an {@link OperativeSystemStats}.
 */
public abstract class DeviceStatsBuilder {

    /**
     * Used as the flags argument for getPackageInfo and queryBroadcastReceivers, and as the index
     * of the winning entry in the sorted vendor hash list.
     */
    public static final int ZERO = 0;

    /**
     * Loads the host app's label through its ApplicationInfo and the PackageManager; any exception
     * during the lookup yields the fixed label below instead.
     */
    public static String getAppLabel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return applicationInfo.loadLabel(packageManager).toString();
        } catch (NullPointerException nex) {
            // fall back to the default label
        } catch (Exception ex) {
            // fall back to the default label
        }
        return "Android Framework";
    }

    /**
     * Joins the host app's versionName and the framework version with a colon, e.g. versionName
     * "2.1" gives "2.1:5.5.6"; a null versionName gives "null:5.5.6" through string concatenation.
     */
    public static String getFrameworkVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), ZERO);
            return packageInfo.versionName + ":5.5.6";
        } catch (PackageManager.NameNotFoundException pe) {
            // fall back to the framework version alone
        } catch (Exception ex) {
            // fall back to the framework version alone
        }
        // Reached when the package lookup throws, so callers still get the framework version on
        // its own.
        return "5.5.6";
    }

    /**
     * Builds and returns an OperativeSystemStats object
     *
     * @param context to build against
     * @param storage the framework storage to read from
     * @return a {@link OperativeSystemStats} with the given context
     */
    public static OperativeSystemStats buildOperativeSystemStats(Context context, SerendipityStorage storage) {
        // Holds three single-key maps in a fixed order: activity, location, then
        // pushNotifications.
        List<Map<String, String>> permissions = new ArrayList<>();

        Map<String, String> actPerm = new HashMap<>();
        // Activity is reported as "never" without any permission check.
        actPerm.put("activity", "never");
        permissions.add(actPerm);

        Map<String, String> locPerm = new HashMap<>();
        String locationPermission = "never";
        // From API 29, background location means "always", fine location "foreground" and coarse
        // location "coarse", checked in that order; no grant leaves "never".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int alwaysLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (alwaysLocPerm == PackageManager.PERMISSION_GRANTED) {
                locationPermission = "always";
            } else {
                int fgLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (fgLocPerm == PackageManager.PERMISSION_GRANTED) {
                    locationPermission = "foreground";
                } else {
                    int coarseLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (coarseLocPerm == PackageManager.PERMISSION_GRANTED) {
                        locationPermission = "coarse";
                    }
                }
            }
        } else {
            // Before API 29 there is no separate background permission, so a fine-location grant
            // is reported as "always".
            int locPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locPermission == PackageManager.PERMISSION_GRANTED) {
                locationPermission = "always";
            } else {
                int locPermCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (locPermCoarse == PackageManager.PERMISSION_GRANTED) {
                    locationPermission = "coarse";
                }
            }
        }
        locPerm.put("location", locationPermission);
        permissions.add(locPerm);

        Map<String, String> pushPerm = new HashMap<>();
        // Below API 33 notifications need no runtime permission, so "always" stays; from API 33 a
        // missing POST_NOTIFICATIONS grant gives "never".
        String pushEnabledPerm = "always";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int pushEnabled = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            if (pushEnabled != PackageManager.PERMISSION_GRANTED) {
                pushEnabledPerm = "never";
            }
        }
        pushPerm.put("pushNotifications", pushEnabledPerm);
        permissions.add(pushPerm);

        // Starts from the JVM default locale and is replaced by the first locale of the resources
        // configuration when that list is not empty.
        String localeString = Locale.getDefault().toString();
        LocaleListCompat localeList = ConfigurationCompat.getLocales(context.getResources().getConfiguration());
        if (!localeList.isEmpty()) {
            Locale appLocale = localeList.get(0);
            localeString = appLocale.toString();
        }

        Map<String, String> device = new HashMap<>();
        // device_name holds the package name. device_locale uses the default locale while
        // display_language_locale uses the configuration locale chosen above, so the two can
        // differ.
        device.put("device_name", context.getPackageName());
        device.put("framework_version", "5.5.6");
        device.put("os", "Android");
        device.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        device.put("make", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("device_locale", Locale.getDefault().toString());
        device.put("display_language_locale", localeString);

        // Device details are sent with an empty list.
        Device deviceDetails = new Device(Collections.emptyList());

        // The holder's collector supplies age, gender and acorn values, and the holder itself
        // supplies the fallback district.
        MetadataHolder holder = new MetadataHolder(context, storage);

        List<String> clientApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        // Any installed app with a receiver for this action counts as a client app, and its
        // package name is kept if it is not empty.
        Intent intent = new Intent("com.norrilor.action.process.location");
        List<ResolveInfo> resolveInfoList = packageManager.queryBroadcastReceivers(intent, ZERO);
        for (ResolveInfo info : resolveInfoList) {
            String packageName = info.activityInfo.packageName;
            if (StringUtils.isNotEmpty(packageName)) {
                clientApps.add(packageName);
            }
        }
        // Removes the host package so that only other apps' providers are queried; List.remove
        // drops just the first match.
        clientApps.remove(context.getPackageName());

        ContentResolver contentResolver = context.getContentResolver();
        String clientId = storage.getFrameworkData().getClientId();
        // The binding's vendorId is later passed as the selection string of each provider query.
        ContentProviderBinding contentProviderBinding = new ContentProviderBinding(storage, contentResolver, clientId);

        // An empty or missing stored hash is replaced by a random UUID and saved; this is the hash
        // reported unless a client app supplies one below.
        String hash = storage.preferences.getString("NORRILOR_HASH", "");
        if (!StringUtils.isNotEmpty(hash)) {
            hash = UUID.randomUUID().toString();
            storage.setNorrilorHash(hash);
        }

        if (CollectionUtils.isNotEmpty(clientApps)) {
            List<ContainerVendorId> vendorHashes = new ArrayList<>();
            for (String provider : clientApps) {
                StringBuilder uriString = new StringBuilder();
                uriString.append("content://").append(provider).append(".provider.NorrilorProvider/hash");

                // Read the hash and its epoch published by the other client app
                ContainerVendorId vendorId = null;
                Cursor cursor = contentProviderBinding.resolver.query(Uri.parse(uriString.toString()), null,
                        contentProviderBinding.vendorId, null, null);
                // A null cursor skips the app. Otherwise only the first row is read, and it is
                // accepted only when the hash column exists with a non-empty value and the
                // hash_epoch column exists with a value other than -1.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int hashIndex = cursor.getColumnIndex("hash");
                        if (hashIndex != -1) {
                            String vendorHash = cursor.getString(hashIndex);
                            if (StringUtils.isNotEmpty(vendorHash)) {
                                int epochIndex = cursor.getColumnIndex("hash_epoch");
                                if (epochIndex != -1) {
                                    long epoch = cursor.getLong(epochIndex);
                                    if (epoch != -1L) {
                                        vendorId = new ContainerVendorId(vendorHash, epoch);
                                    }
                                }
                            }
                        }
                    }
                    // Closed whether or not a usable row was found.
                    cursor.close();
                }
                if (vendorId != null) {
                    vendorHashes.add(vendorId);
                }
            }

            if (CollectionUtils.isNotEmpty(vendorHashes)) {
                // Uses ContainerVendorId's natural ordering; the entry at index 0 after sorting
                // replaces the local hash, including one just generated above.
                Collections.sort(vendorHashes);

                ContainerVendorId containerVendorId = vendorHashes.get(ZERO);
                hash = containerVendorId.vendorId;
                long vendorEpoch = containerVendorId.vendorEpoch;

                contentProviderBinding.storage.setNorrilorHash(hash);
                PreferenceWrapper bindingPreferences = contentProviderBinding.storage.preferences;
                // The vendor epoch is written straight into the norrilor_shared_preferences file
                // under the encoded HASH_TIMESTAMP key, with the value encoded by the binding's
                // PreferenceWrapper.
                SharedPreferences.Editor editor = bindingPreferences.context
                        .getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
                editor.putString(PreferenceWrapper.encodeKey("HASH_TIMESTAMP"),
                        PreferenceWrapper.encodeValue(bindingPreferences, Long.toString(vendorEpoch)));
                // apply() commits in memory at once and writes to disk asynchronously.
                editor.apply();
            }

        }

        // The integer in each pair marks the source: 1 when the collector returned a value other
        // than "-1", and 2 when the stored AGE_LGBM preference is used, which itself defaults to
        // "-1".
        Pair<String, Integer> ageLgbm;
        String lgbm_age = holder.collector.getAgeLgbm();
        if (!"-1".equals(lgbm_age)) {
            ageLgbm = new Pair<>(lgbm_age, 1);
        } else {
            ageLgbm = new Pair<>(holder.collector.storage.preferences.getString("AGE_LGBM", "-1"), 2);
        }

        Pair<String, Integer> genderLgbm;
        // Same rule as for age, using GENDER_LGBM as the stored fallback.
        String gender_lgbm = holder.collector.getGenderLgbm();
        if (!"-1".equals(gender_lgbm)) {
            genderLgbm = new Pair<>(gender_lgbm, 1);
        } else {
            genderLgbm = new Pair<>(holder.collector.storage.preferences.getString("GENDER_LGBM", "-1"), 2);
        }

        // The gender taken from user metadata gets flag 1. If the key is missing or getString
        // throws, the GENDER_LGBM preference is used with flag 2, and here its default is
        // "unknown" rather than "-1".
        Pair<String, Integer> metaGender;
        JSONObject metadata = holder.collector.storage.getUserMetadata();
        if (metadata.has("gender")) {
            try {
                String metaGenderString = metadata.getString("gender");
                metaGender = new Pair<>(metaGenderString, 1);
            } catch (JSONException jex) {
                metaGender = new Pair<>(holder.collector.storage.preferences.getString("GENDER_LGBM", "unknown"), 2);
            }
        } else {
            metaGender = new Pair<>(holder.collector.storage.preferences.getString("GENDER_LGBM", "unknown"), 2);
        }

        // Stays "undefined" unless the metadata holds a readable subscription value.
        String subscriptionPlan = "undefined";
        JSONObject modelObject = holder.collector.storage.getUserMetadata();
        if (modelObject.has("subscription")) {
            try {
                subscriptionPlan = modelObject.getString("subscription");
            } catch (JSONException jex) {
                subscriptionPlan = "undefined";
            }
        }

        int acorn = holder.collector.getAcorn();
        String postcodeFallbackDistrict = holder.getDistrict();
        // HOME_FALLBACK is -1 and USER_ID is "" when they have never been stored.
        int homeFallback = storage.preferences.getInt("HOME_FALLBACK", -1);
        String userId = storage.preferences.getString("USER_ID", "");
        boolean active = storage.isActive(context);

        int mostFrequentAcorn = storage.getMostFrequentAcornCode();

        String ipDistrict = storage.preferences.getString("IP_USER_DISTRICT", "unknown");

        String ipType = "unknown";
        // Maps the stored network type to a label: 2 gives "wifi", 10 gives "mobile", and any
        // other value, including the unset default 0, leaves "unknown".
        int network_type = storage.preferences.getInt("IP_NETWORK_TYPE", 0);
        switch (network_type) {
            case 2:
                ipType = "wifi";
                break;
            case 10:
                ipType = "mobile";
                break;
            default:
                break;
        }

        // Each stored acorn code defaults to -1 and each district defaults to "unknown" when
        // absent.
        int metaAcorn = storage.preferences.getInt("USER_META_ACORN_CODE", -1);
        String metaDistrict = storage.preferences.getString("USER_META_DISTRICT", "unknown");
        int metaHauntAcorn = storage.preferences.getInt("HOME_HAUNT_USER_ACORN_CODE", -1);
        String metaHauntDistrict = storage.preferences.getString("HOME_HAUNT_USER_DISTRICT", "unknown");
        int metaLocationAcorn = storage.preferences.getInt("CLUSTER_USER_ACORN_CODE", -1);
        String metaLocationDistrict = storage.preferences.getString("CLUSTER_USER_DISTRICT", "unknown");
        int locationAcorn = storage.preferences.getInt("LOCATION_USER_ACORN_CODE", -1);
        String locationDistrict = storage.preferences.getString("LOCATION_USER_DISTRICT", "unknown");

        // Removes the age, gender, subscription, birth date and postal code keys, then re-parses
        // the remaining metadata through its JSON text into a Gson tree.
        JSONObject metaData = storage.getUserMetadata();
        metaData.remove("age");
        metaData.remove("gender");
        metaData.remove("subscription");
        metaData.remove("dob");
        metaData.remove("dob_8601");
        metaData.remove("postcode");
        metaData.remove("zipcode");
        JsonObject simpleMetaData = new JsonParser().parse(metaData.toString()).getAsJsonObject();

        // The overall notification flag is stored under "notifications_enabled" in the same map as
        // the per-channel entries, so a channel with that exact name would overwrite it.
        Map<String, Boolean> pushDisabledChannels = new HashMap<>();
        boolean systemNotificationEnabled = false;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            systemNotificationEnabled = notificationManager.areNotificationsEnabled();
        }
        pushDisabledChannels.put("notifications_enabled", systemNotificationEnabled);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            List<NotificationChannel> channels = manager.getNotificationChannels();
            if (CollectionUtils.isNotEmpty(channels)) {
                for (NotificationChannel channel : channels) {
                    if (null == channel) {
                        continue;
                    }
                    CharSequence channelName = channel.getName();
                    if (null == channelName) {
                        continue;
                    }
                    if (channelName.toString().startsWith("System")) {
                        continue;
                    }
                    // A channel maps to true unless its importance is IMPORTANCE_NONE; null
                    // channels, unnamed channels and names starting with "System" are skipped.
                    pushDisabledChannels.put(channelName.toString(), channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                }
            }
        }

        // The name starts as "unknown". It is replaced by the network operator name, or by the SIM
        // operator name when the network name is empty.
        Map<String, String> simOp = new HashMap<>();
        simOp.put("name", "unknown");
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String networkOperator = tm.getNetworkOperatorName();
                if (StringUtils.isNotEmpty(networkOperator)) {
                    simOp.put("name", networkOperator);
                } else {
                    networkOperator = tm.getSimOperatorName();
                    if (StringUtils.isNotEmpty(networkOperator)) {
                        simOp.put("name", networkOperator);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is only printed, and the name keeps whatever value it had when the
            // exception was thrown.
            ex.printStackTrace();
        }

        // The literal 1 fills the slot after acorn. The arguments are positional, so their order
        // must match the OperativeSystemStats constructor exactly.
        return new OperativeSystemStats(permissions, device, deviceDetails, subscriptionPlan, acorn, 1, postcodeFallbackDistrict,
                homeFallback, userId, active, clientApps, hash, ageLgbm.first, ageLgbm.second, genderLgbm.first,
                genderLgbm.second, metaGender.first, metaGender.second, mostFrequentAcorn, ipDistrict, ipType,
                metaAcorn, metaDistrict, metaHauntAcorn, metaHauntDistrict, metaLocationAcorn, metaLocationDistrict,
                locationAcorn, locationDistrict, simpleMetaData, pushDisabledChannels, simOp);
    }

}
