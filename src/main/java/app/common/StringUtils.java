/*
 * Null-safe string checks in which null and empty are treated alike; otherwise the same string is
 * returned.
 */
package app.common;

public final class StringUtils {

    public static String nullToEmpty(String value) {
        return isEmpty(value) ? "" : value;
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

}
