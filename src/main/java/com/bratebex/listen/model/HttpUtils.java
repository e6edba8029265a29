/*
 * Builds OkHttp requests for JSON posts and deletes, adds the app's authorization token when there
 * is one, and enqueues them on a client shared by all instances. Each instance has at most one
 * listener, which is called on OkHttp's callback thread with the parsed body or the failing
 * status. The static setAuthorization applies the same token rule to framework feeds.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends JSON posts and deletes in the background, with the session's Authorization header, and
 * reports each answer to the response listener.
 */
public class HttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Static, so every instance shares one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * While this is null, answers are still read but then discarded.
     */
    private ResponseListener responseListener = null;

    public interface ResponseListener {
        void onSuccess(String url, JSONObject body);

        void onFailure(String url, String method, int code);
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Gives the feed the session's Authorization header, or takes it away when there is no session.
     */
    public static void setAuthorization(Feed feed) {
        String authorizationToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authorizationToken != null) {
            feed.replaceHeader("Authorization", authorizationToken);
        } else {
            feed.removeHeader("Authorization");
        }
    }

    public void post(String url, String jsonBody) {
        send(new Request.Builder().url(url).post(RequestBody.create(JSON, jsonBody)));
    }

    public void delete(String url) {
        send(new Request.Builder().url(url).delete());
    }

    /**
     * A failed connection is reported with code -1. An empty or non-JSON body of a successful
     * answer is reported as an empty object.
     */
    private void send(Request.Builder builder) {
        // The token is read when the request is sent, so a login or logout between calls takes
        // effect on the next request.
        String token = ListenMainApplication.getInstance().getAuthorizationToken();
        if (token != null) {
            builder.header("Authorization", token);
        }
        final Request request = builder.build();
        final String url = request.url().toString();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logged even when no listener is set.
                Log.e("HttpUtils " + request.method() + " " + url + ": " + e.getMessage());
                if (responseListener != null) {
                    responseListener.onFailure(url, request.method(), -1);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full and the response closed before the listener check, so
                // the connection is released either way.
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                if (responseListener == null) {
                    return;
                }
                // isSuccessful covers codes 200 to 299. Any other code goes to onFailure with the
                // real status.
                if (response.isSuccessful()) {
                    JSONObject json;
                    try {
                        // A JSON array body isn't an object either, so it also ends up as {}.
                        json = new JSONObject(body);
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                    responseListener.onSuccess(url, json);
                } else {
                    responseListener.onFailure(url, request.method(), response.code());
                }
            }
        });
    }
}
