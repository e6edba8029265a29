package api;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client for the URL that the client's configuration gave (CLIENT_API).
 */
public final class ApiFactory {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public final SerendipityApi api;

    private ApiFactory(SerendipityApi api) {
        this.api = api;
    }

    public static ApiFactory create(SerendipityStorage storage) {
        return new ApiFactory(new Retrofit.Builder()
                .baseUrl(storage.getNorrilorApiUrl() + "/")
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SerendipityApi.class));
    }
}
