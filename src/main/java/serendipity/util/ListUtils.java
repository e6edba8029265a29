/*
 * Null-safe check: true only for a non-null list that has elements.
 */
package serendipity.util;

import java.util.List;

public abstract class ListUtils {

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
