package com.renvolia.framework.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.renvolia.framework.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

/**
 * This class allows loading and parsing of XML feeds. It signals to its observers when data has loaded
 * or when loading has failed.
 * <p>
 * Feed can also be run as a background thread. Set the update interval of the feed
 * with the setUpdateInterval() method.
 * You can pause and unpause the feed using Feed.background to specify whether you would like
 * the feeds to run in the background or not. To stop the feed from updating altogether
 * call feed's stopFeed method.
 */
@Deprecated
public class Feed extends Observable implements Runnable {
    public static final int FEED_NO_UPDATE = -1;
    private static final int MAX_LOAD_ERRORS = 4;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final int LOAD_TIMEOUT = 10000;

    /**
     * Shared by all feeds; maps each feed url to the Last-Modified value of its cached copy.
     */
    private static Settings modifiedDates;

    /**
     * Static, so setting it pauses every feed that does not have background updating enabled.
     */
    public static boolean background = false;
    public static int httpServerOffset = 0;
    public boolean feedRunning = false;
    protected String url = null;
    protected DocumentBuilder builder = null;
    protected Context context = null;

    private int maxLoadErrors = MAX_LOAD_ERRORS;
    private int connectionTimeout = CONNECTION_TIMEOUT;
    private int readTimeout = READ_TIMEOUT;
    private int loadTimeout = LOAD_TIMEOUT;

    private HttpEntity postData = null;
    private int feedHttpServerOffset = 0;
    private int updateInterval = FEED_NO_UPDATE;
    private boolean dataLoaded = false;
    private boolean ignoreUnmodified = false;
    private String lastModified = null;
    private int errorCount = 0;
    private String username = null;
    private String password = null;
    private DocumentBuilderFactory factory = null;
    private boolean cache = false;
    private boolean ignoreSSLCertificate = false;
    private String hostType = null;
    private boolean backgroundUpdate = false;
    private boolean paused = false;
    private boolean useIfModifiedSinceHeader = true;
    private String responseDate = null;
    private FeedThread updateThread;

    private class FeedThread extends Thread {
        boolean stopped = false;

        public FeedThread(Runnable runnable) {
            super(runnable);
        }
    }

    /**
     * Sets the offset between the local time and the Date of the given server
     *
     * @param url String give a valid URL for the required server Date
     */
    @Deprecated
    public static void setHTTPServerOffset(String url) {
        try {
            GregorianCalendar tempDate = new GregorianCalendar();
            URL feedUrl = new URL(url);
            HttpURLConnection feedConnection = (HttpURLConnection) feedUrl.openConnection();
            // HEAD fetches only the headers. This call blocks until the server answers.
            feedConnection.setRequestMethod("HEAD");
            feedConnection.connect();
            String date = feedConnection.getHeaderField("Date");
            Date localDate = new Date();
            if (date != null) {
                try {
                    tempDate.setTime(DateUtils.parseDate(date));
                    // Same sign rule as the per-feed offset: local time minus server time, in
                    // milliseconds. Any failure leaves the previous value.
                    httpServerOffset = (int) (localDate.getTime() - tempDate.getTimeInMillis());
                } catch (DateParseException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public Feed() {
        factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware, so subclasses parsing with this builder see element namespaces.
        factory.setNamespaceAware(true);
        try {
            // If configuration fails, builder stays null.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
    }

    public void run() {
        feedRunning = true;
        // run() must execute on a FeedThread, since the cast throws on any other thread. The loop
        // ends when feedRunning is cleared, the thread is interrupted, or stopFeed marks the
        // thread as stopped.
        while (feedRunning && !Thread.interrupted() && !((FeedThread) Thread.currentThread()).stopped) {

            // Fetch when background updating is forced, or when the feed is not paused, the shared
            // background flag is off and someone observes it. Otherwise poll again after 2.5
            // seconds.
            if (backgroundUpdate || (!paused && !background && countObservers() != 0)) {

                if (url != null) {
                    try {
                        String newLastModified = null;
                        if (ignoreUnmodified) {

                            // Get the last modified time to see if
                            // it is different from the previous
                            URL feedUrl = new URL(url);
                            HttpURLConnection feedConnection = (HttpURLConnection) feedUrl.openConnection();
                            feedConnection.setRequestMethod("HEAD");
                            // Caches are bypassed so that Last-Modified comes from the server
                            // rather than a stored copy.
                            feedConnection.setDefaultUseCaches(false);
                            feedConnection.setUseCaches(false);
                            feedConnection.setRequestProperty("Cache-Control", "no-cache");
                            feedConnection.setRequestProperty("Pragma", "no-cache");
                            if (username != null && password != null) {
                                feedConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                        (username + ":" + password).getBytes(),
                                        Base64.NO_WRAP));
                            }
                            feedConnection.connect();
                            newLastModified = feedConnection.getHeaderField("Last-Modified");
                            feedConnection.disconnect();
                        }

                        // Check time
                        if (newLastModified == null || lastModified == null || !lastModified.equals(newLastModified)) {
                            Log.d("Requesting and parsing a new feed [" + url + "]");

                            if (!load()) {
                                throw new Exception("Failed to load feed");
                            }

                            // Save the last modified date once it has loaded, so a failed load is tried again
                            lastModified = newLastModified;
                        }
                    } catch (Exception e) {
                        Log.e("Exception [" + e.getMessage() + "]");
                        Log.e("Class: " + getClass().getSimpleName());
                        Log.e("URL: " + url);
                        Log.e("maxLoadErrors: " + maxLoadErrors);
                        // incrementErrorCount returns the count from before the increment, so with
                        // maxLoadErrors at 4 the failures see 0, 1, 2, 3 and 4, and observers are
                        // told only on the fifth failure in a row. A value of 0 reports the first
                        // failure.
                        if (incrementErrorCount() >= maxLoadErrors) {
                            Log.e("Failed to open feed...");
                            feedRunning = false;

                            setChanged();
                            notifyObservers(new Exception("Failed to open feed"));
                        } else {
                            Log.e("Trying again...");
                        }

                        // Wait a few seconds before trying again
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            // An interrupt that arrives while the feed is still meant to run does
                            // not end the loop. The sleep is simply cut short.
                            if (feedRunning) {
                                Thread.interrupted();
                            } else {
                                return;
                            }
                        }
                        // Skips the update-interval sleep and clearErrorCount, so the error count
                        // keeps growing until a pass gets through without throwing.
                        continue;
                    }
                } else {
                    Log.e("URL == null");
                    // With no URL, observers get this error on every pass. With no update interval
                    // set, the loop then ends.
                    setChanged();
                    notifyObservers(new Exception("URL cannot be null"));
                }

                if (updateInterval > 0) {
                    try {
                        Thread.sleep(updateInterval);
                    } catch (InterruptedException e) {
                        if (feedRunning) {
                            Thread.interrupted();
                        } else {
                            return;
                        }
                    }
                } else {
                    // An interval of 0 or less (FEED_NO_UPDATE) means a single load, after which
                    // the loop ends.
                    feedRunning = false;
                }
                clearErrorCount();
            } else {
                try {
                    Thread.sleep(2500);
                    continue;
                } catch (InterruptedException e2) {
                    if (feedRunning) {
                        Thread.interrupted();
                    } else {
                        break;
                    }
                }
            }
        }
    }

    public synchronized void startFeed() {
        // Only one update thread per feed. stopFeed, setUrl and setPostData clear updateThread, so
        // startFeed can start a new one afterwards.
        if (updateThread == null) {
            updateThread = new FeedThread(this);
            // Daemon, so this thread does not keep the process's VM alive on its own.
            updateThread.setDaemon(true);
            updateThread.start();
        }
    }

    public synchronized void stopFeed() {
        FeedThread thread = updateThread;
        if (thread != null) {
            // feedRunning and stopped are set before the interrupt, so the woken thread sees them
            // and returns instead of clearing the interrupt and carrying on.
            feedRunning = false;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public void setPostData(String data) {
        try {
            this.postData = new StringEntity(data, "text/plain", "utf-8");
            // Changing the request body stops the running update thread, so startFeed must be
            // called again. updateThread is read once, so the check and the uses refer to the same
            // thread.
            FeedThread thread = updateThread;
            if (thread != null) {
                feedRunning = false;
                thread.stopped = true;
                updateThread = null;
                thread.interrupt();
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setPostData(List<NameValuePair> params) {
        try {
            this.postData = new UrlEncodedFormEntity(params);
            FeedThread thread = updateThread;
            if (thread != null) {
                feedRunning = false;
                thread.stopped = true;
                updateThread = null;
                thread.interrupt();
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void clearPostData() {
        this.postData = null;
    }

    public void setIgnoreSSLCertificate(boolean ignoreCert) {
        this.ignoreSSLCertificate = ignoreCert;
    }

    public boolean hasDataLoaded() {
        return dataLoaded;
    }

    public void setHTTPAuthorization(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Parses the supplied data
     *
     * @param inputStream InputStream contains the XML data for parsing
     */
    public void parseData(InputStream inputStream) {
        parseData(new InputSource(inputStream));
    }

    /**
     * Allows override for parsing XML data
     *
     * @param inputSource {@link InputSource} contains the XML data for parsing
     */
    public void parseData(InputSource inputSource) {
    }

    /**
     * Returns settings for the update interval in seconds
     *
     * @return int update interval in seconds
     */
    public int getUpdateInterval() {
        return this.updateInterval / 1000;
    }

    /**
     * Sets settings for the update interval in seconds
     *
     * @param seconds int seconds (values of 0 or less mean no update is required)
     */
    public void setUpdateInterval(int seconds) {
        this.updateInterval = seconds * 1000;
    }

    /**
     * Sets the number of times which the application should reattempt to connect to a feed
     *
     * @param maxLoadErrors Maximum number of times to retry the connection
     */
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
     * Gets the offset in milliseconds of the server Date
     */
    public long getHttpServerOffset() {
        return this.feedHttpServerOffset;
    }

    private synchronized int incrementErrorCount() {
        return this.errorCount++;
    }

    private synchronized void clearErrorCount() {
        this.errorCount = 0;
    }

    public void setIgnoreUnmodified(boolean ignoreUnmodified) {
        this.ignoreUnmodified = ignoreUnmodified;
    }

    /**
     * Sets whether loaded data is cached, so that it can be used when the network is unavailable.
     *
     * @param context Context of the application
     * @param cache   Boolean to indicate whether to cache the loaded data
     */
    public void setCache(Context context, boolean cache) {
        this.context = context;
        this.cache = cache;
        // modifiedDates is static and shared by every feed. It is loaded once, by the first
        // setCache call, using that call's context.
        if (modifiedDates == null) {
            modifiedDates = new Settings();
            modifiedDates.load(context, "ModifiedDates");
        }
    }

    public void loadFromResource(final Context context, final int resourceId) {
        new Thread(new Runnable() {
            public void run() {
                // Set before parsing, and the parse runs on its own new thread rather than the
                // update thread.
                dataLoaded = true;
                parseData(context.getResources().openRawResource(resourceId));
            }
        }).start();
    }

    public void loadFromResourceSingleThread(Context context, int resourceId) {
        dataLoaded = true;
        parseData(context.getResources().openRawResource(resourceId));
    }

    public boolean load() {
        Log.d("TIME load(" + url + ")");
        // loadFeed runs on an AsyncTask while this thread polls its loaded flag every 250 ms up to
        // loadTimeout. The default of 10000 means at most 40 checks. Each call has its own task and
        // flag, so a task left over from an earlier call that timed out cannot answer for this one.
        TimeoutCheck timeoutCheck = new TimeoutCheck();
        timeoutCheck.execute();
        try {
            int timeoutCount = 0;
            while (!timeoutCheck.loaded && (timeoutCount < loadTimeout)) {
                Log.d("TIME Waiting [" + url + "]");
                Thread.sleep(250);
                timeoutCount += 250;
            }

        } catch (InterruptedException e) {
            // Restores the interrupt status that the throw cleared, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }

        if (!timeoutCheck.loaded) {
            Log.d("TIME Failed to load [" + url + "]");
        } else {
            Log.d("TIME Loaded [" + url + "]");
        }

        if (!timeoutCheck.isCancelled()) {
            // cancel(true) interrupts the task if it is still running. The result is read only
            // after this point, so a load that finishes later does not change this return value.
            timeoutCheck.cancel(true);
        }

        return timeoutCheck.loaded;
    }

    /**
     * Loads the data from the feed URL, falling back to the cache on failure
     */
    public boolean loadFeed() {
        InputStream inputStream = null;
        HttpClient httpClient;
        HttpGet httpGet;
        HttpPost httpPost;
        HttpEntity httpEntity;
        HttpResponse response;
        GregorianCalendar gregorianCalendar;
        HttpParams httpParameters;
        Long timeRequested;
        URI uri;
        try {
            uri = new URI(this.url);
        } catch (URISyntaxException e1) {
            Log.d("URISyntaxException: " + e1.getMessage());
            // A malformed URL is reported with the same 404 code as a failed fetch.
            handleError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }

        // The cache file name is the hash of the whole URL followed by its path with every "/"
        // turned into "_", so "/news/top.xml" becomes "<hash>_news_top.xml". The hash holds the
        // host and query, so URLs that differ only there keep their own files.
        String hashedFileName = Integer.toHexString(url.hashCode()) + uri.getPath().replace("/", "_");
        try {
            // Setup connection for update
            if (ignoreSSLCertificate) {
                httpClient = getNewHttpClient();
            } else {
                httpClient = new DefaultHttpClient();
            }
            httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, this.connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, this.readTimeout);
            // The response time measured from here covers connecting as well as the reply.
            timeRequested = new Date().getTime();

            if (postData == null) {
                try {
                    httpGet = new HttpGet(uri);
                    setContentType(httpGet);
                    if (username != null && password != null) {
                        httpGet.setHeader("Authorization",
                                "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                                        Base64.NO_WRAP));
                    }
                    httpGet.setHeader("Accept-Encoding", "gzip");

                    // The conditional header is sent only when caching is on and a Last-Modified
                    // value is stored for this url. A 304 reply then falls into the non-200 branch
                    // below, and the cached file is parsed instead.
                    if (useIfModifiedSinceHeader && (modifiedDates != null) && (cache && modifiedDates.contains(url))) {
                        Log.e("If-Modified-Since:" + modifiedDates.getString(url));
                        httpGet.setHeader("If-Modified-Since", modifiedDates.getString(url));
                    }
                    response = httpClient.execute(httpGet);
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException: " + e.getMessage());
                    Log.e("Class: " + this.getClass().getSimpleName());
                    Log.e("URL: " + url);
                    e.printStackTrace();
                    return false;
                }
            } else {
                try {
                    httpPost = new HttpPost(uri);
                    httpPost.setEntity(postData);
                    setContentType(httpPost);
                    if (username != null && password != null) {
                        httpPost.setHeader("Authorization",
                                "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                                        Base64.NO_WRAP));
                    }
                    if (useIfModifiedSinceHeader && (modifiedDates != null) && (cache && modifiedDates.contains(url))) {
                        httpPost.setHeader("If-Modified-Since", modifiedDates.getString(url));
                    }
                    httpPost.setHeader("Accept-Encoding", "gzip");
                    response = httpClient.execute(httpPost);
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException: " + e.getMessage());
                    Log.e("Class: " + this.getClass().getSimpleName());
                    Log.e("URL: " + url);
                    e.printStackTrace();
                    return false;
                }
            }
            Long timeResponded = new Date().getTime();
            Long timeReceive = timeResponded - timeRequested;
            if (hostType != null) {
                DynamicHostManager.getInstance().setResponseTime(hostType, url, timeReceive);
            }

            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                // Save the GMT server response date
                if (response.containsHeader("Date")) {
                    responseDate = response.getFirstHeader("Date").getValue();
                }

                // Parse the XML feed file
                httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();

                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // gzip was requested above, so the body is unpacked only when the server says it
                // used gzip.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // Marked before parsing, so it means data was received, whether or not parseData
                // succeeds.
                dataLoaded = true;
            } else {
                Log.e("Status: " + response.getStatusLine());
                Log.e("URL: " + url);

                if (hostType != null) {
                    DynamicHostManager.getInstance().setError(hostType, url);
                }
                // Any status other than 200, including 304, is served from the cache file.
                // handleError is always given 404, whatever the real status was.
                if (!loadFromCache(hashedFileName, HttpURLConnection.HTTP_NOT_FOUND)) {
                    return false;
                }
                return true;
            }

            try {
                Header dateHeader = response.getFirstHeader("Date");
                if (dateHeader != null && dateHeader.getValue() != null) {
                    gregorianCalendar = new GregorianCalendar();
                    gregorianCalendar.setTime(DateUtils.parseDate(dateHeader.getValue()));
                    // Positive when the device clock is ahead of the server. For example, local
                    // 12:00:05 against server 12:00:00 gives 5000.
                    feedHttpServerOffset = (int) (new Date().getTime() - gregorianCalendar.getTimeInMillis());
                }
            } catch (Exception e) {
            }

            File cacheDir;
            File cacheFile;

            if (!cache || context == null) {
                parseData(inputStream);
            } else {
                cacheDir = context.getCacheDir();
                cacheFile = new File(cacheDir, hashedFileName);
                InputStream cacheInputStream;
                BufferedInputStream in = null;
                BufferedOutputStream out;
                FileOutputStream fileOutputStream;
                try {
                    in = new BufferedInputStream(inputStream);
                    cacheFile.createNewFile();
                    fileOutputStream = new FileOutputStream(cacheFile);
                    out = new BufferedOutputStream(fileOutputStream);
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    // The body is written to the cache file first and then parsed from that file,
                    // so the cache holds what was parsed.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    in.close();
                    out.close();

                    cacheInputStream = new FileInputStream(cacheFile);
                    parseData(cacheInputStream);

                    // Set last modified date
                    Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
                    // The date is stored only after the copy and the parse, so later conditional
                    // requests refer to a file that exists.
                    if (modifiedDates != null && lastModifiedHeader != null && lastModifiedHeader.getValue() != null) {
                        modifiedDates.set(url, lastModifiedHeader.getValue());
                        modifiedDates.save();
                    }
                } catch (IOException e) {
                    // If writing or reading the cache file fails, the network stream is parsed
                    // directly instead.
                    parseData(inputStream);
                }
            }
            httpEntity.consumeContent();
            // No problems means all loaded!
            return true;
        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage());
            Log.e("Class: " + this.getClass().getSimpleName());
            Log.e("URL: " + url);
            e.printStackTrace();
            if (hostType != null) {
                DynamicHostManager.getInstance().setError(hostType, url);
            }
            // Any exception during the request or the parse falls back to the cached copy.
            if (!loadFromCache(hashedFileName, HttpURLConnection.HTTP_NOT_FOUND)) {
                return false;
            }
            return true;
        }
    }

    private boolean loadFromCache(String hashedFileName, int errorCode) {
        Log.d("loadFromCache(" + hashedFileName + ", " + errorCode + ")");
        // Unable to fetch from network, try cache
        if (cache && context != null) {
            File cacheDir = context.getCacheDir();
            File cacheFile = new File(cacheDir, hashedFileName);
            InputStream cacheInputStream;
            try {
                cacheInputStream = new FileInputStream(cacheFile);
                parseData(cacheInputStream);
                return true;
            } catch (Exception e2) {
                Log.e("Class: " + this.getClass().getSimpleName());
                Log.e("URL: " + url);
                if (modifiedDates != null) {
                    Log.e("Delete modified date for " + url + " (cache file missing)");
                    // The stored date is dropped when the cache file cannot be read. Otherwise
                    // later requests would stay conditional, and a 304 would leave nothing to
                    // serve.
                    modifiedDates.delete(url);
                    modifiedDates.save();
                }
            }
            handleError(errorCode);
            return false;
        }
        handleError(errorCode);
        return false;
    }

    public boolean loadFromCache() {
        if (cache && context != null) {
            URI uri;
            try {
                uri = new URI(this.url);
            } catch (URISyntaxException e1) {
                handleError(HttpURLConnection.HTTP_NOT_FOUND);
                return false;
            }
            String hashedFileName = Integer.toHexString(url.hashCode()) + uri.getPath().replace("/", "_");

            File cacheDir = context.getCacheDir();
            File cacheFile = new File(cacheDir, hashedFileName);
            InputStream cacheInputStream;
            try {
                cacheInputStream = new FileInputStream(cacheFile);
                parseData(cacheInputStream);
            } catch (Exception e2) {
                handleError(HttpURLConnection.HTTP_NOT_FOUND);
                return false;
            }
            return true;
        }
        handleError(HttpURLConnection.HTTP_NOT_FOUND);
        return false;
    }

    public String getUriFromCache() {
        if (cache && context != null) {
            URI uri;
            try {
                uri = new URI(this.url);
            } catch (URISyntaxException e1) {
                return null;
            }
            String hashedFileName = Integer.toHexString(url.hashCode()) + uri.getPath().replace("/", "_");
            File cacheDir = context.getCacheDir();
            File cacheFile = new File(cacheDir, hashedFileName);
            if (cacheFile.exists()) {
                return Uri.fromFile(cacheFile).toString();
            }
        }
        return null;
    }

    public String getPathFromCache() {
        if (cache && context != null) {
            URI uri;
            try {
                uri = new URI(this.url);
            } catch (URISyntaxException e1) {
                return null;
            }
            String hashedFileName = Integer.toHexString(url.hashCode()) + uri.getPath().replace("/", "_");
            File cacheDir = context.getCacheDir();
            File cacheFile = new File(cacheDir, hashedFileName);
            if (cacheFile.exists()) {
                return cacheFile.getAbsolutePath();
            }
        }
        return null;
    }

    protected String getTextFromStream(InputStream inputStream) {
        // The "\\A" delimiter makes the whole stream a single token. An empty stream gives "".
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Gets the URL for the data feed
     *
     * @return String containing the URL to load for the data feed
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL for the data feed and stops any running update thread
     *
     * @param uri String containing the URL to load for the data feed
     */
    public void setUrl(String uri) {
        URL requestUrl;
        // With a host type, the protocol, port, path and query are kept and only the host is
        // swapped. Both timeouts come from the host in seconds, so a timeout of 5 gives 5000 ms.
        // If anything throws, the URL is kept as given.
        if (hostType != null) {
            try {
                requestUrl = new URL(uri);
                DynamicHost host = DynamicHostManager.getInstance().getHost(hostType);
                if (host != null) {
                    URL newUrl = new URL(requestUrl.getProtocol(),
                            host.hostName, requestUrl.getPort(),
                            requestUrl.getFile());
                    setReadTimeout(host.timeout * 1000);
                    setConnectTimeout(host.timeout * 1000);
                    uri = newUrl.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.url = uri;

        // A new URL stops the running update thread in the same way, and startFeed must be called
        // again.
        FeedThread thread = updateThread;
        if (thread != null) {
            feedRunning = false;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    /**
     * This method should be overriden to handle errors
     *
     * @param errorCode int Error code type for the error
     */
    public void handleError(int errorCode) {
    }

    protected HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Sets the header ContentType
     *
     * @param request HttpRequest request to set for the Post / Get
     */
    protected void setContentType(HttpRequest request) {
    }

    /**
     * Sets if this feed should continue to update in the background.
     * This is useful for keeping the feed running and updating its data
     * when the application is not visible.
     *
     * @param backgroundUpdate boolean true to keep updating, false to not update
     */
    public void setBackgroundUpdate(boolean backgroundUpdate) {
        this.backgroundUpdate = backgroundUpdate;
    }

    /**
     * Sets if this feed should pause.
     * This is useful for keeping the feed paused when
     * the application is in the background.
     *
     * @param paused boolean true to pause, false to unpause
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Sets to true/false the If-Modified-Since request header
     *
     * @param useIfModifiedSinceHeader boolean value to determine if the If-Modified-Since header should be used or not
     */
    public void setUseIfModifiedSinceHeader(boolean useIfModifiedSinceHeader) {
        this.useIfModifiedSinceHeader = useIfModifiedSinceHeader;
    }

    public String getResponseDate() {
        return responseDate;
    }

    private class TimeoutCheck extends AsyncTask<Void, Void, Void> {
        volatile boolean loaded = false;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Exceptions are swallowed here, so loaded stays false and load() reports a
                // failure after it stops waiting.
                loaded = loadFeed();
            } catch (Exception e) {
            }
            return null;
        }
    }
}
