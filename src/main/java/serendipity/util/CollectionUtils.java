/*
 * Null-safe check: true only for a non-null collection that has elements.
 */
package serendipity.util;

import java.util.Collection;

public abstract class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
