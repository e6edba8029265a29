package meta;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the ad-targeting key/values from what the framework has stored: the ad metadata from the
 * server and, while ad personalisation is granted, the user's code, district, age, gender and
 * subscription.
 */
public final class AdMetaCollector {

    public final Context context;
    public final SerendipityStorage storage;

    public AdMetaCollector(Context context, SerendipityStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * @return a new mutable map; empty without consent
     */
    public Map<String, String> collect() {
        Map<String, String> adMeta = new HashMap<>();
        if (!storage.isUserConsentGranted()) {
            return adMeta;
        }
        adMeta.putAll(storage.getAdMetadata());
        if (!storage.isAdPersonalisationGranted(context)) {
            return adMeta;
        }
        int acorn = getAcorn();
        if (acorn >= 0) {
            adMeta.put("acorn", String.valueOf(acorn));
        }
        String district = firstKnown("USER_META_DISTRICT", "HOME_HAUNT_USER_DISTRICT", "CLUSTER_USER_DISTRICT", "LOCATION_USER_DISTRICT", "IP_USER_DISTRICT");
        if (district != null) {
            adMeta.put("district", district);
        }
        if (!"-1".equals(getAgeLgbm())) {
            adMeta.put("age", getAgeLgbm());
        }
        if (!"-1".equals(getGenderLgbm())) {
            adMeta.put("gender", getGenderLgbm());
        }
        String subscription = storage.getUserMetadata().optString("subscription", "");
        if (!subscription.isEmpty()) {
            adMeta.put("subscription", subscription);
        }
        return adMeta;
    }

    /**
     * The age the user gave in the metadata, "-1" when unknown.
     */
    public String getAgeLgbm() {
        return storage.getUserMetadata().optString("age", "-1");
    }

    /**
     * The gender the user gave in the metadata, "-1" when unknown.
     */
    public String getGenderLgbm() {
        return storage.getUserMetadata().optString("gender", "-1");
    }

    /**
     * The best known code: the user's own, then the home haunt's, the cluster's and the location's,
     * then the most frequent code of the IP lookups, then the home fallback (-1 when none).
     */
    public int getAcorn() {
        for (String key : new String[]{"USER_META_ACORN_CODE", "HOME_HAUNT_USER_ACORN_CODE", "CLUSTER_USER_ACORN_CODE", "LOCATION_USER_ACORN_CODE"}) {
            int code = storage.preferences.getInt(key, -1);
            if (code != -1) {
                return code;
            }
        }
        int mostFrequent = storage.getMostFrequentAcornCode();
        return mostFrequent != -1 ? mostFrequent : storage.preferences.getInt("HOME_FALLBACK", -1);
    }

    private String firstKnown(String... keys) {
        for (String key : keys) {
            String value = storage.preferences.getString(key, null);
            if (value != null && !value.isEmpty() && !"unknown".equals(value)) {
                return value;
            }
        }
        return null;
    }
}
