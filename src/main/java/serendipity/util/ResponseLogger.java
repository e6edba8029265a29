/*
 * Logs a Retrofit response's status code, message and request URL as one warning under the
 * Serendipity tag.
 */
package serendipity.util;

import android.util.Log;

import retrofit2.Response;

public abstract class ResponseLogger {

    public static void log(Response response) {
        Log.w("Serendipity", response.code() + " " + response.message() + " from " + response.raw().request().url());
    }
}
