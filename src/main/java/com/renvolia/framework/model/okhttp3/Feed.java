package com.renvolia.framework.model.okhttp3;

import android.content.Context;

import com.renvolia.framework.model.DynamicHost;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.InputSource;

/**
 * Loads and parses feeds over OkHttp, and signals to its observers when data has loaded or when
 * loading has failed.
 * <p>
 * startFeed runs the feed on a background thread, which reloads it every update interval while
 * it has observers (or always, with setBackgroundUpdate). Feed.background pauses every feed that
 * does not update in the background. stopFeed stops it.
 */
public class Feed extends Observable implements Runnable {
    public static final int FEED_NO_UPDATE = -1;
    private static final int MAX_LOAD_ERRORS = 4;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final int LOAD_TIMEOUT = 10000;

    private static final OkHttpClient client = new OkHttpClient();
    private static boolean debugLogging = false;

    /**
     * Shared by all feeds; maps each feed url to the Last-Modified value of its cached copy.
     */
    private static Settings modifiedDates;

    public static boolean background = false;
    public boolean feedRunning = false;
    protected String url = null;
    protected DocumentBuilder builder = null;
    protected Context context = null;

    private int maxLoadErrors = MAX_LOAD_ERRORS;
    private int connectionTimeout = CONNECTION_TIMEOUT;
    private int readTimeout = READ_TIMEOUT;
    private int loadTimeout = LOAD_TIMEOUT;

    private RequestBody postData = null;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int updateInterval = FEED_NO_UPDATE;
    private int errorCount = 0;
    private boolean cache = false;
    private String hostType = null;
    private boolean backgroundUpdate = false;
    private FeedThread updateThread;

    private class FeedThread extends Thread {
        volatile boolean stopped = false;

        public FeedThread(Runnable runnable) {
            super(runnable);
        }
    }

    public static void setDebugLogging(boolean debugLogging) {
        Feed.debugLogging = debugLogging;
    }

    public Feed() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
    }

    public void run() {
        FeedThread thread = (FeedThread) Thread.currentThread();
        feedRunning = true;
        while (feedRunning && !thread.stopped) {
            if (backgroundUpdate || (!background && countObservers() != 0)) {
                if (!load()) {
                    // The first maxLoadErrors failures in a row are retried; the next one is
                    // reported to the observers and ends the feed.
                    if (errorCount++ >= maxLoadErrors) {
                        Log.e("Failed to open feed [" + url + "]");
                        feedRunning = false;
                        setChanged();
                        notifyObservers(new Exception("Failed to open feed"));
                        break;
                    }
                    pause(5000);
                    continue;
                }
                errorCount = 0;
                if (updateInterval <= 0) {
                    feedRunning = false;
                } else {
                    pause(updateInterval);
                }
            } else {
                pause(2500);
            }
        }
    }

    private void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // stopFeed interrupts; the loop then sees the thread is stopped
        }
    }

    public synchronized void startFeed() {
        if (updateThread == null) {
            updateThread = new FeedThread(this);
            updateThread.setDaemon(true);
            updateThread.start();
        }
    }

    public synchronized void stopFeed() {
        FeedThread thread = updateThread;
        if (thread != null) {
            feedRunning = false;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    /**
     * Sends the body with a POST; stops a running update thread, so startFeed must be called again
     */
    public void setPostData(RequestBody postData) {
        this.postData = postData;
        stopFeed();
    }

    public void clearPostData() {
        this.postData = null;
    }

    /**
     * Sets a request header, replacing any value it had
     */
    public void replaceHeader(String name, String value) {
        synchronized (headers) {
            headers.put(name, value);
        }
    }

    public void removeHeader(String name) {
        synchronized (headers) {
            headers.remove(name);
        }
    }

    /**
     * Allows override to read the response headers; called before the body is parsed
     */
    public void handleHeaders(Headers headers) {
    }

    public void parseData(InputStream inputStream) {
        parseData(new InputSource(inputStream));
    }

    /**
     * Allows override for parsing XML data
     */
    public void parseData(InputSource inputSource) {
    }

    /**
     * @param seconds values of 0 or less mean the feed loads once
     */
    public void setUpdateInterval(int seconds) {
        this.updateInterval = seconds * 1000;
    }

    public void setMaxLoadErrors(int maxLoadErrors) {
        this.maxLoadErrors = maxLoadErrors;
    }

    public void setConnectTimeout(int milliseconds) {
        this.connectionTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        this.readTimeout = milliseconds;
    }

    public void setLoadTimeout(int milliseconds) {
        this.loadTimeout = milliseconds;
    }

    /**
     * Keeps the feed updating while nothing observes it and while the app is in the background
     */
    public void setBackgroundUpdate(boolean backgroundUpdate) {
        this.backgroundUpdate = backgroundUpdate;
    }

    /**
     * Sets whether loaded data is cached, so that it can be used when the network is unavailable
     */
    public void setCache(Context context, boolean cache) {
        this.context = context;
        this.cache = cache;
        if (modifiedDates == null) {
            modifiedDates = new Settings();
            modifiedDates.load(context.getApplicationContext(), "ModifiedDates");
        }
    }

    public void loadFromResourceSingleThread(Context context, int resourceId) {
        parseData(context.getResources().openRawResource(resourceId));
    }

    /**
     * Sets the URL and stops any running update thread. With a host type the host comes from
     * DynamicHostManager, with its timeout.
     */
    public void setUrl(String uri) {
        if (hostType != null) {
            try {
                URL requestUrl = new URL(uri);
                DynamicHost host = DynamicHostManager.getInstance().getHost(hostType);
                if (host != null) {
                    uri = new URL(requestUrl.getProtocol(), host.hostName, requestUrl.getPort(), requestUrl.getFile()).toString();
                    setReadTimeout(host.timeout * 1000);
                    setConnectTimeout(host.timeout * 1000);
                }
            } catch (Exception e) {
                Log.e("Exception: " + e.getMessage());
            }
        }
        this.url = uri;
        stopFeed();
    }

    /**
     * Loads the feed once, on this thread, falling back to the cache on failure
     *
     * @return true when data was parsed from the network or the cache
     */
    public boolean load() {
        String cacheFileName;
        try {
            cacheFileName = Integer.toHexString(url.hashCode()) + new URI(url).getPath().replace("/", "_");
        } catch (Exception e) {
            Log.e("Bad URL: " + url);
            handleError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }
        Request.Builder request = new Request.Builder().url(url);
        synchronized (headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        if (cache && modifiedDates.contains(url)) {
            request.header("If-Modified-Since", modifiedDates.getString(url));
        }
        if (postData != null) {
            request.post(postData);
        }
        OkHttpClient feedClient = client.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(loadTimeout, TimeUnit.MILLISECONDS)
                .build();
        if (debugLogging) {
            Log.d("Requesting [" + url + "]");
        }
        long timeRequested = new Date().getTime();
        try (Response response = feedClient.newCall(request.build()).execute()) {
            if (hostType != null) {
                DynamicHostManager.getInstance().setResponseTime(hostType, url, new Date().getTime() - timeRequested);
            }
            handleHeaders(response.headers());
            if (response.code() != HttpURLConnection.HTTP_OK) {
                // Any other status, 304 included, is served from the cache
                Log.e("Status: " + response.code() + " URL: " + url);
                if (response.code() != HttpURLConnection.HTTP_NOT_MODIFIED && hostType != null) {
                    DynamicHostManager.getInstance().setError(hostType, url);
                }
                return loadFromCache(cacheFileName);
            }
            InputStream body = response.body().byteStream();
            if (!cache || context == null) {
                parseData(body);
            } else {
                File cacheFile = new File(context.getCacheDir(), cacheFileName);
                try (OutputStream out = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = body.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                try (InputStream in = new FileInputStream(cacheFile)) {
                    parseData(in);
                }
                String lastModified = response.header("Last-Modified");
                if (lastModified != null) {
                    modifiedDates.set(url, lastModified);
                    modifiedDates.save();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage() + " Class: " + getClass().getSimpleName() + " URL: " + url);
            if (hostType != null) {
                DynamicHostManager.getInstance().setError(hostType, url);
            }
            return loadFromCache(cacheFileName);
        }
    }

    private boolean loadFromCache(String cacheFileName) {
        if (cache && context != null) {
            File cacheFile = new File(context.getCacheDir(), cacheFileName);
            try (InputStream in = new FileInputStream(cacheFile)) {
                parseData(in);
                return true;
            } catch (Exception e) {
                // Without the file a conditional request could only be answered by a 304
                modifiedDates.delete(url);
                modifiedDates.save();
            }
        }
        handleError(HttpURLConnection.HTTP_NOT_FOUND);
        return false;
    }

    /**
     * The local path of the cached copy of the feed, or null when there is none
     */
    public String getPathFromCache() {
        if (cache && context != null) {
            try {
                File cacheFile = new File(context.getCacheDir(), Integer.toHexString(url.hashCode()) + new URI(url).getPath().replace("/", "_"));
                if (cacheFile.exists()) {
                    return cacheFile.getAbsolutePath();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    protected String getTextFromStream(InputStream inputStream) {
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * This method should be overriden to handle errors
     */
    public void handleError(int errorCode) {
    }
}
