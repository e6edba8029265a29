package serendipity.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders code counts by count; equal counts are ordered by the lower code, so the lowest of the
 * most frequent codes comes last.
 */
public final class FrequencyComparator implements Comparator<Map.Entry<Integer, Integer>> {

    @Override
    public final int compare(Map.Entry<Integer, Integer> first, Map.Entry<Integer, Integer> second) {
        int byCount = Integer.compare(first.getValue(), second.getValue());
        return byCount != 0 ? byCount : Integer.compare(second.getKey(), first.getKey());
    }
}
