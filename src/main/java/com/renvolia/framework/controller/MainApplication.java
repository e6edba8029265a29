package com.renvolia.framework.controller;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.R;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.model.ConfigFeed;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.EPGFeed;
import com.renvolia.framework.model.Feed;
import com.renvolia.framework.model.PlayoutFeed;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.StationsFeed;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The application object of the framework. initFramework loads the hosts, the config and the
 * stations, and starts the programme feeds; playback comes from StreamingApplication.
 */
public class MainApplication extends StreamingApplication {

    public interface FrameworkInitialisedListener {
        void onFrameworkInitialised(InitStatus status, Object argument);
    }

    public enum InitStatus {
        STATUS_INITIALISED,
        STATUS_OTA_UPDATE_AVAILABLE,
        STATUS_NO_NETWORK,
        STATUS_UNEXPECTED_ERROR
    }

    private static MainApplication instance;

    public boolean frameworkInitialised = false;
    public boolean frameworkInitialising = false;

    public ConfigFeed config;
    public StationsFeed stationsFeed;
    public Settings settings = new Settings();
    public AudioManager audioManager;
    public Analytics analytics;
    public AimAdvertFeed aimAdverts;
    public PlayerMonitor monitor = new PlayerMonitor();
    public PlayoutFeed playoutFeed;
    public EPGFeed epgFeed;
    public ActivityHistory activityHistory = new ActivityHistory();
    public Station currentStation;
    public Location currentLocation;
    public Handler handler;

    private String configUrl;
    private int configResId;
    private String stationsUrl;
    private int stationsResId;
    private boolean androidAutoEnabled = false;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        settings.load(this, "Settings");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        analytics = new Analytics(this);
    }

    /**
     * @param url      the config feed; null to use the bundled copy alone
     * @param rawResId the bundled copy, used when the feed can't be loaded
     */
    public void setConfigLocation(String url, int rawResId) {
        configUrl = url;
        configResId = rawResId;
    }

    /**
     * @param url      the stations feed; null to use the bundled copy alone (no stations when
     *                 neither is given)
     * @param rawResId the bundled copy, used when the feed can't be loaded
     */
    public void setStationsLocation(String url, int rawResId) {
        stationsUrl = url;
        stationsResId = rawResId;
    }

    public void initFramework(FrameworkInitialisedListener listener) {
        initFramework(listener, false);
    }

    /**
     * Initialises on a background thread and reports the outcome to the listener on the main
     * thread.
     *
     * @param prioritiseCache start from the cached config when there is one, without the network
     */
    public void initFramework(final FrameworkInitialisedListener listener, final boolean prioritiseCache) {
        frameworkInitialising = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                InitStatus status;
                Object argument = null;
                try {
                    if (!prioritiseCache && !Utils.isNetworkConnected(MainApplication.this)) {
                        status = InitStatus.STATUS_NO_NETWORK;
                    } else {
                        DynamicHostManager.getInstance().initHosts(MainApplication.this);
                        loadConfig(prioritiseCache);
                        argument = getUpdate();
                        if (argument != null) {
                            status = InitStatus.STATUS_OTA_UPDATE_AVAILABLE;
                        } else {
                            analytics.start();
                            aimAdverts = new AimAdvertFeed(MainApplication.this);
                            aimAdverts.load(MainApplication.this, config.getValue("adverts", "url"), R.raw.adverts);
                            loadStations();
                            startProgrammeFeeds();
                            frameworkInitialised = true;
                            status = InitStatus.STATUS_INITIALISED;
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    // Neither the server, the cache nor a bundled copy had the feed
                    Log.e("No feed: " + e.getMessage());
                    status = InitStatus.STATUS_NO_NETWORK;
                } catch (Exception e) {
                    Log.e("initFramework: " + e);
                    status = InitStatus.STATUS_UNEXPECTED_ERROR;
                    argument = e;
                }
                Log.d("initFramework: " + status);
                final InitStatus result = status;
                final Object resultArgument = argument;
                frameworkInitialising = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cast sender starts on the main thread, before any screen observes it
                        if (result == InitStatus.STATUS_INITIALISED && "true".equalsIgnoreCase(config.getValue("app", "chromecastEnabled"))
                                && !AimChromecast.getInstance().isInitialised()) {
                            AimChromecast.getInstance().initialise(MainApplication.this, null, null);
                            AimChromecast.getInstance().setOnDemandListener(castOnDemandListener);
                        }
                        if (listener != null) {
                            listener.onFrameworkInitialised(result, resultArgument);
                        }
                    }
                });
            }
        }).start();
    }

    private void loadConfig(boolean prioritiseCache) {
        config = new ConfigFeed();
        if (configUrl == null) {
            config.loadFromResourceSingleThread(this, configResId);
            return;
        }
        if (prioritiseCache) {
            config.setConfigCacheResourceId(configResId);
            config.setCache(this, true);
            config.setUrl(configUrl);
            if (config.getPathFromCache() != null && config.loadFromCache()) {
                return;
            }
        }
        config.load(this, configUrl, configResId);
    }

    /**
     * @return DownloadUrl and Notes of the version the config's "ota" group announces, when it is
     * newer than this one
     */
    private JSONObject getUpdate() throws Exception {
        String versionCode = config.getValue("ota", "versionCode");
        if (versionCode == null || Integer.parseInt(versionCode) <= Utils.getVersionCode(this, getClass())) {
            return null;
        }
        JSONObject update = new JSONObject();
        update.put("DownloadUrl", config.getValue("ota", "DownloadUrl"));
        update.put("Notes", config.getValue("ota", "Notes"));
        return update;
    }

    private void loadStations() {
        stationsFeed = new StationsFeed();
        if (stationsUrl != null) {
            stationsFeed.load(this, stationsUrl, stationsResId);
        } else if (stationsResId != 0) {
            stationsFeed.loadFromResourceSingleThread(this, stationsResId);
        }
    }

    /**
     * Starts the now playing and programme guide feeds that the config names ("playout" and
     * "epg" groups: url, updateInterval in seconds)
     */
    private void startProgrammeFeeds() {
        if (config.hasValue("playout", "url")) {
            playoutFeed = new PlayoutFeed();
            startFeed(playoutFeed, "playout");
        }
        if (config.hasValue("epg", "url")) {
            epgFeed = new EPGFeed();
            startFeed(epgFeed, "epg");
        }
    }

    private void startFeed(Feed feed, String group) {
        feed.setUrl(config.getValue(group, "url"));
        String interval = config.getValue(group, "updateInterval");
        feed.setUpdateInterval(interval != null ? Integer.parseInt(interval) : Feed.FEED_NO_UPDATE);
        feed.startFeed();
    }

    public void registerLifeCycleManagement(WeakReference<AppCompatActivity> activity) {
        activityHistory.add(activity);
    }

    public void unRegisterLifeCycleManagement(WeakReference<AppCompatActivity> activity) {
        activityHistory.remove(activity);
    }

    /**
     * Stops playback and the programme feeds; the next start initialises the framework again
     */
    public void clean() {
        stopStreaming();
        stopOnDemand();
        if (playoutFeed != null) {
            playoutFeed.stopFeed();
            playoutFeed = null;
        }
        if (epgFeed != null) {
            epgFeed.stopFeed();
            epgFeed = null;
        }
        frameworkInitialised = false;
    }

    /**
     * Cleans up, sends the analytics app stop and closes every activity
     */
    public void exit() {
        clean();
        if (analytics != null) {
            analytics.stop();
        }
        for (AppCompatActivity activity : activityHistory.getActivities()) {
            activity.finish();
        }
    }

    /**
     * The live service's next (or previous) station; by default the stations feed's.
     */
    public void stepStation(int step) {
        streamingServiceBinder.stepStation(step);
    }

    public boolean isAndroidAutoEnabled() {
        return androidAutoEnabled;
    }

    public void setAndroidAutoEnabled(boolean androidAutoEnabled) {
        this.androidAutoEnabled = androidAutoEnabled;
    }
}
