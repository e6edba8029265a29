package com.bratebex.listen.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.bratebex.listen.controller.activity.InStreamActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.GlobalConfigFeed;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.LogoutFeed;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PremiumInfoFeed;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowsFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.google.gson.Gson;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The app: its feeds (init, shows, stations, blocks, config), the user's session, the current
 * station's branding, language strings and the app-wide helpers the screens share.
 */
public class ListenMainApplication extends MainApplication implements Observer {

    private static ListenMainApplication instance;

    // Feeds
    public InitFeed initFeed = new InitFeed();
    public GlobalConfigFeed globalConfigFeed = new GlobalConfigFeed();
    public ShowsFeed showsFeed = new ShowsFeed();
    public StationListFeed appStationsFeed = new StationListFeed();
    public StationListFeed allStationsFeed = new StationListFeed();
    public StationListFeed boxSetStationsFeed = new StationListFeed();
    public StationListFeed currentStationFeed = new StationListFeed();
    public BlocksFeed blocksFeed = new BlocksFeed();
    public LogoutFeed logoutFeed = new LogoutFeed();
    public PremiumInfoFeed premiumInfoFeed = new PremiumInfoFeed();

    /**
     * The location chosen for each multi-location station: root station id to location id.
     */
    public Settings locationSettings = new Settings();

    /**
     * The live station; hides the framework's, which StationManager keeps in step.
     */
    public StationItem currentStation;

    public boolean keepAppInitialised = false;
    public StationItem postLoginStation;
    public boolean pendingAudioPreviewLogin = false;
    public int pendingAudioPreviewPlaylistIdx = 0;
    public int sleepTimerSecondsRemaining = -1;

    private static final String AUTHORIZATION_TOKEN = "authorizationToken";
    private static final String AUTHORIZATION_EXPIRY = "authorizationExpiry";
    private static final String LAST_PLAYED_ON_DEMAND = "lastPlayedOnDemand";

    private StationListItem currentStationListItem;
    private String loginRedirectUrl;
    private boolean skippedSession = false;
    private boolean promoDisplayed = false;
    private boolean audioPreviewPlaying = false;

    public static ListenMainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        locationSettings.load(this, "LocationSettings");
        ListeningManager.getInstance().init();
        SerendipityManager.getInstance().start(this);
    }

    //region Feeds

    /**
     * Starts the app's feeds once the framework is up. The observer hears from each feed returned
     * when it has loaded or failed.
     */
    public List<Feed> startFeeds(Observer observer) {
        settings.set("appStarts", Math.max(settings.getInt("appStarts"), 0) + 1);
        settings.save();

        addAudioEventListener(audioEventListener);

        initFeed.setUrl(APIManager.getInitUrl(currentLocation, settings.contains("userIdv9") ? settings.getString("userIdv9") : "-1"));
        initFeed.setUpdateInterval(-1);
        initFeed.setMaxLoadErrors(1);
        globalConfigFeed.setUrl(APIManager.getGlobalConfigUrl());
        globalConfigFeed.setUpdateInterval(-1);
        showsFeed.setUrl(APIManager.getShowsUrl());
        showsFeed.setUpdateInterval(3600);
        appStationsFeed.setUrl(APIManager.getStationsUrl("app"));
        appStationsFeed.setUpdateInterval(30);
        blocksFeed.setUrl(APIManager.getBlocksUrl());
        blocksFeed.setUpdateInterval(300);
        allStationsFeed.setUrl(APIManager.getStationsUrl("all"));
        allStationsFeed.setUpdateInterval(3600);
        boxSetStationsFeed.setUrl(APIManager.getStationsUrl("boxset"));
        boxSetStationsFeed.setUpdateInterval(3600);
        premiumInfoFeed.setUrl(APIManager.getPremiumInfoUrl());
        premiumInfoFeed.setUpdateInterval(3600);

        List<Feed> startupFeeds = Arrays.asList(initFeed, globalConfigFeed, showsFeed, appStationsFeed, blocksFeed);
        for (Feed feed : startupFeeds) {
            feed.setMaxLoadErrors(1);
            feed.addObserver(observer);
        }
        for (Feed feed : Arrays.asList(globalConfigFeed, showsFeed, appStationsFeed, blocksFeed, allStationsFeed, boxSetStationsFeed, premiumInfoFeed)) {
            feed.addObserver(this);
        }
        for (Feed feed : startupFeeds) {
            feed.startFeed();
        }
        allStationsFeed.startFeed();
        boxSetStationsFeed.startFeed();
        premiumInfoFeed.startFeed();
        return startupFeeds;
    }

    /**
     * Also stops the app's feeds that update in the background.
     */
    @Override
    public void clean() {
        super.clean();
        for (Feed feed : Arrays.asList(showsFeed, appStationsFeed, blocksFeed, allStationsFeed, boxSetStationsFeed, premiumInfoFeed, currentStationFeed)) {
            feed.stopFeed();
        }
    }

    /**
     * The live service's next and previous step through the app's stations, as car mode does.
     */
    @Override
    public void stepStation(int step) {
        if (step > 0) {
            StationManager.getInstance().next();
        } else {
            StationManager.getInstance().previous();
        }
    }

    /**
     * Follows what a station plays, also while it is stopped.
     */
    public void startNowPlayingStoppedFeed(String url) {
        currentStationFeed.stopFeed();
        currentStationFeed.setUrl(url);
        currentStationFeed.setUpdateInterval(30);
        currentStationFeed.setMaxLoadErrors(3);
        currentStationFeed.addObserver(this);
        currentStationFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == globalConfigFeed) {
            SearchPageManager.getInstance().setEnabled(globalConfigFeed.getValue(APIManager.getBaseAppId(), "searchEnabled"),
                    globalConfigFeed.getValue(APIManager.getBaseAppId(), "showsSearchEnabled"));
            VideoManager.getInstance().setEnabled(globalConfigFeed.getValue(APIManager.getBaseAppId(), "videoEventsEnabled"));
            if (VideoManager.getInstance().isEnabled()) {
                VideoManager.getInstance().startVideoEventsFeed();
            }
        } else if (observable == currentStationFeed || observable == appStationsFeed) {
            setCurrentStationInfo();
        }
    }

    /**
     * Hands on-demand events to the listening progress, remembers the episode last played, and
     * shows an in-stream ad's page when the stream's metadata cues one.
     */
    private final AudioEventListener audioEventListener = new AudioEventListener() {
        @Override
        public void audioEventReceived(AudioEvent event) {
            ListeningManager.getInstance().audioEventReceived(event);
            if (event.type == AudioEvent.AudioType.ON_DEMAND && event.state == PlayerState.PLAYING
                    && playlistIdx >= 0 && playlistIdx < playlist.size()) {
                settings.set(LAST_PLAYED_ON_DEMAND, new Gson().toJson(playlist.get(playlistIdx)));
                settings.saveAsync();
            }
            if (event.state == PlayerState.METADATA && event.data != null) {
                showInStreamAd(event.data.getString("icy"));
            }
        }
    };

    /**
     * An ad's cue in the stream's ICY metadata (adw_ad='true') gives its length
     * (durationMilliseconds) and the feed of its page (StreamUrl).
     */
    private void showInStreamAd(String metadata) {
        String url = getMetadataValue(metadata, "StreamUrl");
        if (!"true".equals(getMetadataValue(metadata, "adw_ad")) || url == null || url.isEmpty()) {
            return;
        }
        int durationMs = 0;
        try {
            durationMs = Integer.parseInt(getMetadataValue(metadata, "durationMilliseconds"));
        } catch (NumberFormatException e) {
            Log.e("In-stream ad without its length: " + metadata);
        }
        Intent intent = new Intent(this, InStreamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("durationMilliseconds", durationMs + InStreamActivity.INSTREAM_AD_PADDING_MS);
        startActivity(intent);
    }

    private static String getMetadataValue(String metadata, String key) {
        int start = metadata == null ? -1 : metadata.indexOf(key + "='");
        if (start < 0) {
            return null;
        }
        start += key.length() + 2;
        int end = metadata.indexOf("';", start);
        return end < 0 ? metadata.substring(start) : metadata.substring(start, end);
    }

    //endregion

    //region Language

    /**
     * The text of the config's "text" group; without it a string resource of the same name, else
     * the key itself.
     */
    public String getLanguageString(String key) {
        String text = config != null ? config.getValue("text", key) : null;
        if (text == null) {
            int resId = getResources().getIdentifier(key, "string", getPackageName());
            text = resId != 0 ? getString(resId) : key;
        }
        return text;
    }

    /**
     * A label followed by its accessibility suffix, such as "Home" and "tab".
     */
    public String getLanguageString(String key, String suffixKey) {
        return getLanguageString(key) + " " + getLanguageString(suffixKey);
    }

    public void sendAccessibilityEvent(String text) {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }

    //endregion

    //region App and brand

    public boolean isAppInitialised() {
        return frameworkInitialised;
    }

    public boolean isAggregator() {
        return "aggregator".equalsIgnoreCase(initFeed.settingsItem.appType);
    }

    public boolean isUnityApp() {
        return "unity".equalsIgnoreCase(initFeed.settingsItem.appType);
    }

    public Class<? extends Activity> getMainActivityClass() {
        return isAggregator() ? MainAggregatorActivity.class : MainActivity.class;
    }

    private StationItem getFirstStation() {
        return initFeed.getStation(0);
    }

    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The colour a quarter darker, as backgrounds behind white text use it.
     */
    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
    }

    public int getAppColor() {
        String color = initFeed.brandItem.getColor();
        if (color == null && getFirstStation() != null) {
            color = getFirstStation().getColor();
        }
        return parseColor(color, Color.DKGRAY);
    }

    /**
     * The app colour at half opacity, for disabled buttons.
     */
    public int getAppSemiColor() {
        return (getAppColor() & 0x00FFFFFF) | 0x80000000;
    }

    public int getAppBackgroundColor() {
        return darker(getAppColor());
    }

    public String getBrandName() {
        return initFeed.brandItem.getName() != null ? initFeed.brandItem.getName() : getLanguageString("appName");
    }

    public String getHeaderLogoUrl() {
        if (initFeed.brandItem.getWhiteLogoImageUrl() != null || getFirstStation() == null) {
            return initFeed.brandItem.getWhiteLogoImageUrl();
        }
        return getFirstStation().getHeaderLogoUrl();
    }

    public String getSplashLogoUrl() {
        if (initFeed.brandItem.getSplashLogoImageUrl() != null || getFirstStation() == null) {
            return initFeed.brandItem.getSplashLogoImageUrl();
        }
        return getFirstStation().getSplashLogoUrl();
    }

    public String getTermsUrl() {
        if (initFeed.brandItem.getTermsUrl() != null || getFirstStation() == null) {
            return initFeed.brandItem.getTermsUrl();
        }
        return getFirstStation().getTermsUrl();
    }

    public String getPrivacyUrl() {
        if (initFeed.brandItem.getPrivacyUrl() != null || getFirstStation() == null) {
            return initFeed.brandItem.getPrivacyUrl();
        }
        return getFirstStation().getPrivacyUrl();
    }

    public boolean displayGdprConsentMessage() {
        return initFeed.settingsItem.adswizzGdpr && !settings.contains("gdprConsent");
    }

    public boolean isPromoDisplayed() {
        return promoDisplayed;
    }

    public void setPromoDisplayed(boolean promoDisplayed) {
        this.promoDisplayed = promoDisplayed;
    }

    public void share(Activity activity, String subject, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, url == null || text.contains(url) ? text : text + " " + url);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public void rateThisApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.e("No app store: " + e.getMessage());
        }
    }

    public void logAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        Log.d("Memory: used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of " + runtime.maxMemory() / 1024 + " KB");
    }

    //endregion

    //region Stations

    /**
     * The station last played, else the config's deep link default, else the first.
     */
    public StationItem getDefaultStation() {
        StationItem station = initFeed.getStation(settings.getString("lastPlayedStationId"));
        if (station == null) {
            station = initFeed.getStation(globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
        }
        return station != null ? station : getFirstStation();
    }

    /**
     * The app's featured stations, in the order of its station list.
     */
    public java.util.ArrayList<StationListItem> getFeaturedStations() {
        java.util.ArrayList<StationListItem> featured = new java.util.ArrayList<>();
        for (StationItem station : initFeed.getFeaturedStationsByApp(appStationsFeed.getStationListItems())) {
            featured.add(appStationsFeed.getStationListItem(station.getRootAttribute("id")));
        }
        return featured;
    }

    /**
     * Finds the current station's entry in the station lists, with what it plays now.
     */
    public void setCurrentStationInfo() {
        if (currentStation == null) {
            currentStationListItem = null;
            return;
        }
        StationListItem item = appStationsFeed.getStationListItem(currentStation.getRootAttribute("id"));
        if (item == null) {
            item = currentStationFeed.getStationListItem(currentStation.getRootAttribute("id"));
        }
        currentStationListItem = item;
    }

    public boolean isCurrentStationAppStation() {
        return currentStation != null && appStationsFeed.getStationListItem(currentStation.getRootAttribute("id")) != null;
    }

    public boolean isCurrentStationNextPreviousSupported() {
        return isCurrentStationAppStation() && appStationsFeed.getStationListItems().size() > 1;
    }

    public NowPlayingItem getNowPlayingItem() {
        setCurrentStationInfo();
        return currentStationListItem != null ? currentStationListItem.toNowPlayingItem() : null;
    }

    public String getCurrentStationName() {
        return currentStation != null ? currentStation.getRootAttribute("name") : getBrandName();
    }

    public String getCurrentStationPlaylistUrl() {
        return currentStationListItem != null ? currentStationListItem.stationPlaylistUrl : null;
    }

    public String getCurrentStationStudioEmail() {
        if (currentStation != null && currentStation.getStudioEmail() != null) {
            return currentStation.getStudioEmail();
        }
        return currentStationListItem != null ? currentStationListItem.stationStudioEmail : null;
    }

    public String getCurrentBrandName() {
        return currentStationListItem != null && currentStationListItem.getBrand() != null ? currentStationListItem.getBrandName() : getBrandName();
    }

    public int getCurrentStationColor() {
        return currentStation != null ? parseColor(currentStation.getColor(), getAppColor()) : getAppColor();
    }

    public int getCurrentStationBackgroundColor() {
        return darker(getCurrentStationColor());
    }

    public int getStationColor(String stationId) {
        StationItem station = initFeed.getStation(stationId);
        return station != null ? parseColor(station.getColor(), getAppColor()) : getAppColor();
    }

    public String getStationHeaderLogoUrl(String stationId) {
        StationItem station = initFeed.getStation(stationId);
        return station != null ? station.getHeaderLogoUrl() : getHeaderLogoUrl();
    }

    public int getAppIdNo() {
        return currentStationListItem != null ? currentStationListItem.stationAppId : 0;
    }

    public int getStationIdNo() {
        return currentStationListItem != null ? currentStationListItem.stationId : 0;
    }

    //endregion

    //region User

    public boolean isUserLoggedIn() {
        return settings.contains("userIdv9");
    }

    public String getLoggedInUserId() {
        return settings.getString("userIdv9");
    }

    public boolean isUserLogInRequired() {
        return initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED;
    }

    public void setSkippedSession(boolean skippedSession) {
        this.skippedSession = skippedSession;
    }

    /**
     * Null when none is held or it has expired.
     */
    public String getAuthorizationToken() {
        long expiry = settings.getLong(AUTHORIZATION_EXPIRY);
        if (!settings.contains(AUTHORIZATION_TOKEN) || (expiry > 0 && expiry * 1000 < System.currentTimeMillis())) {
            return null;
        }
        return settings.getString(AUTHORIZATION_TOKEN);
    }

    /**
     * Keeps a token the server sends; answers without one leave the held token as it is.
     */
    public void setAuthorizationInfo(String token, String warning, long expiry) {
        if (warning != null) {
            Log.e("Authorization warning: " + warning);
        }
        if (token != null) {
            settings.set(AUTHORIZATION_TOKEN, token);
            settings.set(AUTHORIZATION_EXPIRY, expiry);
            settings.save();
        }
    }

    public void clearAuthorizationToken() {
        settings.delete(AUTHORIZATION_TOKEN);
        settings.delete(AUTHORIZATION_EXPIRY);
        settings.save();
    }

    public String getLoginRedirectUrl() {
        return loginRedirectUrl;
    }

    public void setLoginRedirectUrl(String loginRedirectUrl) {
        this.loginRedirectUrl = loginRedirectUrl;
    }

    public boolean isAppPremium() {
        return initFeed.settingsItem.isPremiumEnabled;
    }

    public boolean isUserPremium() {
        return initFeed.isUserPremium();
    }

    public boolean isUserLapsedPremium() {
        return initFeed.isUserPremiumLapsed();
    }

    /**
     * A free trial is for those who never had premium.
     */
    public boolean isTrialAvailable() {
        return !isUserLapsedPremium();
    }

    //endregion

    //region Audio preview

    /**
     * Whether logged-out users may hear a login-only station for a while.
     */
    public boolean isAudioPreviewEnabled() {
        return initFeed.settingsItem.audioPreviewLength > 0 && !isUserLoggedIn();
    }

    /**
     * Plays a login-only station for the preview length, then stops it and asks to log in.
     */
    public void startAudioPreview(StationItem station) {
        StationManager.getInstance().play(station);
        postLoginStation = station;
        audioPreviewPlaying = true;
        handler.removeCallbacks(audioPreviewExpiry);
        handler.postDelayed(audioPreviewExpiry, initFeed.settingsItem.audioPreviewLength * 1000L);
    }

    public void stopAudioPreviewAudioMessage() {
        handler.removeCallbacks(audioPreviewExpiry);
        audioPreviewPlaying = false;
    }

    private final Runnable audioPreviewExpiry = new Runnable() {
        @Override
        public void run() {
            if (audioPreviewPlaying && !isUserLoggedIn()) {
                audioPreviewPlaying = false;
                stopStreaming();
                Intent intent = new Intent(ListenMainApplication.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromStation", true);
                intent.putExtra("audioPreviewIncentiveText", initFeed.settingsItem.audioPreviewExpiryText);
                startActivity(intent);
            }
        }
    };

    //endregion

    //region On demand

    public void playAudible(AudibleItem audible) {
        playAudibleOnDemand(audible.toAudibleOnDemandItem());
    }

    public void playAudibleOnDemand(AudibleOnDemandItem audible) {
        if (isPlaying()) {
            stopStreaming();
        }
        stopOnDemand();
        playlist.clear();
        playlist.add(audible);
        playlistIdx = 0;
        initOnDemand(playlist, 0, false);
        startOnDemand(0);
    }

    public void restartAudibleOnDemand(int idx, boolean play) {
        playlistIdx = idx;
        initOnDemand(playlist, idx, false);
        if (play) {
            startOnDemand(0);
        }
    }

    public AudibleOnDemandItem retrieveLastPlayedOnDemand() {
        if (!settings.contains(LAST_PLAYED_ON_DEMAND)) {
            return null;
        }
        try {
            return new Gson().fromJson(settings.getString(LAST_PLAYED_ON_DEMAND), AudibleOnDemandItem.class);
        } catch (Exception e) {
            return null;
        }
    }

    //endregion

    //region Sleep timer

    public void sleep(int seconds) {
        sleepTimerSecondsRemaining = seconds;
        handler.removeCallbacks(sleepTick);
        handler.postDelayed(sleepTick, 1000);
    }

    public void sleepCancel() {
        handler.removeCallbacks(sleepTick);
        sleepTimerSecondsRemaining = -1;
    }

    private final Runnable sleepTick = new Runnable() {
        @Override
        public void run() {
            sleepTimerSecondsRemaining--;
            if (sleepTimerSecondsRemaining > 0) {
                handler.postDelayed(this, 1000);
                return;
            }
            sleepTimerSecondsRemaining = -1;
            if (isPlaying()) {
                stopStreaming();
            }
            if (isOnDemandPlaying() && !isOnDemandPaused()) {
                pauseResumeOnDemand();
            }
        }
    };

    //endregion
}
