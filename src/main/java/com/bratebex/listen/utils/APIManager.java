/*
 * Static helpers that build the API's request URLs and one JSON body from the api_url string
 * resource plus fixed paths. Most methods concatenate strings and pass caller text through encode,
 * while numeric ids, flags and the station list name are appended as they are. getAppId also gives
 * MigrationManager and MigrationPromoManager the id they look up in their segments.
 * setDefaultPostValues fills a form body rather than returning a string.
 */
package com.bratebex.listen.utils;

import android.location.Location;
import android.net.Uri;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.utils.Installation;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Builds the URLs and bodies of the content and account API. The API's address is the api_url
 * setting.
 */
public class APIManager {

    private static final String BASE_APP_ID = "listen";
    private static final String APP_ID = "listen_android";

    private static String getBaseUrl() {
        return ListenMainApplication.getInstance().getString(R.string.api_url);
    }

    /**
     * A null value becomes empty, and Uri.encode escapes reserved characters; for example "a b&c"
     * becomes "a%20b%26c", so it cannot break the query.
     */
    private static String encode(String value) {
        return Uri.encode(value != null ? value : "");
    }

    /**
     * The app's scope in the global config.
     */
    public static String getBaseAppId() {
        return BASE_APP_ID;
    }

    public static String getAppId() {
        return APP_ID;
    }

    public static String getGlobalConfigUrl() {
        return getBaseUrl() + "/globalconfig.xml";
    }

    public static String getShowsUrl() {
        return getBaseUrl() + "/shows.json";
    }

    public static String getBlocksUrl() {
        return getBaseUrl() + "/blocks.json";
    }

    /**
     * @param list "app", "all" or "boxset"
     */
    public static String getStationsUrl(String list) {
        // list is appended unescaped, so it must already be a plain path segment such as "all",
        // giving ".../stations/all.json".
        return getBaseUrl() + "/stations/" + list + ".json";
    }

    /**
     * The station list entry of one station, with what it is playing now.
     */
    public static String getNowPlayingStationsUrl(StationItem station) {
        // The station's root id attribute is escaped, since it comes from feed data and not from a
        // fixed value.
        return getBaseUrl() + "/stations/now/" + encode(station.getRootAttribute("id")) + ".json";
    }

    public static String getAudiblesUrl(ShowItem show) {
        // show.id is an int, so it needs no escaping; an id of 42 gives ".../audibles/42.json".
        return getBaseUrl() + "/audibles/" + show.id + ".json";
    }

    /**
     * @param userId "-1" when nobody is logged in
     */
    public static String getInitUrl(Location location, String userId) {
        String url = getBaseUrl() + "/init.xml?appid=" + APP_ID + "&userId=" + encode(userId);
        if (location != null) {
            // Latitude and longitude are joined with a comma as plain decimals, for example 52.37
            // and 4.89 give "&location=52.37,4.89".
            url += "&location=" + location.getLatitude() + "," + location.getLongitude();
        }
        return url;
    }

    /**
     * The page that opens the user's web session.
     */
    public static String getWebSessionUrl() {
        return getBaseUrl() + "/account/session";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/account/login";
    }

    public static String getLogoutUrl(String userId) {
        return getBaseUrl() + "/account/logout?userId=" + encode(userId);
    }

    public static String getRegisterUrl() {
        return getBaseUrl() + "/account/register";
    }

    public static String getVerifyUrl(String email) {
        return getBaseUrl() + "/account/verify?email=" + encode(email);
    }

    public static String getResetUrl(String email) {
        return getBaseUrl() + "/account/reset?email=" + encode(email);
    }

    public static String getSettingsSaveUrl(String userId, boolean newsletter, boolean spam, boolean terms) {
        // Each flag is sent as 1 or 0; newsletter true, spam false and terms true give
        // "&newsletter=1&spam=0&terms=1".
        return getBaseUrl() + "/account/settings?userId=" + encode(userId) + "&newsletter=" + (newsletter ? 1 : 0)
                + "&spam=" + (spam ? 1 : 0) + "&terms=" + (terms ? 1 : 0);
    }

    /**
     * Adds the device id and, when known, the location ("lat,lon") to a form post.
     */
    public static void setDefaultPostValues(Location location, FormBody.Builder builder) {
        builder.add("udid", Installation.id(ListenMainApplication.getInstance()));
        if (location != null) {
            builder.add("location", location.getLatitude() + "," + location.getLongitude());
        }
    }

    public static String getPremiumStatusUrl() {
        return getBaseUrl() + "/premium/status";
    }

    public static String getPremiumInfoUrl() {
        return getBaseUrl() + "/premium/info.json";
    }

    /**
     * Without a type this is the collection URL that SubscriptionsManager posts new subscriptions
     * to.
     */
    public static String getSubscriptionsUrl() {
        return getBaseUrl() + "/subscriptions";
    }

    /**
     * With a type this is the list URL that the subscriptions feed loads.
     */
    public static String getSubscriptionsUrl(String type) {
        return getBaseUrl() + "/subscriptions?type=" + encode(type);
    }

    public static String getSubscriptionsUrl(String type, int id) {
        // The path form names one subscription, and SubscriptionsManager sends its DELETE here;
        // type "show" and id 42 give ".../subscriptions/show/42".
        return getBaseUrl() + "/subscriptions/" + encode(type) + "/" + id;
    }

    public static String getAddSubscriptionBody(String type, int seconds, String audibleType, int audibleId) {
        try {
            // value carries the seconds as a string while resourceId stays a number; ("show", 0,
            // "podcast", 42) yields type "show", value "0", resourceType "podcast" and resourceId
            // 42.
            return new JSONObject().put("type", type).put("value", String.valueOf(seconds))
                    .put("resourceType", audibleType).put("resourceId", audibleId).toString();
        } catch (JSONException e) {
            // If building the object throws, the body falls back to an empty JSON object rather
            // than null.
            return "{}";
        }
    }

    public static String getSearchStationsUrl(String query) {
        // Each search URL escapes the query; "rock & roll" is sent as "q=rock%20%26%20roll".
        return getBaseUrl() + "/search/stations?q=" + encode(query);
    }

    public static String getSearchPodcastsUrl(String query) {
        return getBaseUrl() + "/search/podcasts?q=" + encode(query);
    }

    public static String getSearchPodcastsEpisodesUrl(String query) {
        return getBaseUrl() + "/search/podcast-episodes?q=" + encode(query);
    }

    public static String getSearchShowsUrl(String query) {
        return getBaseUrl() + "/search/shows?q=" + encode(query);
    }

    public static String getSearchShowsEpisodesUrl(String query) {
        return getBaseUrl() + "/search/show-episodes?q=" + encode(query);
    }

    public static String getVideoEventsUrl() {
        // Loaded by VideoEventFeed, whose parser expects an "events" array at the top level.
        return getBaseUrl() + "/video/events.json";
    }
}
