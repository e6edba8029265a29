package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the requesting of adverts and data from the advert service
 *
 */
public class AimAdvertFeed extends JSONFeed implements Observer {
    private static final String TAG = "AimAdvertFeed";

    private static final int DEFAULT_DAILY_THROTTLE = 100;
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;
    private static final int DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Advert data requests use 3 s timeouts. Audio requests get 5 s by default, and those can be
     * changed through the setters below.
     */
    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_LOAD_TIMEOUT_MS = 3000;

    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS = 5000;
    private int advertCacheResourceId;

    // The ad units
    private JSONArray adUnitsJSON = null;
    private ArrayList<AimAdvertAdUnit> adUnits = new ArrayList<>();

    // An audio feed
    private AudioFeed audioFeed = new AudioFeed();

    private int aimAdvertAudioConnectTimeout = AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS;
    private int aimAdvertAudioReadTimeout = AIM_ADVERT_AUDIO_READ_TIMEOUT_MS;
    private int aimAdvertAudioLoadTimeout = AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS;

    // Saved settings for the adverts
    public Settings adSettings = new Settings();

    public AimAdvertFeed() {
        // Set up the timeouts
        setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
        setLoadTimeout(AIM_ADVERT_LOAD_TIMEOUT_MS);
    }

    public AimAdvertFeed(Context context) {
        this();
        adSettings.load(context, "AimAdvertSettings");
    }

    public void setAimAdvertAudioConnectTimeout(int aimAdvertAudioConnectTimeout) {
        this.aimAdvertAudioConnectTimeout = aimAdvertAudioConnectTimeout;
    }

    public void setAimAdvertAudioReadTimeout(int aimAdvertAudioReadTimeout) {
        this.aimAdvertAudioReadTimeout = aimAdvertAudioReadTimeout;
    }

    public void setAimAdvertAudioLoadTimeout(int aimAdvertAudioLoadTimeout) {
        this.aimAdvertAudioLoadTimeout = aimAdvertAudioLoadTimeout;
    }

    @Override
    public void parseData(JSONObject data) {
        try {
            // Read before parsing so that, when "adUnits" is missing, observers are not notified
            // and the previous array is kept.
            adUnitsJSON = data.getJSONArray("adUnits");
            parseAdUnits(data);
            setChanged();
            notifyObservers(adUnitsJSON);
        } catch (JSONException e) {
            Log.e("AD", "JSONException: "+e.getMessage());
        }
    }

    @Override
    public void handleError(int errorCode) {
        // Load the offline data
        loadFromResourceSingleThread(context, advertCacheResourceId);
    }

    /**
     * Set the values needed for initiating the ad system
     */
    public void init(Context ctx) {
        // Same setup as load(Context, String, int), but with no URL and no fallback resource.
        adSettings.load(ctx, "AimAdvertSettings");
        this.context = ctx;
        setUpdateInterval(FEED_NO_UPDATE);
        setMaxLoadErrors(0);
        setCache(ctx, true);
        setHostType("advertHost");
    }

    /**
     * Load the data from the advert host
     * @return always true
     */
    public boolean load(Context ctx, String url, int advertCacheResourceId) {
        adSettings.load(ctx, "AimAdvertSettings");
        this.context = ctx;
        this.advertCacheResourceId = advertCacheResourceId;
        setUpdateInterval(FEED_NO_UPDATE);
        setMaxLoadErrors(0);
        setCache(ctx, true);
        setHostType("advertHost");

        setUrl(url);
        // When the network load fails, the bundled resource is used instead. The method returns
        // true either way.
        if(!load()) {
            // Load the offline data
            loadFromResourceSingleThread(ctx, advertCacheResourceId);
        }

        return true;
    }

    private void parseAdUnits(JSONObject data) {
        try {
            JSONArray adUnitsData = data.getJSONArray("adUnits");
            // If building a later unit throws, the list is left with only the units before it.
            adUnits.clear();
            for (int i = 0; i < adUnitsData.length(); i++) {
                AimAdvertAdUnit adUnit = new AimAdvertAdUnit(adUnitsData.getJSONObject(i));
                adUnits.add(adUnit);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Get all of the ad units
     * @return all AimAdvertAdUnits
     */
    public ArrayList<AimAdvertAdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * The first advert of the ad units that is due now by its dates, time, days, gap and daily
     * count. It is counted as displayed. Null when none is due.
     */
    public AimAdvert getDueAdvert() {
        for (AimAdvertAdUnit adUnit : adUnits) {
            for (AimAdvert advert : adUnit.getAdverts()) {
                if (advert.isValid(adSettings, true)) {
                    return advert;
                }
            }
        }
        return null;
    }

    /**
     * Returns all valid (i.e., dates and times etc. currently valid just by looking
     * at the data and not taking into account counters/repeat intervals etc.)
     * adverts for a particular ad unit type
     */
    @Deprecated
    public JSONArray getAdvertsByType(String adUnitType) {
        // Reads the raw JSON array, not adUnits. It returns the valid adverts of the first unit
        // whose type matches, which may be empty, and null only when nothing matches.
        if (adUnitType != null && adUnitsJSON != null) {
            for (int i = 0; i < adUnitsJSON.length(); i++) {
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("type").equals(adUnitType)) {
                        return getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException je) {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Returns a single valid (i.e., dates and times etc. currently valid just by
     * looking at the data and not taking into account counters/repeat intervals
     * etc.) advert for a particular ad unit type
     */
    @Deprecated
    public JSONObject getRandomAdvertByType(String adUnitType) {
        if (adUnitType != null && adUnitsJSON != null) {
            for (int i = 0; i < adUnitsJSON.length(); i++) {
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("type").equals(adUnitType)) {
                        // A matching unit with no valid adverts does not end the search, so a
                        // later unit of the same type can still supply one.
                        JSONArray validAds = getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                        if (validAds != null && validAds.length() > 0) {
                            if (validAds.length() == 1) {
                                return validAds.getJSONObject(0);
                            } else {
                                // Chosen uniformly from the valid adverts. A new Random is made on
                                // each call.
                                return validAds.getJSONObject(new Random().nextInt(validAds.length()));
                            }
                        }
                    }
                } catch (JSONException je) {
                }
            }
        }
        return null;
    }

    /**
     * Returns all valid (i.e., dates and times etc. currently valid just by looking
     * at the date and not taking into account counters/repeat intervals etc.)
     * adverts for a particular ad unit id
     */
    @Deprecated
    public JSONArray getAdvertsById(String id) {
        if (id != null && adUnitsJSON != null) {
            for (int i = 0; i < adUnitsJSON.length(); i++) {
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("id").equals(id)) {
                        return getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException je) {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Returns a single valid (i.e., dates and times etc. currently valid just by
     * looking at the data and not taking into account counters/repeat intervals
     * etc.) advert for a particular ad unit id
     */
    @Deprecated
    public JSONObject getRandomAdvertById(String id) {
        if (id != null && adUnitsJSON != null) {
            for (int i = 0; i < adUnitsJSON.length(); i++) {
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("id").equals(id)) {
                        JSONArray validAds = getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                        if (validAds != null && validAds.length() > 0) {
                            if (validAds.length() == 1) {
                                return validAds.getJSONObject(0);
                            } else {
                                return validAds.getJSONObject(new Random().nextInt(validAds.length()));
                            }
                        }
                    }
                } catch (JSONException je) {
                }
            }
        }
        return null;
    }

    /**
     * Take an array of adverts and return all adverts which are currently valid
     * (i.e., dates and times etc. currently valid just by looking at the data
     * and not taking into account counters/repeat intervals etc.)
     */
    @Deprecated
    public JSONArray getValidAds(JSONArray ads) {
        // Never null. Entries that are not objects are skipped.
        JSONArray validAds = new JSONArray();
        if (ads != null && ads.length() > 0) {
            for (int i = 0; i < ads.length(); i++) {
                try {
                    JSONObject ad = ads.getJSONObject(i);
                    if (isAdvertValid(ad, false)) {
                        validAds.put(ad);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return validAds;
    }

    /**
     * Set the last displayed time for an ad
     */
    private void setAdvertDisplayTime(JSONObject ad) {
        if (ad != null) {
            try {
                String id = ad.getString("id");
                // Stored in seconds, matching the minimumAdGap check.
                adSettings.set(id + "LastDisplayTime", new Date().getTime() / 1000);
                adSettings.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check if a single advert is currently valid (i.e., dates and times etc.
     * currently valid)
     */
    public boolean isAdvertValid(JSONObject advert) {
        return isAdvertValid(advert, true);
    }

    /**
     * Check if a single advert is currently valid (i.e., dates and times etc.
     * currently valid)
     */
    public boolean isAdvertValid(JSONObject advert, boolean shouldSetAdDisplayParams) {
        if (advert != null) {
            boolean shouldPlayAd = true;
            Date currDate;
            String id;
            long timesDisplayedToday;
            long lastDisplayDay;
            long today;
            try {
                currDate = new Date();
                // If the advert has no "id", this throws to the outer catch, and the advert counts
                // as valid with no throttling or gap check.
                id = advert.getString("id");
                timesDisplayedToday = adSettings.getLong(id + "NoOfDisplaysToday");
                // The day and the display count are both kept per advert id, so one advert's
                // display does not start another's day. A value of -1 is treated below as "not yet
                // recorded".
                lastDisplayDay = adSettings.getLong(id + "LastDisplayDay");

                // Whole days since the epoch in UTC, not local midnight: 1,700,000,000,000 ms /
                // 86,400,000 gives day 19675. Changing the day number is what resets the daily
                // count.
                today = currDate.getTime() / DAY_MS;

                // The trailing 'Z' is matched as a literal, so the start and end dates are read as
                // UTC only because of the time zone set below.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
                df.setTimeZone(TimeZone.getTimeZone("utc"));

                try {
                    // getString throws when a key is missing, so a missing start or end date skips
                    // both date checks. A date that fails to parse escapes to the outer catch and
                    // returns the result reached so far.
                    String startTime = advert.getString("startDate");
                    String endTime = advert.getString("endDate");
                    if (startTime != null) {
                        if (currDate.before(df.parse(startTime))) {
                            shouldPlayAd = false;
                        }
                    }
                    if (endTime != null) {
                        if (currDate.after(df.parse(endTime))) {
                            shouldPlayAd = false;
                        }
                    }
                } catch (JSONException je) {
                }
                try {
                    JSONObject timeObj = advert.getJSONObject("time");
                    if (timeObj != null) {
                        if (!isTimeValid(timeObj)) {
                            shouldPlayAd = false;
                        }
                    }
                } catch (JSONException je) {
                }
                try {
                    String daysString = advert.getString("days");
                    if (daysString != null) {
                        if (!isDayValid(daysString)) {
                            shouldPlayAd = false;
                        }
                    }
                } catch (JSONException je) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                return shouldPlayAd;
            }
            if (shouldPlayAd) {
                try {
                    long minimumGap = DEFAULT_MINIMUM_AD_GAP; // Get the min seconds between plays -- default = 0 -- "minimumAdGap"
                    if (advert.has("minimumAdGap")) {
                        String minimumAdGap = advert.getString("minimumAdGap");
                        minimumGap = Long.valueOf(minimumAdGap);
                    }
                    long lastAdDisplayTime = adSettings.getLong(id + "LastDisplayTime");
                    if (lastAdDisplayTime != -1) {
                        // Both sides are in seconds. With a last display at 1000 and a
                        // minimumAdGap of 300, the advert is held back until second 1300.
                        if ((currDate.getTime() / 1000) < (lastAdDisplayTime + minimumGap)) {
                            shouldPlayAd = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (shouldPlayAd) {
                try {
                    // Get the daily throttle -- default = 100 -- "dailyThrottle"
                    int dailyThrottle = DEFAULT_DAILY_THROTTLE;
                    if (advert.has("dailyThrottle")) {
                        String dailyThrottleString = advert.getString("dailyThrottle");
                        dailyThrottle = Integer.valueOf(dailyThrottleString);
                    }
                    // It's a new day
                    if ((timesDisplayedToday == -1) || (lastDisplayDay == -1) || (lastDisplayDay != today)) {
                        timesDisplayedToday = 0;
                    }
                    // The count is increased before the comparison, so a throttle of 100 allows
                    // 100 displays a day and rejects the 101st.
                    timesDisplayedToday++;
                    // Throttle the ad
                    if (timesDisplayedToday > dailyThrottle) {
                        shouldPlayAd = false;
                    }
                } catch (Exception e) {
                }
            }
            // Counters are only written for an advert that passes. The listing methods pass false,
            // so filtering adverts never counts as a display.
            if (shouldSetAdDisplayParams) {
                if (shouldPlayAd) {
                    try {
                        // Update the times and days (only if set to do so)
                        setAdvertDisplayTime(advert);
                        adSettings.set(id + "NoOfDisplaysToday", timesDisplayedToday);
                        adSettings.set(id + "LastDisplayDay", today);
                        adSettings.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return shouldPlayAd;
        } else {
            // A null advert is reported as valid.
            return true;
        }
    }

    /**
     * Returns true if the local time is currently between the start and end times
     *
     * @param time - a key-value JSONObject with start and end keys
     * @return true if current time is between start and end times
     */
    private boolean isTimeValid(JSONObject time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
            int startTime = Integer.valueOf(time.getString("start").replace(":", ""));
            int endTime = Integer.valueOf(time.getString("end").replace(":", ""));
            int localTime = Integer.valueOf(sdf.format(new Date()));
            // Times are compared as HHmm integers: "09:30" becomes 930 and "17:00" becomes 1700,
            // so 12:05 (1205) passes, and both ends are inclusive. A window whose end is earlier
            // than its start never matches.
            if (localTime >= startTime && localTime <= endTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the local day is within the days specified
     *
     * @param daysString - a string listing the valid days
     * @return true if current day is within in the daysString
     */
    private boolean isDayValid(String daysString) {

        // Get current day (1 = Sunday, 2 = Monday, 3 = Tuesday, 4 = Wednesday, 5 = Thursday, 6 = Friday, 7 = Saturday)
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        String day = null;
        switch (today) {
            case Calendar.SUNDAY:
                day = "sun";
                break;
            case Calendar.MONDAY:
                day = "mon";
                break;
            case Calendar.TUESDAY:
                day = "tue";
                break;
            case Calendar.WEDNESDAY:
                day = "wed";
                break;
            case Calendar.THURSDAY:
                day = "thu";
                break;
            case Calendar.FRIDAY:
                day = "fri";
                break;
            case Calendar.SATURDAY:
                day = "sat";
                break;
        }
        // This is a substring match, so "monday,fri" also matches "mon".
        return daysString.contains(day);
    }

    /**
     * Request audio to be loaded
     *
     * @param urlString - address of the audio
     */
    public void requestAudio(String urlString) {
        Log.d(TAG, "requestAudio(" + urlString + ")");
        // Stopped first so an earlier request cannot deliver its result into this one.
        audioFeed.stopFeed();
        if (context != null) {
            // Check if it is available in the cache
            audioFeed.setUrl(urlString);
            audioFeed.setMaxLoadErrors(0);
            audioFeed.setUpdateInterval(FEED_NO_UPDATE);
            // The audio timeouts are read here, so the setters only affect later requests.
            audioFeed.setConnectTimeout(aimAdvertAudioConnectTimeout);
            audioFeed.setReadTimeout(aimAdvertAudioReadTimeout);
            audioFeed.setLoadTimeout(aimAdvertAudioLoadTimeout);
            // Registered on every request and removed in update(), so each request produces at
            // most one notification.
            audioFeed.addObserver(this);
            audioFeed.setCache(context, true);
            audioFeed.startFeed();
        } else {
            // With no context the audio is not fetched, and observers receive the URL itself
            // instead of a cached path.
            setChanged();
            notifyObservers(urlString);
        }
    }

    /**
     * Implement the update method of the Observer pattern
     *
     * @param observable -- The observable that is notifying
     * @param data -- The data object being returned
     */
    @Override
    public void update(Observable observable, Object data) {

        // AudioFeed
        if (observable == audioFeed) {
            Log.d(TAG, "observable == audioFeed");
            audioFeed.deleteObserver(this);
            // Only a String counts as a path. Any other result is passed on as null.
            if (data.getClass() == String.class) {
                String audioPath = (String) data;
                setChanged();
                notifyObservers(audioPath);
            } else { // Failed to get the audio path
                Log.e(TAG, "Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);
            }
        }
    }

}
