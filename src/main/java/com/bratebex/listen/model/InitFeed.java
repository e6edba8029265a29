/*
 * Loads the app's startup XML feed and exposes what it parsed. startFeed attaches the current
 * authorization token, handleHeaders stores the token, warning and expiry the server sends back,
 * and parseData fills the station list, settings, ad call and brand objects through a SAX content
 * handler. After parsing, each station with several locations is pointed at the location saved in
 * location settings, or at its default. With a token present, a premium status feed is started
 * with this object observing it, and this feed's observers are notified only when that feed
 * reports back; without a token they are notified at once. The remaining methods are lookups over
 * the parsed stations and the premium status.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InitFeed extends Feed implements Observer {

    private static final String TAG = InitFeed.class.getSimpleName();

    // Targeted Ads
    private static final String TARGETED_ADS_ENABLED_PARAM = "aw_0_req.gdpr=true";

    /**
     * parseData hands these same four instances to the content handler, which fills them in place;
     * parseData itself never replaces or resets them.
     */
    public ArrayList<StationItem> stationItems = new ArrayList<>();
    public SettingsItem settingsItem = new SettingsItem();
    public AdCallItem adCallItem = new AdCallItem();
    public BrandItem brandItem = new BrandItem();
    /**
     * Set only when a parse reports a user id, so a later response without one keeps the earlier
     * value; isUserLoggedIn treats "-1" as logged out.
     */
    private String userId = null;
    public String popupMessage;
    public String toastMessage;
    public String popupMessageId;
    /**
     * Taken from the handler after a parse, or set to true when the parser or reading fails.
     */
    public boolean error = false;
    public PremiumStatusFeed premiumStatusFeed = new PremiumStatusFeed();
    /**
     * Nothing in this class sets it back to false, so after one successful parse it stays true
     * even if a later parse fails.
     */
    public boolean dataParsed = false;

    @Override
    public void startFeed() {
        // The token is read on every start, so each request carries the current one.
        Log.d(TAG, "startFeed() - InitFeed");

        // Pass through Authorization header
        String authorizationToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if(authorizationToken != null) {
            // With no token the header is removed, so one set for an earlier request is not sent
            // again.
            replaceHeader("Authorization", authorizationToken);
        } else {
            Log.d(TAG, "Deleting Authorization header");
            removeHeader("Authorization");
        }
        // The base class starts the request only after the header has been changed, which is why
        // this call comes last.
        super.startFeed();
    }

    @Override
    public void handleHeaders(Headers headers) {
        // A header that is missing gives a null token or warning. An expiry that is not a valid
        // long, such as "abc", gives 0.
        Log.d(TAG, "handleHeaders() - InitFeed");

        String authToken = null;
        String authWarning = null;
        long authExpiry = 0;

        // With null headers nothing is stored, so the previous authorization info stays in place.
        if(headers != null) {
            Log.d(TAG, "headers: " + headers.toString());
            authToken = (headers.get("X-Authorization") != null ? headers.get("X-Authorization") : null);
            authWarning = (headers.get("X-Warning") != null ? headers.get("X-Warning") : null);
            if(headers.get("X-Authorization-Expiry") != null) {
                try {
                    authExpiry = Long.parseLong(headers.get("X-Authorization-Expiry"));
                } catch (Exception e) {
                    authExpiry = 0;
                }
            }
            // Runs whenever headers exist, even if none of the three are present, so the stored
            // values are overwritten with null, null and 0.
            ListenMainApplication.getInstance().setAuthorizationInfo(authToken, authWarning, authExpiry);
        }
    }

    @Override
    public synchronized void parseData(InputSource data) {
        Log.d(TAG, "parseData()");

        String sId = null;

        // Initialize SAX Parser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // InitContentHandler matches tags on localName, which only a namespace-aware parser fills.
        spf.setNamespaceAware(true);
        SAXParser parser;
        try {
            parser = spf.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            InitContentHandler myHandler = new InitContentHandler(stationItems, settingsItem, adCallItem, brandItem);
            reader.setContentHandler(myHandler);
            reader.parse(data);
            popupMessage = myHandler.getPopupMessage();
            toastMessage = myHandler.getToastMessage();
            popupMessageId = myHandler.getPopupMessageId();
            // A user id in the response also stores 100 under "UsedSkips" and saves the app
            // settings at once.
            if(myHandler.getUserId() != null) {
                userId = myHandler.getUserId();
                ListenMainApplication app = ListenMainApplication.getInstance();
                app.settings.set("UsedSkips", 100);
                app.settings.save();
            }

            error = myHandler.getError();

            // Initialize the current station
            Settings settings = ListenMainApplication.getInstance().locationSettings;
            for(StationItem item : stationItems) {
                // Stations with a single location are left as parsed.
                if(item.hasMultipleLocations()) {
                    sId = item.getRootAttribute("id");
                    // If a station for this has been saved, we'll use that
                    if(settings.contains(sId)) {
                        String station = settings.getString(item.getRootAttribute("id"));
                        item.setCurrentStation(station);
                    } else {
                        // If no station is saved we'll just set the default station
                        item.setDefaultStation();
                    }
                }
            }
            // This is set only when parsing and station setup finish without a parser or I/O
            // exception, which sets error instead. Observers below are told either way.
            dataParsed = true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            error = true;
        }

        // Is the user logged in? --> Fetch the Premium status!
        if (ListenMainApplication.getInstance().getAuthorizationToken() != null) {
            // This object observes the premium status feed, and update() passes the notification
            // on. So observers of this feed hear about the parse only after premium status has
            // loaded, and they hear about it even when error is true.
            startPremiumStatusFeed(this);
        } else {
            // Not logged in: Just inform observers right away and be done with it!
            setChanged();
            notifyObservers(settingsItem);
        }

    }

    public void startPremiumStatusFeed(Observer observer) {
        Log.d(TAG, "startPremiumStatusFeed()");

        // Initialize PremiumStatusFeed
        premiumStatusFeed.stopFeed();
        premiumStatusFeed.setMaxLoadErrors(0);
        premiumStatusFeed.setUpdateInterval(-1);
        premiumStatusFeed.addObserver(observer);
        Log.d(TAG, "url:" + APIManager.getPremiumStatusUrl());
        premiumStatusFeed.setUrl(APIManager.getPremiumStatusUrl());
        premiumStatusFeed.startFeed();
    }

    /**
     * The array is a new container, but it holds the same StationItem objects as the list.
     */
    public StationItem[] getStations() {
        if(stationItems == null) {
            return null;
        }

        StationItem[] sArray = new StationItem[stationItems.size()];
        stationItems.toArray(sArray);
        return sArray;
    }

    /**
     * The whole list is scanned without stopping, so a later match replaces an earlier one. A
     * station matches on its own id, ignoring case, or on any of its locations. Example: item 0
     * has id "abc" and item 2 has a location "abc", so item 2 is returned.
     */
    public StationItem getStation(String stationId) {
        StationItem station = null;
        if(stationItems != null) {
            for(int a = 0; a < stationItems.size(); a++) {
                StationItem item = stationItems.get(a);
                if(item.getAttribute("id").equalsIgnoreCase(stationId)) {
                    station = item;
                }
                if(item.hasMultipleLocations()) {
                    if(item.getLocation(stationId) != null) {
                        station =item;
                    }
                }
            }
        }
        return station;
    }

    /**
     * An index of -1, or one equal to or above the size, gives null instead of an exception.
     */
    public StationItem getStation(int index) {
        if(index < stationItems.size() && index >= 0) {
            return stationItems.get(index);
        }
        return null;
    }

    /**
     * Unlike getStation(String), this checks only each station's own id, not its locations, and it
     * stops at the first match.
     */
    public boolean containsStation(String stationId) {
        boolean contains = false;
        if(stationItems != null) {
            for(int a = 0; a < stationItems.size(); a++) {
                StationItem item = stationItems.get(a);
                if(item.getAttribute("id").equalsIgnoreCase(stationId)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * With no matching root id, this returns the first station rather than null, and null only
     * when there are no stations. When several match, the last one wins.
     */
    public StationItem getRootStation(String stationId) {
        StationItem station = (stationItems != null && !stationItems.isEmpty()) ? stationItems.get(0) : null;
        if(stationItems != null) {
            for (int a = 0; a < stationItems.size(); a++) {
                StationItem item = stationItems.get(a);
                if (item.getRootAttribute("id").equalsIgnoreCase(stationId)) {
                    station = item;
                }
            }
        }
        return station;
    }

    /**
     * Same root id match as getRootStation, last match wins, but it returns null instead of the
     * first station when nothing matches.
     */
    public StationItem getRootStationForSplit(String stationId) {
        StationItem station = null;
        if(stationItems != null) {
            for (int a = 0; a < stationItems.size(); a++) {
                StationItem item = stationItems.get(a);
                if (item.getRootAttribute("id").equalsIgnoreCase(stationId)) {
                    station = item;
                }
            }
        }
        return station;
    }

    /**
     * Matches the root name ignoring case. Falls back to the first station, or null when there are
     * none, and the last match wins.
     */
    public StationItem getRootStationByName(String name) {
        StationItem station = (stationItems != null && !stationItems.isEmpty()) ? stationItems.get(0) : null;
        if(stationItems != null) {
            for(int a = 0; a < stationItems.size(); a++) {
                StationItem item = stationItems.get(a);
                if(item.getRootAttribute("name").equalsIgnoreCase(name)) {
                    station = item;
                }
            }
        }
        return station;
    }

    /**
     * Stations with no "app" attribute are skipped. The match ignores case, and the result keeps
     * list order.
     */
    public ArrayList<StationItem> getStationsByAppId(String appId) {
        ArrayList<StationItem> stationsByAppId = new ArrayList<>();

        for(int i = 0; i < stationItems.size(); i++) {
            StationItem item = stationItems.get(i);
            String app = item.getAttribute("app");
            if(app != null) {
                if(app.equalsIgnoreCase(appId)) {
                    stationsByAppId.add(item);
                }
            }
        }

        return stationsByAppId;
    }

    /**
     * Get the featured stations for the given station list items
     */
    public ArrayList<StationItem> getFeaturedStationsByApp(ArrayList<StationListItem> appStationListItems) {

        // Each code goes through getStation(String), so a location code resolves to its parent
        // station. A station is added once for every code that resolves to it, and the result
        // follows the order of the input list.
        ArrayList<StationItem> stations = new ArrayList<StationItem>();
        for(StationListItem stationListItem : appStationListItems) {
            StationItem stationItem = getStation(stationListItem.stationCode);
            if(stationItem != null && stationItem.isFeatured()) {
                stations.add(stationItem);
            }
        }
        return stations;
    }

    /**
     * True only when streamParams contains the parameter text somewhere in it; a null settings
     * item or null params gives false.
     */
    public boolean displayTargetedAds() {
        Log.d("TAR", "displayTargetedAds ()");
        if (settingsItem != null) {
            if (settingsItem.streamParams != null) {
                Log.d("TAR", "streamParams: " + settingsItem.streamParams);
                if (settingsItem.streamParams.contains(TARGETED_ADS_ENABLED_PARAM)) {
                    Log.d("TAR", "targetedAds: true");
                    return true;
                } else {
                    Log.d("TAR", "targetedAds: false");
                    return false;
                }
            } else {
                Log.d("TAR", "targetedAds: false");
                return false;
            }
        } else {
            Log.d("TAR", "targetedAds: false");
            return false;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A null id or the value "-1" both mean not logged in.
     */
    public boolean isUserLoggedIn() {
        return( userId != null && !userId.equals("-1") );
    }

    /**
     * Returns false until the premium status feed has produced an item.
     */
    public boolean isUserPremium() {
        PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();

        if(premiumStatusItem != null && premiumStatusItem.isPremium()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isUserPremiumLapsed() {
        PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();

        if(premiumStatusItem != null && premiumStatusItem.isLapsed()) {
            return true;
        } else {
            return false;
        }
    }

    public PremiumStatusItem getUserPremiumStatus() {
        return premiumStatusFeed.getPremiumStatusItem();
    }

    /**
     * Falls back to "Unknown" only when brandItem is null; a null code from the item is returned
     * as it is.
     */
    public String getBrandCode() {
        if(this.brandItem != null) {
            return this.brandItem.getCode();
        }

        return "Unknown";
    }

    public SignInIncentiveItem getSignInIncentiveItem() {
        if(this.settingsItem != null) {
            return this.settingsItem.signInIncentiveItem;
        }

        return null;
    }

    public boolean hasSignInIncentiveItem() {
        return(this.settingsItem != null && this.settingsItem.signInIncentiveItem != null);
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "update()");
        if(observable == premiumStatusFeed) {
            Log.d(TAG, "observable == premiumStatusFeed");

            try {
                Log.d(TAG, "premiumStatusItem: " + premiumStatusFeed.getPremiumStatusItem().toString());

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            setChanged();
            notifyObservers(settingsItem);
        }
    }
}
