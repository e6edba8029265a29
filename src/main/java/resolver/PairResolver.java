/*
 * Contract that turns an android.util.Pair into one result object.
 */
package resolver;

import android.util.Pair;

public interface PairResolver {

    Object resolve(Pair pair);
}
