package com.fenroza.app;

/**
 * Arithmetic the scrolling headers share.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Keeps value between lowerBound (zero or less) and 0, as a header's translation stays between
     * fully hidden and fully shown: clamp(-30, -100) is -30, clamp(-130, -100) is -100 and
     * clamp(20, -100) is 0.
     */
    public static int clamp(int value, int lowerBound) {
        return Math.max(lowerBound, Math.min(value, 0));
    }
}
