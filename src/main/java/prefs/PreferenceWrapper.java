/*
 * Pairs with PreferenceEditor. The constructor loads or creates a 32-byte AES key, and encodeKey
 * and encodeValue turn a name and a value into what is stored. getString reverses the value
 * encoding, and the typed getters then parse the text. Lookups hash the name again, so only the
 * exact same key string finds an entry.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads "norrilor_shared_preferences", where keys are stored hashed and values encrypted with this
 * install's key (kept in "norrilor_key_shared_preferences"). Every value is a string; the typed
 * getters decode and parse it, and give the default when the key is absent or unreadable.
 */
public final class PreferenceWrapper {

    public final Context context;
    public final SecretKeySpec key;

    public PreferenceWrapper(Context context) {
        this.context = context;
        this.key = installKey(context);
    }

    /**
     * Static and synchronized, so two wrappers built at once can't each generate a key. commit
     * writes the key synchronously before any value is encrypted with it.
     */
    private static synchronized SecretKeySpec installKey(Context context) {
        SharedPreferences keyPreferences = context.getSharedPreferences("norrilor_key_shared_preferences", Context.MODE_PRIVATE);
        String stored = keyPreferences.getString("KEY", null);
        if (stored == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
            keyPreferences.edit().putString("KEY", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    public static String encodeKey(String key) {
        try {
            // SHA-256 is deterministic, so the same name always maps to the same 44-character
            // URL-safe Base64 entry name.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the value encrypted with a fresh 12-byte nonce in front, or null for null
     */
    public static String encodeValue(PreferenceWrapper wrapper, String value) {
        if (value == null) {
            return null;
        }
        try {
            // Each write draws a fresh random nonce, so equal values encrypt to different text;
            // GCM needs the nonce never to repeat under one key.
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, wrapper.key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The stored layout is nonce, then ciphertext, then the 16-byte tag GCM appends. For
            // example, "true" becomes 12 + 4 + 16 = 32 bytes, or 44 Base64 characters.
            byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key, String defaultValue) {
        String stored = context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE).getString(encodeKey(key), null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce; doFinal decrypts the rest, ciphertext plus tag,
            // and checks the tag.
            cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // parseBoolean is true only for "true" in any letter case; any other stored text gives
        // false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public long getLong(String key, long defaultValue) {
        try {
            // An absent value reaches parseLong as null, which throws NumberFormatException, so
            // absent and non-numeric text both give the default.
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            // Text outside the int range, such as "3000000000", also gives the default.
            return Integer.parseInt(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
