package o;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import meta.AdMetaCollector;

import java.util.Locale;

/**
 * The user's profile values for the analytics upload.
 */
public final class MetadataHolder {

    public final AdMetaCollector collector;

    public MetadataHolder(Context context, SerendipityStorage storage) {
        this.collector = new AdMetaCollector(context, storage);
    }

    /**
     * The postcode district (the outward part of the postcode, e.g. "SW1A" of "SW1A 1AA") of the
     * user's postcode from the metadata or storage, "unknown" when there is none.
     */
    public String getDistrict() {
        String postcode = collector.storage.getUserMetadata().optString("postcode",
                collector.storage.preferences.getString("USER_POSTCODE", "")).trim();
        if (postcode.isEmpty()) {
            return "unknown";
        }
        return postcode.split("\\s+")[0].toUpperCase(Locale.UK);
    }
}
