/*
 * isNotEmpty counts whitespace as content, while isNotBlank and its alias hasText trim first, so "
 * " passes only isNotEmpty.
 */
package serendipity.util;

/**
 * Null, empty and blank checks for strings.
 */
public abstract class StringUtils {

    public static boolean isNotEmpty(String string) {
        return string != null && !string.isEmpty();
    }

    public static boolean isNotBlank(String string) {
        return string != null && !string.trim().isEmpty();
    }

    public static boolean hasText(String string) {
        return isNotBlank(string);
    }
}
