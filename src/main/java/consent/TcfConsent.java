package consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

/**
 * The app's default preferences, where a consent tool keeps the IABTCF_ values.
 */
public final class TcfConsent {

    public final SharedPreferences sharedPreferences;

    public TcfConsent(Context context, SerendipityStorage storage) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
