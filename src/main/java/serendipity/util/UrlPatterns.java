package serendipity.util;

import java.util.regex.Pattern;

public abstract class UrlPatterns {

    /**
     * An http or https URL of a host, an optional port and an optional path, with no trailing slash.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("^https?://[A-Za-z0-9.-]+(:\\d{1,5})?(/[A-Za-z0-9._~-]+)*$");
}
