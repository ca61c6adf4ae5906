package com.garnenix.android;

/**
 * Numeric helpers shared by the app and its views.
 */
public final class MathUtils {

    private MathUtils() { }

    /**
     * Returns the value limited to the range [min, max].
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
