package time;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeFormatter {

    /**
     * The formats are shared and SimpleDateFormat is not thread-safe, so each use holds the format.
     */
    public static String format(long epochMillis, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(new Date(epochMillis));
        }
    }
}
