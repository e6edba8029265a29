/*
 * Appends two strings to the given builder and returns all of its text.
 */
package text;

public abstract class StringFormatter {

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
