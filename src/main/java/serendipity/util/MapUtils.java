/*
 * Null-safe check: true only for a non-null map with at least one entry.
 */
package serendipity.util;

import java.util.Map;

public abstract class MapUtils {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
