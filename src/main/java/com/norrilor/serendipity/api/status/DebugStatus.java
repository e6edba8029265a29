/*
 * Reads the SDK's stored flags and values into an ordered map of strings for debugging, using the
 * storage object's preferences and accessors.
 */
package com.norrilor.serendipity.api.status;

import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import java.util.LinkedHashMap;
import java.util.Map;

import serendipity.util.DateUtils2;
import time.TimeFormatter;

public class DebugStatus {

    public Map<String, String> getDebugStatus(SerendipityStorage storage) {
        // A LinkedHashMap keeps insertion order, so the keys come out in the order they are put
        // below.
        Map<String, String> status = new LinkedHashMap<>();
        // Missing flags read as false, so a fresh install reports "false" rather than leaving the
        // key out.
        status.put("registered", String.valueOf(storage.preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false)));
        status.put("consent", String.valueOf(storage.isUserConsentGranted()));
        status.put("active", String.valueOf(storage.isActive(storage.preferences.context)));
        status.put("token_valid", String.valueOf(storage.isTokenValid()));
        status.put("cloud_token_sent", String.valueOf(storage.preferences.getBoolean("CLOUD_TOKEN_SENT", false)));
        // An unset expiry reads as 0 and is formatted as that zero timestamp.
        status.put("lock_down_expiry", TimeFormatter.format(storage.preferences.getLong("LOCK_DOWN_EXPIRY", 0L), DateUtils2.ISO_FORMAT_ZONE));
        // String.valueOf turns an unset address into the text "null" instead of failing.
        status.put("api", String.valueOf(storage.getNorrilorApiUrl()));
        FrameworkData frameworkData = storage.getFrameworkData();
        // framework_id is the only key that can be missing; it is absent when no framework data is
        // stored.
        if (frameworkData != null) {
            status.put("framework_id", frameworkData.getFrameworkId());
        }
        return status;
    }
}
