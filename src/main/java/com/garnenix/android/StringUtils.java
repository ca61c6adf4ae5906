package com.garnenix.android;

/**
 * String helpers shared by the app and its views.
 */
public final class StringUtils {

    private StringUtils() { }

    /**
     * Joins the string forms of the items, with the separator between each two of them.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
