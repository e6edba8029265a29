package com.renvolia.framework.chromecast;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Resolves an indirection playlist (.pls or .m3u) to the stream urls it lists, since the cast
 * receiver plays streams, not playlists.
 */
public class GetStreamingUrl {

    private static final int TIMEOUT = 10000;

    private final Context context;

    public GetStreamingUrl(Context context) {
        this.context = context;
    }

    /**
     * Returns the stream urls in playlist order: a .pls playlist's FileN= entries, an .m3u
     * playlist's lines that are not comments. None when the playlist cannot be read.
     */
    public Iterable<String> getStreamingUrl(String playlistUrl) {
        ArrayList<String> urls = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + " " + context.getPackageName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.matches("(?i)file\\d+=.+")) {
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.matches("(?i)[a-z]+://\\S+")) {
                    urls.add(line);
                }
            }
            reader.close();
        } catch (IOException | ClassCastException e) {
            Log.e("GetStreamingUrl(" + playlistUrl + "): " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return urls;
    }
}
