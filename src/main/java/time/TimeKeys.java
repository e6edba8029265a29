package time;

import java.security.SecureRandom;

/**
 * Keys for records kept by time: the epoch milliseconds and a random suffix, so records made in the
 * same millisecond keep apart.
 */
public abstract class TimeKeys {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String keyFor(long epochMillis, int suffixLength) {
        StringBuilder key = new StringBuilder().append(epochMillis).append('_');
        for (int i = 0; i < suffixLength; i++) {
            key.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return key.toString();
    }
}
