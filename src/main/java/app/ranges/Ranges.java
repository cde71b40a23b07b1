/*
 * Static wrappers over Kotlin range helpers, giving Java callers min, max, clamp and progression
 * builders as plain stateless calls.
 */
package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Readable static names that forward unchanged to the helpers of RangesKt.
 */
public abstract class Ranges {
    /**
     * Returns a unless it is below b, so the larger wins: maxFloat(2f, 5f) is 5f.
     */
    public static float maxFloat(float a, float b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static int maxInt(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static float minFloat(float a, float b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static int minInt(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static long minLong(long a, long b) {
        return RangesKt.coerceAtMost(a, b);
    }

    /**
     * Throws IllegalArgumentException when minimumValue exceeds maximumValue; clampInt(12, 0, 10)
     * is 10.
     */
    public static int clampInt(int x, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(x, minimumValue, maximumValue);
    }

    public static IntProgression downTo(int rangeStart, int rangeEnd) {
        return RangesKt.downTo(rangeStart, rangeEnd);
    }

    public static IntProgression step(IntProgression progression, int step) {
        return RangesKt.step(progression, step);
    }

    /**
     * The end is excluded: until(0, 3) yields 0, 1, 2.
     */
    public static IntRange until(int first, int last) {
        return RangesKt.until(first, last);
    }
}
