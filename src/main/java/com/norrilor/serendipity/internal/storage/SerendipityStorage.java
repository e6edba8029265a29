/*
 * Keeps client state in two stores. Instance methods read and write key-value entries through a
 * PreferenceWrapper over private SharedPreferences files; most setters encode the key and value
 * and store numbers, booleans and Gson or JSONObject text as strings. Static methods build a table
 * or store class from the database package inside a synchronized block on a lock from StorageLocks
 * or StoreLocks. Several getters combine stored entries into one answer: consent checks, the
 * lockdown and token expiry tests, the most frequent code in a list, and a repaired API URL.
 * Values written by these setters must be read back through the wrapper's typed getters so the
 * encoding is undone.
 */
package com.norrilor.serendipity.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.modules.connectivity.model.ContainerConnection;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseTcf;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.database.ActionDatabase;
import com.norrilor.serendipity.internal.storage.database.AlertTable;
import com.norrilor.serendipity.internal.storage.database.ClusterTable;
import com.norrilor.serendipity.internal.storage.database.ContainerActionTable;
import com.norrilor.serendipity.internal.storage.database.ContainerItemTable;
import com.norrilor.serendipity.internal.storage.database.DayItemTable;
import com.norrilor.serendipity.internal.storage.database.DistrictTable;
import com.norrilor.serendipity.internal.storage.database.EventRangeTable;
import com.norrilor.serendipity.internal.storage.database.EventTable;
import com.norrilor.serendipity.internal.storage.database.FlaggedItemTable;
import com.norrilor.serendipity.internal.storage.database.FrequencyTable;
import com.norrilor.serendipity.internal.storage.database.GeoItemTable;
import com.norrilor.serendipity.internal.storage.database.IpItemTable;
import com.norrilor.serendipity.internal.storage.database.ItemStore;
import com.norrilor.serendipity.internal.storage.database.LimitedItemTable;
import com.norrilor.serendipity.internal.storage.database.NotificationTable;
import com.norrilor.serendipity.internal.storage.database.PeriodItemTable;
import com.norrilor.serendipity.internal.storage.database.PeripheralTable;
import com.norrilor.serendipity.internal.storage.database.QueueTable;
import com.norrilor.serendipity.internal.storage.database.StorageLocks;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;
import com.norrilor.serendipity.internal.storage.database.StringTable;
import com.norrilor.serendipity.internal.storage.database.UserItemTable;
import com.norrilor.serendipity.internal.storage.model.ContainerPeripheral;
import com.google.gson.Gson;

import consent.TcfConsent;
import notification.NotificationConfig;
import prefs.PreferenceEditor;
import prefs.PreferenceWrapper;
import serendipity.util.FrequencyComparator;
import serendipity.util.ListUtils;
import serendipity.util.MapUtils;
import serendipity.util.StringUtils;
import serendipity.util.UrlPatterns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods need the PreferenceWrapper built in the constructor. The static methods take a
 * Context on each call and build a fresh table object inside the lock every time, so they work
 * without an instance.
 */
public final class SerendipityStorage
{
    /**
     * Most getters below read through this wrapper, and most setters use its context to open the
     * same preference file.
     */
    public final PreferenceWrapper preferences;

    public SerendipityStorage(final Context context)
    {
        // The wrapper gets the application context rather than the one passed in, so this
        // long-lived object does not keep an Activity or other short-lived context alive.
        preferences = new PreferenceWrapper(context.getApplicationContext());
    }

    // ------- lifecycle storage --------

    /**
     * Stores the current timestamp as the app's install time.
     */
    public final void setInstallTimestamp()
    {
        // Every write here goes through encodeKey/encodeValue into "norrilor_shared_preferences",
        // and longs and booleans are stored as strings. Read them back only through
        // PreferenceWrapper's typed getters. A raw putLong or putBoolean on this editor would skip
        // the encoding. Calling this again overwrites the install time.
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        final long millis = System.currentTimeMillis();
        editor.putString(PreferenceWrapper.encodeKey("INSTALL_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    /**
     * With neither key stored, both lookups fall through to 0, so a fresh install with no recorded
     * install time reads as the epoch.
     */
    public final long getLifeCycleTimestamp()
    {
        // default to install timestamp
        return preferences.getLong("LIFE_CYCLE_TIMESTAMP",
                preferences.getLong("INSTALL_TIMESTAMP", 0L));
    }

    public final void setLifeCycleTimestamp(long timestamp)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Overwrites the lifecycle time. Once this key exists, getLifeCycleTimestamp stops falling
        // back to the install time.
        editor.putString(PreferenceWrapper.encodeKey("LIFE_CYCLE_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(timestamp)));
        editor.apply();
    }

    /**
     * Counts event rows between the last millisecond of the install day and the given timestamp;
     * how the bounds are applied is left to EventTable.count. The day is taken in the device's
     * default time zone, because Calendar.getInstance uses it. Example: an install at 10:30 local
     * time gives endOfInstallDay at 23:59:59.999 of that same day. With no install time stored,
     * the local day containing the epoch is used instead.
     */
    public final long countRecordsSinceInstallDay(final Context context, final long timestamp)
    {
        final long installTimeMillis = preferences.getLong("INSTALL_TIMESTAMP", 0L);

        // last millisecond of the install day
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(installTimeMillis);
        // Truncating to local midnight and then adding one calendar day also handles days of 23 or
        // 25 hours across a daylight-saving change, which adding a fixed 24 hours would not.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        final long endOfInstallDay = calendar.getTimeInMillis() - 1L;

        // Holding EVENTS while the table is built and queried keeps this count from interleaving
        // with storeAdFrames or purgeExpired, which take the same lock.
        synchronized (StorageLocks.EVENTS)
        {
            return new EventTable(context).count(endOfInstallDay, timestamp);
        }
    }

    // ---- lifecycle storage ends ---------

    // ----- client state -----------

    public final void setLatestLocation(final LatLng latLng)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Gson turns the location into JSON text, which is then encoded like any other string
        // value before it is stored under LATEST_LOCATION.
        final String json = new Gson().toJson(latLng, LatLng.class);
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("LATEST_LOCATION"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("LATEST_LOCATION"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final void clearClientStateDrivingFirst()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Clears the flag by writing the text false rather than removing the key, so a later read
        // finds an explicit false.
        editor.putString(PreferenceWrapper.encodeKey("STATE_DRIVING_FIRST"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(false)));
        editor.apply();
    }

    public final void setPreviousLocation(final LatLng latLng, final long timestamp)
    {
        // Writes latitude, longitude and timestamp as one PreferenceEditor chain that is applied
        // once. latLng must not be null, because its fields are read directly before anything is
        // written.
        new PreferenceEditor(preferences)
                .putString("LOCATION_PREVIOUS_LAT", String.valueOf(latLng.latitude))
                .putString("LOCATION_PREVIOUS_LNG", String.valueOf(latLng.longitude))
                .putLong("LOCATION_PREVIOUS_TIMESTAMP", timestamp)
                .apply();
    }

    public final void setPoiLastUpdate(final LatLng latLng)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Latitude and longitude go under separate keys as the decimal text produced by
        // String.valueOf; for example, 51.5 is stored as "51.5".
        final String lat = String.valueOf(latLng.latitude);
        if (lat == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("POI_LAST_UPDATE_LAT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("POI_LAST_UPDATE_LAT"), PreferenceWrapper.encodeValue(preferences, lat));
        }
        final String lng = String.valueOf(latLng.longitude);
        if (lng == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("POI_LAST_UPDATE_LNG"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("POI_LAST_UPDATE_LNG"), PreferenceWrapper.encodeValue(preferences, lng));
        }
        editor.apply();
    }

    public final void setGeofenceLastUpdate(final LatLng latLng)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Same two-key layout as setPoiLastUpdate, under the GEOFENCE_LAST_UPDATE keys, so the
        // geofence and point-of-interest anchors are tracked independently.
        final String lat = String.valueOf(latLng.latitude);
        if (lat == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("GEOFENCE_LAST_UPDATE_LAT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("GEOFENCE_LAST_UPDATE_LAT"), PreferenceWrapper.encodeValue(preferences, lat));
        }
        final String lng = String.valueOf(latLng.longitude);
        if (lng == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("GEOFENCE_LAST_UPDATE_LNG"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("GEOFENCE_LAST_UPDATE_LNG"), PreferenceWrapper.encodeValue(preferences, lng));
        }
        editor.apply();
    }

    public final void setEnterLocation(final LatLng latLng, final long timestamp)
    {
        // Same chained write as setPreviousLocation. getLocationEnter reads these two coordinate
        // keys back.
        new PreferenceEditor(preferences)
                .putString("LOCATION_ENTER_LAT", String.valueOf(latLng.latitude))
                .putString("LOCATION_ENTER_LNG", String.valueOf(latLng.longitude))
                .putLong("LOCATION_ENTER_TIMESTAMP", timestamp)
                .apply();
    }

    public final LatLng getLocationEnter()
    {
        // default value null because the lat lng can be zero at some place on the planet
        final String lat = preferences.getString("LOCATION_ENTER_LAT", null);
        final String lng = preferences.getString("LOCATION_ENTER_LNG", null);

        // Both strings must be present and non-blank, so a half-written pair never yields a point.
        // A stored value that is not a number makes parseDouble throw NumberFormatException.
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lng))
        {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        else
        {
            return null;
        }
    }

    public final boolean isUserConsentGranted()
    {
        // Consent counts as granted if either store says so: the plain boolean in the quick
        // preferences file, or the encoded entry read through the wrapper. The quick file is
        // checked first, and a true there skips the second read. Example: quick file false and
        // wrapper true still gives true.
        return preferences.context
                .getSharedPreferences("norrilor_quick_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("IS_USER_CONSENT_GRANTED", false)
                || preferences.getBoolean("IS_USER_CONSENT_GRANTED", false);
    }

    public final void setUserConsentGranted(boolean granted)
    {
        // Writes the same flag to both stores, as an encoded string in the main file and as a raw
        // boolean in the quick file, so isUserConsentGranted can find it in either. The two files
        // are applied separately, one after the other.
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("IS_USER_CONSENT_GRANTED"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(granted)));
        editor.apply();
        preferences.context
                .getSharedPreferences("norrilor_quick_shared_preferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("IS_USER_CONSENT_GRANTED", granted)
                .apply();
    }

    /**
     * Active once registered, except during a lockdown.
     */
    public final boolean isActive(final Context context)
    {
        // With no expiry stored, the expiry reads as 0 and any current time passes. After
        // setLockDownExpiry(3600), this returns false for the next hour even when the registered
        // flag is true.
        return preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)
                && System.currentTimeMillis() >= preferences.getLong("LOCK_DOWN_EXPIRY", 0L);
    }

    /**
     * Decides ad personalisation from the stored TCF defaults and the IABTCF_ entries held by
     * TcfConsent. Missing defaults give false. A requiresTcf of 1 returns the stored flag, and any
     * value other than 1 or 3 gives false. For 3, the stored flag is used unless gdprApplies is 1.
     * Otherwise a policy version must be present, and every entry in the defaults' restriction map
     * must pass the checks below; the first failure returns false.
     */
    public final boolean isAdPersonalisationGranted(final Context context)
    {
        // TcfConsent supplies the sharedPreferences that every IABTCF_ lookup below reads from.
        final TcfConsent tcfConsent = new TcfConsent(context, this);
        // The defaults are the Gson JSON written by setTcfDefaults. When no string is stored, Gson
        // returns null for the null input and the method answers false.
        final ResponseTcf responseTcf = new Gson().fromJson(preferences.getString("TCF_DEFAULTS", null), ResponseTcf.class);

        if (responseTcf == null)
        {
            return false;
        }

        final int requiresTcf = responseTcf.requiresTcf();

        if (requiresTcf == 1)
        {
            return preferences.getBoolean("IS_AD_PERSONALISATION_GRANTED", true);
        }

        if (requiresTcf != 3)
        {
            return false;
        }

        // A missing gdprApplies reads as -1 and takes the same path. The stored flag then defaults
        // to true when it has never been set.
        if (tcfConsent.sharedPreferences.getInt("IABTCF_gdprApplies", -1) != 1)
        {
            // GDPR does not apply, use the stored flag
            return preferences.getBoolean("IS_AD_PERSONALISATION_GRANTED", true);
        }

        // A policy version of -1 means the key is absent; the consent strings are then not
        // consulted and the answer is false.
        if (tcfConsent.sharedPreferences.getInt("IABTCF_PolicyVersion", -1) == -1)
        {
            return false;
        }

        // vendor bits are read at zero-based index 1103
        final String vendorLegitimateInterests = tcfConsent.sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");
        // Each string is read as one digit per position. A string of 1103 characters or fewer,
        // including the empty default, counts as no signal. getNumericValue turns the character
        // '1' into 1, so every other digit or letter fails the test.
        final boolean hasVendorLegitimateInterest = vendorLegitimateInterests.length() > 1103
                && Character.getNumericValue(vendorLegitimateInterests.charAt(1103)) == 1;

        final String vendorConsents = tcfConsent.sharedPreferences.getString("IABTCF_VendorConsents", "");
        final boolean hasVendorConsent = vendorConsents.length() > 1103
                && Character.getNumericValue(vendorConsents.charAt(1103)) == 1;

        // entry.setValue below writes into the map this getter returns. responseTcf is parsed anew
        // from storage on each call, so those changes are never saved.
        final Map<String, Integer> vendorRestrictions = responseTcf.getVendorRestrictions();
        final Map<String, Integer> publisherRestrictions = new HashMap<String, Integer>();

        // Reads IABTCF_PublisherRestrictions1 to IABTCF_PublisherRestrictions10, keyed by the
        // purpose number as text so the keys line up with the restriction map. A string too short
        // to reach index 1103 records -1 for that purpose. Example: a string whose character at
        // 1103 is '2' records 2 for that purpose.
        for (int purpose = 1; purpose < 11; purpose++)
        {
            final String restrictions = tcfConsent.sharedPreferences.getString("IABTCF_PublisherRestrictions" + purpose, "");
            if (restrictions.length() > 1103)
            {
                publisherRestrictions.put(String.valueOf(purpose), Character.getNumericValue(restrictions.charAt(1103)));
            }
            else
            {
                publisherRestrictions.put(String.valueOf(purpose), -1);
            }
        }

        // publisher restrictions replace the default restriction where present
        for (final Map.Entry<String, Integer> entry : vendorRestrictions.entrySet())
        {
            // Only restrictions of 1 or 2 are replaced, and only when the publisher value for the
            // same key is not -1. Example: a default of 1 for purpose "3" with a publisher value
            // of 2 becomes 2 and is then checked as a value-2 entry. Keys of entries holding 1 or
            // 2 must lie between "1" and "10": for any other key, get returns null, and comparing
            // that null to -1 unboxes it and throws.
            final int restriction = entry.getValue();
            if (restriction == 1)
            {
                if (publisherRestrictions.get(entry.getKey()) != -1)
                {
                    entry.setValue(publisherRestrictions.get(entry.getKey()));
                }
            }
            else if (restriction == 2 && publisherRestrictions.get(entry.getKey()) != -1)
            {
                entry.setValue(publisherRestrictions.get(entry.getKey()));
            }
        }

        // A value of 0 fails at once. A value of 1 needs vendor consent plus the purpose's consent
        // bit. A value of 2 needs vendor interest or consent, then either the purpose's interest
        // bit or its consent bit. Any other value is passed over, so an empty map ends in true.
        for (final Map.Entry<String, Integer> entry : vendorRestrictions.entrySet())
        {
            final int restriction = entry.getValue();
            if (restriction == 0)
            {
                return false;
            }
            else if (restriction == 1)
            {
                // purpose needs consent
                if (hasVendorConsent)
                {
                    // Purpose numbers are one-based and string indexes are zero-based, so purpose
                    // 3 is read at charAt(2). The length check keeps that read in range. The key
                    // must parse as an integer, or parseInt throws NumberFormatException.
                    final int purpose = Integer.parseInt(entry.getKey());
                    final String purposeConsents = tcfConsent.sharedPreferences.getString("IABTCF_PurposeConsents", "");
                    if (purposeConsents.length() >= purpose
                            && Character.getNumericValue(purposeConsents.charAt(purpose - 1)) == 1)
                    {
                        continue;
                    }
                }
                return false;
            }
            else if (restriction == 2)
            {
                // purpose needs legitimate interest or consent
                if (hasVendorLegitimateInterest || hasVendorConsent)
                {
                    // Either vendor signal opens the purpose checks. The interest bit is tried
                    // first and the consent bit second. Example: vendor consent only, purpose
                    // interest bit 0 and consent bit 1 passes at the second check.
                    final int purpose = Integer.parseInt(entry.getKey());
                    final String purposeLegitimateInterests = tcfConsent.sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");
                    if (purposeLegitimateInterests.length() >= purpose
                            && Character.getNumericValue(purposeLegitimateInterests.charAt(purpose - 1)) == 1)
                    {
                        continue;
                    }
                    final int consentPurpose = Integer.parseInt(entry.getKey());
                    final String purposeConsents = tcfConsent.sharedPreferences.getString("IABTCF_PurposeConsents", "");
                    if (purposeConsents.length() >= consentPurpose
                            && Character.getNumericValue(purposeConsents.charAt(consentPurpose - 1)) == 1)
                    {
                        continue;
                    }
                }
                return false;
            }
        }
        // Reached only when every restriction entry was either skipped or passed its checks.
        return true;
    }

    public final void setAdPersonalisationGranted(boolean granted)
    {
        // This value matters only where isAdPersonalisationGranted falls back to the stored flag:
        // when requiresTcf is 1, or when requiresTcf is 3 and gdprApplies is not 1.
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("IS_AD_PERSONALISATION_GRANTED"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(granted)));
        editor.apply();
    }

    public final void setCloudTokenSent()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Always writes true; this class has no method that sets the flag back to false.
        editor.putString(PreferenceWrapper.encodeKey("CLOUD_TOKEN_SENT"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(true)));
        editor.apply();
    }

    public final void setLastContainerConnection(final ContainerConnection containerConnection)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // The connection is stored as Gson JSON, replacing whatever earlier connection was under
        // LAST_CONTAINER_CONNECTION.
        final String json = new Gson().toJson(containerConnection, ContainerConnection.class);
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("LAST_CONTAINER_CONNECTION"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("LAST_CONTAINER_CONNECTION"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final void setTcfDefaults(final ResponseTcf responseTcf)
    {
        // A null response stores an encoded empty string rather than removing the key. Any other
        // response is stored as Gson JSON, which isAdPersonalisationGranted parses back into a
        // ResponseTcf.
        if (responseTcf == null)
        {
            final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
            editor.putString(PreferenceWrapper.encodeKey("TCF_DEFAULTS"), PreferenceWrapper.encodeValue(preferences, ""));
            editor.apply();
            return;
        }

        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        final String json = new Gson().toJson(responseTcf);
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("TCF_DEFAULTS"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("TCF_DEFAULTS"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final void setGeofenceUpdateDistance(final long millis)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Stores the given long as decimal text, with no conversion or range check.
        editor.putString(PreferenceWrapper.encodeKey("GEOFENCE_UPDATE_DISTANCE"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    public final void setWooProcessingTimestamp(final long millis)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Like the other timestamp setters below, stores the value exactly as passed, as decimal
        // text, replacing the previous value.
        editor.putString(PreferenceWrapper.encodeKey("WOO_PROCESSING_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    public final void setProcessingTimestamp(final long millis)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("PROCESSING_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    public final void setTcfProcessingTimestamp(final long millis)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Kept under its own key, separate from PROCESSING_TIMESTAMP and WOO_PROCESSING_TIMESTAMP,
        // so each processing time moves independently.
        editor.putString(PreferenceWrapper.encodeKey("TCF_PROCESSING_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    public final void setDefaultAcornTimestamp(final long millis)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("DEFAULT_ACORN_TIMESTAMP"), PreferenceWrapper.encodeValue(preferences, Long.toString(millis)));
        editor.apply();
    }

    public final void setDrivingAlgo(final boolean initialDriving)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Stored under a lower-case key, unlike most keys here. Any reader must use exactly the
        // same spelling.
        editor.putString(PreferenceWrapper.encodeKey("driving_algo"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(initialDriving)));
        editor.apply();
    }

    public final void setDrivingConnection(final boolean driving)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Overwrites the flag on every call. Both true and false are stored as their text form.
        editor.putString(PreferenceWrapper.encodeKey("driving_connection"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(driving)));
        editor.apply();
    }

    public final void setIpNetworkType(final int networkType)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Stores the network type as decimal text; the value is not range-checked.
        editor.putString(PreferenceWrapper.encodeKey("IP_NETWORK_TYPE"), PreferenceWrapper.encodeValue(preferences, Integer.toString(networkType)));
        editor.apply();
    }

    public final void setIpUserDistrict(final String ipUserDistrict)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // A null district writes a null value under the encoded key, which SharedPreferences
        // treats as removing the entry. Any other string is encoded before it is stored. The
        // string setters that follow handle null the same way.
        if (ipUserDistrict == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("IP_USER_DISTRICT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("IP_USER_DISTRICT"), PreferenceWrapper.encodeValue(preferences, ipUserDistrict));
        }
        editor.apply();
    }

    public final void setLocationUserDistrict(final String locationUserDistrict)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (locationUserDistrict == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("LOCATION_USER_DISTRICT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("LOCATION_USER_DISTRICT"), PreferenceWrapper.encodeValue(preferences, locationUserDistrict));
        }
        editor.apply();
    }

    public final void setUserMetaDistrict(final String userMetaDistrict)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (userMetaDistrict == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_META_DISTRICT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_META_DISTRICT"), PreferenceWrapper.encodeValue(preferences, userMetaDistrict));
        }
        editor.apply();
    }

    public final void setClusterUserDistrict(final String clusterUserDistrict)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (clusterUserDistrict == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLUSTER_USER_DISTRICT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLUSTER_USER_DISTRICT"), PreferenceWrapper.encodeValue(preferences, clusterUserDistrict));
        }
        editor.apply();
    }

    public final void setUserPostcode(final String userPostcode)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (userPostcode == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_POSTCODE"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_POSTCODE"), PreferenceWrapper.encodeValue(preferences, userPostcode));
        }
        editor.apply();
    }

    public final void setLocationUserAcornCode(final int locationUserAcornCode)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Codes are stored as decimal text with no range check, so -1 or any other sentinel is
        // kept exactly as given.
        editor.putString(PreferenceWrapper.encodeKey("LOCATION_USER_ACORN_CODE"), PreferenceWrapper.encodeValue(preferences, Integer.toString(locationUserAcornCode)));
        editor.apply();
    }

    public final void setClusterUserAcornCode(final int clusterUserAcornCode)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("CLUSTER_USER_ACORN_CODE"), PreferenceWrapper.encodeValue(preferences, Integer.toString(clusterUserAcornCode)));
        editor.apply();
    }

    public final void setHomeFallback(final int code)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Stored the same way as the acorn code setters, under HOME_FALLBACK.
        editor.putString(PreferenceWrapper.encodeKey("HOME_FALLBACK"), PreferenceWrapper.encodeValue(preferences, Integer.toString(code)));
        editor.apply();
    }

    public final void setUserMetaAcornCode(final int userMetaAcornCode)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("USER_META_ACORN_CODE"), PreferenceWrapper.encodeValue(preferences, Integer.toString(userMetaAcornCode)));
        editor.apply();
    }

    public final void addIpAcornCode(final int acornCode)
    {
        // Appends the code to the stored list while capping the list at 100 entries. Up to 99
        // existing entries are copied in order, and the new code goes last. Example: with 100
        // entries stored, indexes 0 to 98 are kept, the entry at index 99 is dropped, and the new
        // code takes its place, so the oldest entries stay. Duplicates are kept, and
        // getMostFrequentAcornCode counts them.
        final List codes = getIpUserAcornCodes();

        final List<Integer> trimmed = new ArrayList<Integer>();

        for (int i = 0; i < codes.size(); i++)
        {
            // keep at most 99 existing entries so the new one can still be added
            if (i == 99)
            {
                break;
            }

            // The cast assumes getIpUserAcornCodes returns Integer elements; any other element
            // type throws ClassCastException here.
            trimmed.add((Integer) codes.get(i));
        }

        trimmed.add(acornCode);

        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // The list is written with this token's type and read back with IpAcornListTypeToken, so
        // both tokens must describe the same list shape for the round trip to work.
        final String json = new Gson().toJson(trimmed, new IpAcornCodesTypeToken().getType());
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("IP_USER_ACORN_CODE_LIST"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("IP_USER_ACORN_CODE_LIST"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final List<Integer> getIpUserAcornCodes()
    {
        // Reads the JSON list if one is stored. If not, a legacy single code under
        // IP_USER_ACORN_CODE is wrapped in a one-item list; with neither, the list is empty. The
        // fallback list is not written back, so it is rebuilt on every read until addIpAcornCode
        // stores a list. Example: no list stored and a legacy code of 12 gives [12].
        final String storedList = preferences.getString("IP_USER_ACORN_CODE_LIST", null);

        if (StringUtils.isNotBlank(storedList))
        {
            return new Gson().fromJson(storedList, new IpAcornListTypeToken().getType());
        }
        else
        {
            // -1 marks a missing legacy value, so a legacy code actually stored as -1 is also
            // treated as absent.
            final int oldSingularIpUserAcornCode = preferences.getInt("IP_USER_ACORN_CODE", -1);
            if (oldSingularIpUserAcornCode != -1) // if you have old version then populate list
            {
                final List<Integer> newList = new ArrayList<Integer>(1);
                newList.add(oldSingularIpUserAcornCode);
                return newList;
            }
            else
            {
                return new ArrayList<Integer>();
            }
        }
    }

    // client specific data ---------

    public final void setClientPid(final String clientPid)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Handles null the same way as the district setters; any other value is encoded before it
        // is stored.
        if (clientPid == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_PID"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_PID"), PreferenceWrapper.encodeValue(preferences, clientPid));
        }
        editor.apply();
    }

    public final void setNorrilorHash(final String norrilorHash)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (norrilorHash == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("NORRILOR_HASH"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("NORRILOR_HASH"), PreferenceWrapper.encodeValue(preferences, norrilorHash));
        }
        editor.apply();
    }

    public final void setAgeLgbm(final String ageLgbm)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Unlike the nullable string setters above, this method does not check for null. What
        // happens with a null value depends on encodeValue.
        editor.putString(PreferenceWrapper.encodeKey("AGE_LGBM"), PreferenceWrapper.encodeValue(preferences, ageLgbm));
        editor.apply();
    }

    public final void setGenderLgbm(final String genderLgbm)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("GENDER_LGBM"), PreferenceWrapper.encodeValue(preferences, genderLgbm));
        editor.apply();
    }

    public final void setClientPs(final String clientPs)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (clientPs == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_PS"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_PS"), PreferenceWrapper.encodeValue(preferences, clientPs));
        }
        editor.apply();
    }

    public final void setClientApi(final String clientApi)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (clientApi == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_API"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_API"), PreferenceWrapper.encodeValue(preferences, clientApi));
        }
        editor.apply();
    }

    public final void setHomeHauntAcornCode(final int homeHauntAcornCode)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Stored as decimal text under HOME_HAUNT_USER_ACORN_CODE, like the other acorn code
        // setters.
        editor.putString(PreferenceWrapper.encodeKey("HOME_HAUNT_USER_ACORN_CODE"), PreferenceWrapper.encodeValue(preferences, Integer.toString(homeHauntAcornCode)));
        editor.apply();
    }

    public final void setAdMetadata(final HashMap<String, String> adMetadata)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Writes the map with AdMetadataMapTypeToken, while getAdMetadata reads it with
        // AdMetadataTypeToken, so both tokens must describe a map of strings to strings.
        final String json = new Gson().toJson(adMetadata, new AdMetadataMapTypeToken().getType());
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("AD_METADATA"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("AD_METADATA"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final Map<String, String> getAdMetadata()
    {
        final Map<String, String> map;

        // A missing or blank entry gives a new empty HashMap, so callers can iterate without
        // checking for null. Malformed JSON makes Gson throw rather than fall back to an empty
        // map.
        final String storedMap = preferences.getString("AD_METADATA", null);

        if (StringUtils.isNotBlank(storedMap))
        {
            map = new Gson().fromJson(storedMap, new AdMetadataTypeToken().getType());
        }
        else
        {
            map = new HashMap<String, String>();
        }
        return map;
    }

    public final JSONObject getUserMetadata()
    {
        // With nothing stored, the default text is {}. A blank value and unparsable JSON both end
        // in a new empty object, so the result is never null.
        final String storedMetadata = preferences.getString("USER_METADATA", "{}");

        if (StringUtils.isNotBlank(storedMetadata))
        {
            try
            {
                return new JSONObject(storedMetadata);
            }
            catch (JSONException e)
            {
                // unreadable metadata reads as an empty object
            }
        }
        return new JSONObject();
    }

    public final void setMetadata(final JSONObject userMetadata)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // userMetadata must not be null, because toString is called on it. The whole object
        // replaces the stored one; keys are not merged.
        final String json = userMetadata.toString();
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_METADATA"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("USER_METADATA"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    // client specific data ends ---------

    public static void storePeripheral(final Context context, final ContainerPeripheral peripheral)
    {
        // Holding PERIPHERALS while the table is built and written serialises this insert with any
        // other code in this class that takes the same lock.
        synchronized (StorageLocks.PERIPHERALS)
        {
            final PeripheralTable table = new PeripheralTable(context);
            table.insert(peripheral);
        }
    }

    // frequency counts storage ------

    public static void purgeFrequencies(final Context context, final long timestamp)
    {
        synchronized (StorageLocks.FREQUENCIES)
        {
            // Which rows go is decided by FrequencyTable.deleteBefore. hasStoredString takes the
            // same FREQUENCIES lock, so a lookup cannot run halfway through a purge.
            final FrequencyTable table = new FrequencyTable(context);
            table.deleteBefore(timestamp);
        }
    }

    public static boolean hasStoredString(final Context context, final String value)
    {
        synchronized (StorageLocks.FREQUENCIES)
        {
            final FrequencyTable table = new FrequencyTable(context);
            return table.contains(value);
        }
    }

    // frequency counts storage ends ------

    // alert storage ------------

    public static void storeAlerts(final Context context, final ArrayList alerts)
    {
        synchronized (StorageLocks.ALERTS)
        {
            // The raw list is passed to AlertTable.insert unchanged; the list's contents are not
            // checked here.
            final AlertTable table = new AlertTable(context);
            table.insert(alerts);
        }
    }

    public static void purgeExpired(final Context context, final long timestamp)
    {
        // Purges ten tables in turn, each under its own lock, releasing one lock before taking the
        // next; this method never holds two locks at once. Another thread can therefore see some
        // tables purged and others not yet. Alerts and districts are purged by their own rules
        // without the timestamp, seven tables drop rows before it, and the string table is cleared
        // completely.
        synchronized (StorageLocks.ALERTS)
        {
            final AlertTable table = new AlertTable(context);
            table.purge();
        }

        synchronized (StorageLocks.DISTRICTS)
        {
            final DistrictTable table = new DistrictTable(context);
            table.purge();
        }

        synchronized (StorageLocks.EVENTS)
        {
            final EventTable table = new EventTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.EVENT_RANGES)
        {
            final EventRangeTable table = new EventRangeTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.USER_ITEMS)
        {
            final UserItemTable table = new UserItemTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.NOTIFICATIONS)
        {
            final NotificationTable table = new NotificationTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.QUEUE)
        {
            final QueueTable table = new QueueTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.GEO_ITEMS)
        {
            final GeoItemTable table = new GeoItemTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.PERIOD_ITEMS)
        {
            final PeriodItemTable table = new PeriodItemTable(context);
            table.deleteBefore(timestamp);
        }

        synchronized (StorageLocks.STRINGS)
        {
            // Clears the whole string table, just as clearClusters does, so every expiry pass
            // removes all string rows whatever the timestamp.
            final StringTable table = new StringTable(context);
            table.clear();
        }
    }

    // alert storage ends ---------------

    // headers -----------
    public final Map<String, Long> getClientHashes()
    {
        // Builds the hash-to-time map from the stored JSON, or starts from an empty map, then adds
        // the legacy CLIENT_HASH if it is not blank and not already a key. The legacy entry goes
        // only into the returned map and is not saved, so it gets a fresh time on every call until
        // saveLinkingHashes writes the map back. Example: stored {} and a legacy value of " h1 "
        // gives {h1: now}.
        final Map<String, Long> clientHashesMap;

        final String storedMap = preferences.getString("CLIENT_HASHES", null);
        if (StringUtils.isNotBlank(storedMap))
        {
            clientHashesMap = new Gson().fromJson(storedMap, new ClientHashesTypeToken().getType());
        }
        else
        {
            clientHashesMap = new HashMap<String, Long>();
        }

        // there may be already a CLIENT_HASH that you need to convert to CLIENT_HASHES
        final String client_hash = preferences.getString("CLIENT_HASH", "");
        // The containment check uses the trimmed value, matching the trimmed key that is inserted,
        // so padding around the legacy hash cannot create a second entry.
        if (StringUtils.isNotBlank(client_hash) && !clientHashesMap.containsKey(client_hash.trim()))
        {
            // the legacy hash gets the current timestamp
            clientHashesMap.put(client_hash.trim(), System.currentTimeMillis());
        }
        return clientHashesMap;
    }

    public final void saveLinkingHashes(final List<String> clientHashes)
    {
        // Merges the given hashes into the stored map. The set removes exact duplicates, blank
        // hashes are skipped, and the rest are trimmed and stamped with one shared time. putAll
        // lets new hashes overwrite the time of keys already stored, while stored hashes missing
        // from the input keep theirs. Example: stored {a: 100} and input [a, b, b, " "] at time
        // 500 gives {a: 500, b: 500}.
        final List<String> clientHashesList;
        if (!ListUtils.isNotEmpty(clientHashes))
        {
            // insert placeholder list
            clientHashesList = new ArrayList<String>();
        }
        else
        {
            clientHashesList = clientHashes;
        }

        // remove duplicates
        final Set<String> newHashes = new HashSet<String>(clientHashesList);

        final Map<String, Long> freshClientHashes = new HashMap<String, Long>();
        final long millis = System.currentTimeMillis();

        for (final String newClientHash : newHashes)
        {
            if (StringUtils.isNotBlank(newClientHash))
            {
                freshClientHashes.put(newClientHash.trim(), millis);
            }
        }

        // get the old client hashes
        final Map<String, Long> oldStore = getClientHashes();
        // Saving the merged map also persists any legacy CLIENT_HASH that getClientHashes added,
        // even when the input list was null or empty.
        oldStore.putAll(freshClientHashes);

        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        final String json = new Gson().toJson(oldStore, new ClientHashesSetTypeToken().getType());
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_HASHES"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_HASHES"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final void clearClientHash()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Overwrites the legacy single hash that getClientHashes folds into the map; an encoded
        // empty string is written instead of removing the key.
        editor.putString(PreferenceWrapper.encodeKey("CLIENT_HASH"), PreferenceWrapper.encodeValue(preferences, ""));
        editor.apply();
    }

    // headers end ----------------

    // lockdown ---------------------
    public final void setLockDownExpiry(final long seconds)
    {
        // Turns a duration in seconds into an absolute wall-clock expiry. Example: 3600 seconds at
        // time T stores T + 3600000, and isActive returns false until then. Seconds values above
        // about Long.MAX_VALUE / 1000 overflow the multiplication.
        final long timestamp = seconds * 1000L + System.currentTimeMillis();
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("LOCK_DOWN_EXPIRY"), PreferenceWrapper.encodeValue(preferences, Long.toString(timestamp)));
        editor.apply();
    }

    /**
     * Keeps the JSON of a failed call's APIError under its time key, for the next analytics upload.
     */
    public static void persistError(final String key, final Context context, final String errorJson)
    {
        // Locks StoreLocks.ITEM rather than an entry of StorageLocks, so this add serialises only
        // with code that locks ITEM. The key is passed to ItemStore.add exactly as given.
        synchronized (StoreLocks.ITEM)
        {
            new ItemStore(context).add(key, errorJson);
        }
    }

    // lockdown ends --------------

    public final void setTeapotExpiry(final long seconds)
    {
        // Same seconds-to-expiry conversion as setLockDownExpiry, stored under TEAPOT_EXPIRY.
        final long timestamp = seconds * 1000L + System.currentTimeMillis();
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("TEAPOT_EXPIRY"), PreferenceWrapper.encodeValue(preferences, Long.toString(timestamp)));
        editor.apply();
    }

    public final void setTokenExpiry(final long seconds)
    {
        // Same conversion again, stored under TOKEN_EXPIRY, which isTokenValid compares against.
        final long timestamp = seconds * 1000L + System.currentTimeMillis();
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceWrapper.encodeKey("TOKEN_EXPIRY"), PreferenceWrapper.encodeValue(preferences, Long.toString(timestamp)));
        editor.apply();
    }

    public final boolean isTokenValid()
    {
        final long expiry = preferences.getLong("TOKEN_EXPIRY", 0L);
        // The token counts as expired 45 seconds early so it is not used just before it lapses.
        // Example: an expiry 30 seconds ahead gives now + 45000 > expiry, so false; 60 seconds
        // ahead gives true. With no expiry stored, it reads as 0 and the token is invalid.
        return System.currentTimeMillis() + MILLIS_OF_DELAY_MARGIN < expiry;
    }

    /**
     * 45 seconds is 45000 milliseconds. As a static final set when the class loads, it is ready
     * before isTokenValid runs, even though it is declared after that method.
     */
    private static final long MILLIS_OF_DELAY_MARGIN = TimeUnit.SECONDS.toMillis(45);

    public final void setPushToken(final String pushToken)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // A null token removes the entry, as in the district setters; any other value is encoded
        // before it is stored.
        if (pushToken == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLOUD_MESSAGING_TOKEN"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLOUD_MESSAGING_TOKEN"), PreferenceWrapper.encodeValue(preferences, pushToken));
        }
        editor.apply();
    }

    public final void setFrameworkData(final FrameworkData frameworkData)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Gson serialises the object by reflection using its runtime class. getFrameworkData reads
        // it back as FrameworkData.
        final String json = new Gson().toJson(frameworkData);
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("FRAMEWORK_DATA"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("FRAMEWORK_DATA"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final FrameworkData getFrameworkData()
    {
        // With nothing stored, Gson returns null for the null string, so callers must handle a
        // null result. Malformed JSON makes Gson throw.
        return new Gson().fromJson(preferences.getString("FRAMEWORK_DATA", null), FrameworkData.class);
    }

    public final void setHomeHauntUserDistrict(final String homeHauntUserDistrict)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        if (homeHauntUserDistrict == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("HOME_HAUNT_USER_DISTRICT"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("HOME_HAUNT_USER_DISTRICT"), PreferenceWrapper.encodeValue(preferences, homeHauntUserDistrict));
        }
        editor.apply();
    }

    public final void setFrameworkRegistered()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Sets registration to true, one of the two conditions isActive checks. This class has no
        // method that sets it back to false.
        editor.putString(PreferenceWrapper.encodeKey("IS_FRAMEWORK_REGISTERED"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(true)));
        editor.apply();
    }

    public final void clearDeleteDatabasesFlag()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Writes false rather than removing the key, so a reader sees an explicit false.
        editor.putString(PreferenceWrapper.encodeKey("DELETE_DATABASES"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(false)));
        editor.apply();
    }

    public final void clearResetHauntFlag()
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // As with the other clear methods, RESET_HAUNT_TIMESTAMP2 stays present and holds false.
        editor.putString(PreferenceWrapper.encodeKey("RESET_HAUNT_TIMESTAMP2"), PreferenceWrapper.encodeValue(preferences, Boolean.toString(false)));
        editor.apply();
    }

    public final int getMostFrequentAcornCode()
    {
        // Counts each code in the IP list and returns the key of the entry that Collections.max
        // picks using FrequencyComparator, or -1 when the list is empty. Example: [5, 5, 7] gives
        // counts {5: 2, 7: 1}. The list holds at most 100 entries, so each count lies between 1
        // and 100.
        final List<Integer> codes = getIpUserAcornCodes();
        final Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();

        for (final Integer entry : codes)
        {
            if (countMap.containsKey(entry))
            {
                final Integer oldValue = countMap.get(entry);
                countMap.put(entry, oldValue + 1);
            }
            else
            {
                countMap.put(entry, 1);
            }
        }

        // An empty count map comes only from an empty code list, and Collections.max would throw
        // NoSuchElementException on it, so -1 is returned first.
        if (!MapUtils.isNotEmpty(countMap))
        {
            return -1;
        }

        // code with the highest count
        return Collections.max(countMap.entrySet(), new FrequencyComparator()).getKey();
    }

    public static void storeContainerLists(final Context context, final ArrayList listEntries, final boolean delete)
    {
        // The delete flag is passed to storeLists unchanged; what it removes is decided there.
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            final ContainerActionTable table = new ContainerActionTable(context);
            table.storeLists(listEntries, delete);
        }
    }

    public final List getLinkedAudiences()
    {
        final List audienceCodes;
        // Returns a raw list decoded with LinkedAudiencesTypeToken, or a new empty list when
        // nothing is stored. setLinkedAudiences writes with LinkedAudiencesListTypeToken, so both
        // tokens must describe the same shape.
        final String storedList = preferences.getString("LINKED_AUDIENCES", null);

        if (StringUtils.isNotBlank(storedList))
        {
            audienceCodes = new Gson().fromJson(storedList, new LinkedAudiencesTypeToken().getType());
        }
        else
        {
            audienceCodes = new ArrayList<>();
        }
        return audienceCodes;
    }

    public static void clearContainerActions(final Context context, final ContainerAction action)
    {
        // Every container-action method in this class takes CONTAINER_ACTIONS, including
        // saveAction with its ActionDatabase, so these table operations run one at a time.
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            final ContainerActionTable table = new ContainerActionTable(context);
            table.clearAction(action);
        }
    }

    public static void clearQueuedItems(final Context context)
    {
        // Empties the queue table completely, unlike purgeExpired, which drops only rows before a
        // given time. loadRecordsInRange takes the same QUEUE lock.
        synchronized (StorageLocks.QUEUE)
        {
            final QueueTable database = new QueueTable(context);
            database.clear();
        }
    }

    public static void clearAcornEntries(final Context context)
    {
        // storeAcornEntries and loadAcornEntries share the IP_ITEMS lock, so a load never sees a
        // clear half done.
        synchronized (StorageLocks.IP_ITEMS)
        {
            final IpItemTable table = new IpItemTable(context);
            table.clear();
        }
    }

    public static void clearClusters(final Context context)
    {
        // Acts on StringTable under STRINGS, the same table that purgeExpired and
        // deleteClusterRecords use. ClusterTable is emptied by purgeClusters.
        synchronized (StorageLocks.STRINGS)
        {
            final StringTable table = new StringTable(context);
            table.clear();
        }
    }

    public static void storeAdFrames(final Context context, final ArrayList adFrames)
    {
        // Ad frames go into EventTable, the table that countRecordsSinceInstallDay counts and
        // purgeExpired trims by time.
        synchronized (StorageLocks.EVENTS)
        {
            final EventTable adFrameTable = new EventTable(context);
            adFrameTable.insert(adFrames);
        }
    }

    public static void deleteDistrictRecords(final int categoryType, final Context context, final String value)
    {
        // Takes the category before the context, unlike most methods here. The DISTRICTS lock is
        // also taken by deleteRangeRecords and purgeExpired.
        synchronized (StorageLocks.DISTRICTS)
        {
            final DistrictTable table = new DistrictTable(context);
            table.deleteByValue(value, categoryType);
        }
    }

    public static void deleteRangeRecords(final Context context, final int categoryType, final int rangeType, final String stringId)
    {
        // All three identifiers are passed to DistrictTable.deleteRange unchanged, under the same
        // DISTRICTS lock.
        synchronized (StorageLocks.DISTRICTS)
        {
            final DistrictTable table = new DistrictTable(context);
            table.deleteRange(categoryType, rangeType, stringId);
        }
    }

    public static void storeContainerWhitelist(final Context context, final ArrayList categoryItems, final boolean deleteAll)
    {
        // deleteAll goes to the two-argument insert, while saveContainerNotes calls the
        // one-argument insert. Both hold FLAGGED_ITEMS.
        synchronized (StorageLocks.FLAGGED_ITEMS)
        {
            final FlaggedItemTable table = new FlaggedItemTable(context);
            table.insert(categoryItems, deleteAll);
        }
    }

    public static void saveContainerNotes(final Context context, final ArrayList categoryItems)
    {
        synchronized (StorageLocks.FLAGGED_ITEMS)
        {
            final FlaggedItemTable table = new FlaggedItemTable(context);
            table.insert(categoryItems);
        }
    }

    public static void storeUserActions(final Context context, final ArrayList userItems)
    {
        // Shares USER_ITEMS with the time-based delete in purgeExpired.
        synchronized (StorageLocks.USER_ITEMS)
        {
            final UserItemTable table = new UserItemTable(context);
            table.insert(userItems);
        }
    }

    public static ArrayList loadPeriodRecords(final Context context, final long startTime, final long endTime)
    {
        // The lock is released on return, so the caller works with the list without holding
        // PERIOD_ITEMS.
        synchronized (StorageLocks.PERIOD_ITEMS)
        {
            final PeriodItemTable table = new PeriodItemTable(context);
            return table.load(startTime, endTime);
        }
    }

    public static ArrayList loadIntervalRecords(final Context context, final long startTime, final long endTime)
    {
        // Loads event ranges for the window under EVENT_RANGES, the lock purgeExpired takes when
        // it trims the same table.
        synchronized (StorageLocks.EVENT_RANGES)
        {
            final EventRangeTable table = new EventRangeTable(context);
            return table.load(startTime, endTime);
        }
    }

    public static ArrayList loadAcornEntries(final Context context)
    {
        synchronized (StorageLocks.IP_ITEMS)
        {
            final IpItemTable table = new IpItemTable(context);
            return table.loadAll();
        }
    }

    public static ArrayList loadLimitedRecords(final Context context, final long startTime, final int recordLength)
    {
        // recordLength is passed to LimitedItemTable.load as given. This is the only method here
        // that takes LIMITED_ITEMS.
        synchronized (StorageLocks.LIMITED_ITEMS)
        {
            final LimitedItemTable table = new LimitedItemTable(context);
            return table.load(startTime, recordLength);
        }
    }

    public static ArrayList loadRecordsInRange(final Context context, final long startTime, final long endTime)
    {
        // Reads the queue table for the window under QUEUE, the lock shared with clearQueuedItems
        // and purgeExpired.
        synchronized (StorageLocks.QUEUE)
        {
            final QueueTable db = new QueueTable(context);
            return db.load(startTime, endTime);
        }
    }

    public static void deleteStrings(final Context context, final String[] uuids)
    {
        // Deletes from GeoItemTable by the given ids under GEO_ITEMS; storeInteractions fills the
        // same table.
        synchronized (StorageLocks.GEO_ITEMS)
        {
            final GeoItemTable table = new GeoItemTable(context);
            table.delete(uuids);
        }
    }

    public static void deleteClusterRecords(final int categoryType, final Context context, final String value)
    {
        // Deletes matching rows from StringTable under STRINGS; clearClusters and purgeExpired
        // empty that table completely.
        synchronized (StorageLocks.STRINGS)
        {
            final StringTable table = new StringTable(context);
            table.delete(value, categoryType);
        }
    }

    public static void deleteActionRecords(final int status, final Context context, final String actionId)
    {
        // Takes the status before the context. Both the id and the status go to
        // ContainerActionTable.delete unchanged.
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            final ContainerActionTable table = new ContainerActionTable(context);
            table.delete(actionId, status);
        }
    }

    public static void storeNotifications(final Context context, final NotificationConfig notificationConfig)
    {
        // Shares NOTIFICATIONS with purgeCorrelations and purgeExpired, so an insert cannot
        // overlap a clear or a time-based delete.
        synchronized (StorageLocks.NOTIFICATIONS)
        {
            final NotificationTable database = new NotificationTable(context);
            database.insert(notificationConfig);
        }
    }

    public static void purgeCorrelations(final Context context)
    {
        // Clears the whole notification table, removing more than the time-based delete in
        // purgeExpired.
        synchronized (StorageLocks.NOTIFICATIONS)
        {
            final NotificationTable database = new NotificationTable(context);
            database.clear();
        }
    }

    public static void storeInteractions(final Context context, final ArrayList interactionConfigs)
    {
        // Inserts into GeoItemTable under GEO_ITEMS, so deleteStrings and purgeExpired cannot run
        // on that table at the same time.
        synchronized (StorageLocks.GEO_ITEMS)
        {
            final GeoItemTable table = new GeoItemTable(context);
            table.insert(interactionConfigs);
        }
    }

    public static void addContainerAction(final Context context, final ContainerAction containerAction)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            // Each call builds a new ContainerActionTable inside the lock; no table object is kept
            // between calls.
            final ContainerActionTable database = new ContainerActionTable(context);
            database.addAction(containerAction);
        }
    }

    /**
     * Records a click on an action that came as push extras, which may not be stored.
     */
    public static void saveAction(final Context context, final ContainerAction containerAction)
    {
        // Goes through ActionDatabase rather than ContainerActionTable, but still holds
        // CONTAINER_ACTIONS. Only the action id is passed on.
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            new ActionDatabase(context).markClicked(containerAction.getActionId());
        }
    }

    public static void removeContainerAction(final Context context, final ContainerAction containerAction)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            // Removal is by the action object itself, handed to removeAction; addContainerAction
            // is its counterpart under the same lock.
            final ContainerActionTable database = new ContainerActionTable(context);
            database.removeAction(containerAction);
        }
    }

    public static ArrayList loadActions(final Context context)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            // Returns the list from loadActions after the lock is released. loadDrivingActions and
            // loadActionsByType read the same table under the same lock.
            final ContainerActionTable database = new ContainerActionTable(context);
            return database.loadActions();
        }
    }

    public static ArrayList loadDrivingActions(final Context context)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            final ContainerActionTable database = new ContainerActionTable(context);
            return database.loadDrivingActions();
        }
    }

    public static ArrayList loadActionsByType(final Context context, final CvcqlAction.Type type, final long timestamp)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            final ContainerActionTable database = new ContainerActionTable(context);
            // Both the type and the timestamp go to loadByType unchanged; how they filter is
            // decided there.
            return database.loadByType(type, timestamp);
        }
    }

    public static void storeAcornEntries(final Context context, final ArrayList acornEntries)
    {
        synchronized (StorageLocks.IP_ITEMS)
        {
            // Inserts into IpItemTable under IP_ITEMS, the table that clearAcornEntries empties
            // and loadAcornEntries reads.
            final IpItemTable table = new IpItemTable(context);
            table.insert(acornEntries);
        }
    }

    public static void storeHomeEntries(final Context context, final ArrayList homeEntries)
    {
        synchronized (StorageLocks.CONTAINER_ITEMS)
        {
            // This is the only method here that takes CONTAINER_ITEMS.
            final ContainerItemTable table = new ContainerItemTable(context);
            table.insert(homeEntries);
        }
    }

    public static void storeAudienceList(final Context context, final ArrayList audiences, final boolean unionOnly)
    {
        synchronized (StorageLocks.CONTAINER_ACTIONS)
        {
            // unionOnly is passed to storeAudiences unchanged.
            final ContainerActionTable database = new ContainerActionTable(context);
            database.storeAudiences(audiences, unionOnly);
        }
    }

    public static void purgeClusters(final Context context)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            // Empties ClusterTable under CLUSTERS. storeClusters, storeClusterList and the three
            // load methods hold the same lock.
            final ClusterTable database = new ClusterTable(context);
            database.clear();
        }
    }

    public static void storeClusters(final Context context, final ArrayList clusters)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            // storeClusters takes an ArrayList and storeClusterList takes a List, but both call
            // insert on ClusterTable.
            final ClusterTable database = new ClusterTable(context);
            database.insert(clusters);
        }
    }

    public static ArrayList loadClusterList(final Context context)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            // Returns every cluster row, while loadClustersByType narrows the result by type and
            // loadClusters returns a single Cluster.
            return new ClusterTable(context).loadAll();
        }
    }

    public static ArrayList loadClustersByType(final Context context, final Cluster.ClusterType clusterType)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            return new ClusterTable(context).loadByType(clusterType);
        }
    }

    public static void storeClusterList(final Context context, final List clusters)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            final ClusterTable database = new ClusterTable(context);
            database.insert(clusters);
        }
    }

    public static Cluster loadClusters(final Context context)
    {
        synchronized (StorageLocks.CLUSTERS)
        {
            final ClusterTable database = new ClusterTable(context);
            // Returns one Cluster from load, unlike the list-returning cluster loaders above.
            return database.load();
        }
    }

    public static void storeDistrictRecords(final Context context, final ArrayList acornEntries)
    {
        synchronized (StorageLocks.DAY_ITEMS)
        {
            // Inserts into DayItemTable under DAY_ITEMS; this is the only method here that uses
            // that table.
            final DayItemTable dbTable = new DayItemTable(context);
            dbTable.insert(acornEntries);
        }
    }

    public final void setLinkedAudiences(final List linkedAudiences)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Replaces the stored list, which getLinkedAudiences reads back as a raw list.
        final String json = new Gson().toJson(linkedAudiences, new LinkedAudiencesListTypeToken().getType());
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("LINKED_AUDIENCES"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("LINKED_AUDIENCES"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final void setClientHashes(final HashMap<String, Long> clientHashesMap)
    {
        final SharedPreferences.Editor editor = preferences.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
        // Replaces the stored map outright, unlike saveLinkingHashes, which merges. Three
        // different tokens are used for this one key: ClientHashesMapTypeToken here,
        // ClientHashesSetTypeToken in saveLinkingHashes and ClientHashesTypeToken in
        // getClientHashes, so all three must describe the same map shape.
        final String json = new Gson().toJson(clientHashesMap, new ClientHashesMapTypeToken().getType());
        if (json == null)
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_HASHES"), null);
        }
        else
        {
            editor.putString(PreferenceWrapper.encodeKey("CLIENT_HASHES"), PreferenceWrapper.encodeValue(preferences, json));
        }
        editor.apply();
    }

    public final String getNorrilorApiUrl()
    {
        String clientApiUrl = preferences.getString("CLIENT_API", "");

        if (!StringUtils.isNotBlank(clientApiUrl))
        {
            return null;
        }

        if (clientApiUrl != null && UrlPatterns.URL_PATTERN.matcher(clientApiUrl).matches())
        {
            // verify it is good url already
            return clientApiUrl;
        }
        else
        {
            // repair the url then verify it is now good
            clientApiUrl = clientApiUrl.trim();

            if (!clientApiUrl.startsWith("https://"))
            {
                // add protocol
                clientApiUrl = "https://" + clientApiUrl;
            }

            // Only one trailing slash is removed, so a value ending in two slashes keeps one of
            // them for the second match.
            if (clientApiUrl.endsWith("/"))
            {
                // strip trailing slash
                clientApiUrl = clientApiUrl.substring(0, clientApiUrl.length() - 1);
            }
            if (clientApiUrl != null && UrlPatterns.URL_PATTERN.matcher(clientApiUrl).matches())
            {
                // now it's a good url
                return clientApiUrl;
            }
        }

        // Reached when the repaired value still fails URL_PATTERN; the unrepaired value is not
        // saved back.
        return null;
    }

    public static final int NO_VALUE = 0;

}
