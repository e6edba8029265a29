/*
 * Batches writes for the store that PreferenceWrapper reads. Each put hashes the key and encrypts
 * the value with the wrapper's install key, and nothing reaches the file until apply() is called.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes several encoded values to "norrilor_shared_preferences" in one apply().
 */
public final class PreferenceEditor {

    public final PreferenceWrapper wrapper;
    public final SharedPreferences.Editor editor;

    public PreferenceEditor(PreferenceWrapper wrapper) {
        this.wrapper = wrapper;
        this.editor = wrapper.context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).edit();
    }

    public PreferenceEditor putString(String key, String value) {
        // A null value encrypts to null, which SharedPreferences.Editor treats as removing the
        // key.
        editor.putString(PreferenceWrapper.encodeKey(key), PreferenceWrapper.encodeValue(wrapper, value));
        return this;
    }

    public PreferenceEditor putLong(String key, long value) {
        // Stored as decimal text, which PreferenceWrapper.getLong parses back.
        return putString(key, Long.toString(value));
    }

    public void apply() {
        editor.apply();
    }
}
