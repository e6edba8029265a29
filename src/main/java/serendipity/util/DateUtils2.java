package serendipity.util;

import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import time.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for known date formats
 */
public abstract class DateUtils2 {

    public static final SimpleDateFormat DATE_FORMAT_DMY = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat ISO_FORMAT_ZONE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_FORMAT_LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * Attempts to parse a {@code String} to an ISO_FORMAT Date.
     * <p> Returns a {@code Date} with the value {@code 0} if it cant be parsed.
     *
     * @param isoDateString The String to format
     * @return ISO_FORMAT Date as a long
     */
    public static long parseIsoTimestamp(String isoDateString) {
        try {
            return ISO_FORMAT.parse(isoDateString).getTime();
        } catch (final ParseException ex) {
            return new Date(0).getTime();
        }
    }

    /**
     * Attempts to parse a {@code String} to a ISO_FORMAT_ZONE Date.
     * <p> Returns a {@code Date} with the value {@code 0} if it cant be parsed.
     *
     * @param isoDateString The String to format
     * @return ISO_FORMAT_ZONE Date as a long
     */
    public static long parseIsoTimestampWithZone(String isoDateString) {
        try {
            return ISO_FORMAT_ZONE.parse(isoDateString).getTime();
        } catch (final ParseException ex) {
            return new Date(0).getTime();
        }
    }

    /**
     * Formats the given time with ISO_FORMAT_ZONE.
     *
     * @param time The provided time to format
     * @return a provided time formatted as ISO_FORMAT_ZONE
     */
    public static String formatIsoTimestampWithZone(long time) {
        return TimeFormatter.format(time, ISO_FORMAT_ZONE);
    }

    /**
     * Formats a unix timestamp to an ISO_FORMAT Date followed by the given UTC offset
     *
     * @param epochTime the unix timestamp to format
     * @param offsetMs  the offset from UTC in milliseconds
     * @return an ISO_FORMAT Date
     */
    public static String formatDateWithOffset(final long epochTime, final long offsetMs) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochTime);
        String offsetAppend;
        if (offsetMs >= 0) {
            offsetAppend = "+";
        } else {
            offsetAppend = "-";
        }
        long hours = Math.abs(offsetMs / 3600000L);
        long minutes = Math.abs((offsetMs / 60000L) % 60);
        String offsetString = String.format(Locale.US, "%02d%02d", hours, minutes);
        offsetAppend += offsetString;
        return ISO_FORMAT.format(calendar.getTime()) + offsetAppend;
    }

    /**
     * Checks whether the control timestamp is later than the current timestamp and on a different day of the year
     *
     * @param controlTimestamp   - timestamp to compare against current
     * @param currentTimestamp      - current timestamp
     * @return true if controlTimestamp is later and on a different day of the year, otherwise false
     */
    public static boolean isDifferentDay(long controlTimestamp, long currentTimestamp) {
        Calendar calendarCompare = Calendar.getInstance();
        calendarCompare.setLenient(true);
        calendarCompare.setTimeInMillis(controlTimestamp);

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setLenient(true);
        calendarNow.setTimeInMillis(currentTimestamp);

        return controlTimestamp > currentTimestamp && calendarCompare.get(Calendar.DAY_OF_YEAR) != calendarNow.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Checks whether mass processing is due based upon three values provided
     *
     * @param storage to use as an override
     * @param current   - current timestamp
     * @param previous  - previously stored timestamp to compare against current
     * @param delta     - number of days that must pass after previous
     * @return true if action is required, otherwise false
     */
    public static boolean isMassProcessingDue(SerendipityStorage storage, long current, long previous, long delta) {
        boolean override = storage.preferences.getBoolean("OVERRIDE_MASS_PROCESSING", false);
        return override || current > (previous + TimeUnit.DAYS.toMillis(delta));
    }
}
