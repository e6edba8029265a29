/*
 * Holds one advert built from a JSON object and decides whether it may be shown now. isValid
 * combines a UTC date range, a local time-of-day window, a weekday list, a minimum gap between
 * displays and a daily display cap. The last two are read from and written to Settings under keys
 * prefixed with the advert id, so every instance with the same id shares one set of counters. The
 * advert travels between Android components as a Parcelable, and the Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimAdvert implements Parcelable {

    private static final String TAG = "AimAdvert";

    /**
     * Milliseconds in one day, used to turn a timestamp into a UTC day index: 172800000 ms divided
     * by 86400000 gives day 2.
     */
    private static final int DAY_MS = 86400000;
    /**
     * Seconds; 0 means no gap is enforced when the JSON gives none.
     */
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;
    /**
     * Display cap per day used when the JSON gives no dailyThrottle.
     */
    private static final int DEFAULT_DAILY_THROTTLE = 100;

    private String title;
    private String id;
    private String startDate;
    private String endDate;
    private AimAdvertTime time;
    private String days;
    private String imageUrl;
    private String linkUrl;
    private String videoUrl;
    private String audioUrl;
    private String displayTime;
    private String minimumAdGap;
    private String dailyThrottle;
    private ArrayList<AimAdvertTrackingEvent> trackingEvents;
    private AimAdvertCompanion companion;

    public AimAdvert() {
    }

    /**
     * Every key is optional and kept as a raw string, to be parsed only in isValid. An exception
     * stops reading at that key: fields already read keep their values, the rest stay null, and
     * the error is dropped.
     */
    public AimAdvert(JSONObject advertObject) {
        try {
            if (advertObject.has("title"))
                title = advertObject.getString("title");
            if (advertObject.has("id"))
                id = advertObject.getString("id");
            if (advertObject.has("startDate"))
                startDate = advertObject.getString("startDate");
            if (advertObject.has("endDate"))
                endDate = advertObject.getString("endDate");
            if (advertObject.has("time"))
                time = new AimAdvertTime(advertObject.getJSONObject("time"));
            if (advertObject.has("days"))
                days = advertObject.getString("days");
            if (advertObject.has("imageUrl"))
                imageUrl = advertObject.getString("imageUrl");
            if (advertObject.has("linkUrl"))
                linkUrl = advertObject.getString("linkUrl");
            if (advertObject.has("videoUrl"))
                videoUrl = advertObject.getString("videoUrl");
            if (advertObject.has("audioUrl"))
                audioUrl = advertObject.getString("audioUrl");
            if (advertObject.has("displayTime"))
                displayTime = advertObject.getString("displayTime");
            if (advertObject.has("minimumAdGap"))
                minimumAdGap = advertObject.getString("minimumAdGap");
            if (advertObject.has("dailyThrottle"))
                dailyThrottle = advertObject.getString("dailyThrottle");
            if (advertObject.has("trackingEvents")) {
                JSONArray trackingEventsArray = advertObject.getJSONArray("trackingEvents");
                trackingEvents = new ArrayList<>();
                for (int i = 0; i < trackingEventsArray.length(); i++)
                    trackingEvents.add(new AimAdvertTrackingEvent(trackingEventsArray.getJSONObject(i)));
            }
            if (advertObject.has("companion"))
                companion = new AimAdvertCompanion(advertObject.getJSONObject("companion"));
        } catch (Exception e) {
        }
    }

    // Parcelling part
    private AimAdvert(Parcel in) {
        // Field order here mirrors writeToParcel one for one; reordering either side shifts every
        // later value.
        title = in.readString();
        id = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        time = in.readParcelable(AimAdvertTime.class.getClassLoader());
        days = in.readString();
        imageUrl = in.readString();
        linkUrl = in.readString();
        videoUrl = in.readString();
        audioUrl = in.readString();
        displayTime = in.readString();
        minimumAdGap = in.readString();
        dailyThrottle = in.readString();
        // A fresh list is created before reading, so trackingEvents is never null after
        // unparcelling.
        trackingEvents = new ArrayList<>();
        in.readList(trackingEvents, AimAdvertTrackingEvent.class.getClassLoader());
        companion = in.readParcelable(AimAdvertCompanion.class.getClassLoader());
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public boolean hasImage() {
        // Only null counts as absent; an empty string still reports true.
        return (imageUrl != null ? true : false);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasLink() {
        return (linkUrl != null ? true : false);
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean hasVideo() {
        return (videoUrl != null ? true : false);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasAudio() {
        return (audioUrl != null ? true : false);
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public AimAdvertCompanion getCompanion() {
        return companion;
    }

    /**
     * Returns whether the advert may be shown now and, when increaseDisplay is true and the answer
     * is yes, records this display. The date, time and day checks all run and any of them can
     * clear valid; the gap and daily-cap checks run only if valid is still true.
     */
    public boolean isValid(Settings settings, boolean increaseDisplay) {
        boolean valid = true;

        try {
            Date now = new Date();
            // Settings returns -1 for a missing key, which counts as never shown. Count, last
            // display time and last display day are all keyed per advert id.
            final long settingsNoOfDisplaysToday = settings.getLong(id + "NoOfDisplaysToday");
            final long settingsLastDisplayDay = settings.getLong(id + "LastDisplayDay");
            // Whole days since the epoch in UTC, compared with the stored day to decide whether
            // today's count still applies.
            final long currentDay = now.getTime() / DAY_MS;

            // Dates must look like 2000-01-01T12:00:00Z and are read as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            formatter.setTimeZone(TimeZone.getTimeZone("utc"));

            // No dates means permanent ad
            valid = true;

            if (startDate != null)
                if (now.before(formatter.parse(startDate))) {
                    valid = false;
                    Log.d(TAG, "now.before(startDate)");
                }

            if (endDate != null)
                if (now.after(formatter.parse(endDate))) {
                    valid = false;
                    Log.d(TAG, "now.after(endDate)");
                }

            if (time != null) {
                if (!isTimeValid(time)) {
                    valid = false;
                    Log.d(TAG, "isTimeValid(time) == false");
                }
            }

            if (days != null) {
                if (!isDayValid(days)) {
                    valid = false;
                    Log.d(TAG, "isDayValid(days) == false");
                }
            }

            if (valid) {
                try {
                    // Calculate minimum gap for ad in seconds
                    final long minimumAdGapSeconds = minimumAdGap == null ? DEFAULT_MINIMUM_AD_GAP : Long.valueOf(minimumAdGap);

                    // Load the last display time of this ad from the settings
                    final long settingsLastDisplayTimeSeconds = settings.getLong(id + "LastDisplayTime");
                    // Example: last shown at 1000 s with a 300 s gap, so at 1200 s it is too soon
                    // and at 1300 s it is allowed. A stored -1 means never shown.
                    if (settingsLastDisplayTimeSeconds != -1 && now.getTime() / 1000 < settingsLastDisplayTimeSeconds + minimumAdGapSeconds) {
                        valid = false;
                        Log.d(TAG, "minimumAdGap == false");
                    }
                } catch (Exception e) {
                }
            }

            // Starts from the stored count so it has a value even when the throttle block is
            // skipped.
            long noOfDisplaysToday = settingsNoOfDisplaysToday;

            if (valid) {
                try {
                    final int dailyThrottleMax = dailyThrottle == null ? DEFAULT_DAILY_THROTTLE : Integer.valueOf(dailyThrottle);
                    // The count restarts on a new day or when nothing was stored yet
                    noOfDisplaysToday = (settingsNoOfDisplaysToday != -1 && settingsLastDisplayDay != -1 && settingsLastDisplayDay == currentDay ? settingsNoOfDisplaysToday : 0) + 1;
                    if (noOfDisplaysToday > dailyThrottleMax) {
                        valid = false;
                        Log.d(TAG, "dailyThrottleMax == false");
                    }
                } catch (Exception e) {
                }
            }

            // Ad is valid so make sure it has the right last display so other rotations until after the gap/daily throttle
            if (valid && increaseDisplay) {
                settings.set(id + "LastDisplayTime", new Date().getTime() / 1000);
                settings.set(id + "NoOfDisplaysToday", noOfDisplaysToday);
                settings.set(id + "LastDisplayDay", currentDay);
                settings.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "valid: " + valid);
        return valid;
    }

    private boolean isTimeValid(AimAdvertTime time) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.UK);

            // "09:30" becomes 930 and the current time is formatted as HHmm in the device's
            // default time zone, so both sides compare as plain integers, bounds inclusive.
            final int start = Integer.valueOf(time.getStart().replace(":", ""));
            final int end = Integer.valueOf(time.getEnd().replace(":", ""));
            final int now = Integer.valueOf(formatter.format(new Date()));

            return now >= start && now <= end;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the current local weekday's three-letter lowercase name as a substring of days;
     * "mon,wed,fri" passes on a Wednesday. The match is case-sensitive.
     */
    private boolean isDayValid(String days) {
        Calendar calendar = Calendar.getInstance();
        final String currentDay;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            default:
                currentDay = null;
                break;
            case Calendar.SUNDAY:
                currentDay = "sun";
                break;
            case Calendar.MONDAY:
                currentDay = "mon";
                break;
            case Calendar.TUESDAY:
                currentDay = "tue";
                break;
            case Calendar.WEDNESDAY:
                currentDay = "wed";
                break;
            case Calendar.THURSDAY:
                currentDay = "thu";
                break;
            case Calendar.FRIDAY:
                currentDay = "fri";
                break;
            case Calendar.SATURDAY:
                currentDay = "sat";
                break;
        }

        return days.contains(currentDay);
    }


    @Override
    public int describeContents() {
        // Nothing special, such as a file descriptor, is written, so no content flags are set.
        return 0;
    }

    /**
     * Android uses this static creator to rebuild adverts and arrays of them from a Parcel.
     */
    public static final Creator<AimAdvert> CREATOR = new Creator<AimAdvert>() {
        @Override
        public AimAdvert createFromParcel(Parcel in) {
            return new AimAdvert(in);
        }

        @Override
        public AimAdvert[] newArray(int size) {
            return new AimAdvert[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeParcelable(time, flags);
        dest.writeString(days);
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
        dest.writeString(videoUrl);
        dest.writeString(audioUrl);
        dest.writeString(displayTime);
        dest.writeString(minimumAdGap);
        dest.writeString(dailyThrottle);
        dest.writeList(trackingEvents);
        dest.writeParcelable(companion, flags);
    }

    @Override
    public String toString() {
        // Only title and id are printed, enough to identify the advert in log output.
        return "AimAdvert{" +
                "title='" + title + "'" +
                ", id='" + id + "'" +
                "}";
    }
}
