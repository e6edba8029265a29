package serendipity.util;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

/**
 * Rebuilds the client configuration stored by setClientConfiguration or a registration.
 */
public abstract class ConfigurationLoader {

    /**
     * @return the stored configuration, or null unless id, secret and API are all stored
     */
    public static ClientConfiguration load(SerendipityStorage storage) {
        String clientId = storage.preferences.getString("CLIENT_PID", "");
        String clientSecret = storage.preferences.getString("CLIENT_PS", "");
        String clientApi = storage.preferences.getString("CLIENT_API", "");
        if (!StringUtils.isNotEmpty(clientId) || !StringUtils.isNotEmpty(clientSecret) || !StringUtils.isNotEmpty(clientApi)) {
            return null;
        }
        return new ClientConfiguration(clientId, clientSecret, clientApi);
    }
}
