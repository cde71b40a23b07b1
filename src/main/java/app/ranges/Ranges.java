package app.ranges;

import app.ranges.e_2;
import app.ranges.g_2;
import app.ranges.j_2;

/**
 * Readable static names that forward unchanged to the inherited helpers of j_2.
 */
public abstract class Ranges extends j_2 {
    public static float maxFloat(float a, float b) {
        return b(a, b);
    }

    public static int maxInt(int a, int b) {
        return c(a, b);
    }

    public static float minFloat(float a, float b) {
        return d(a, b);
    }

    public static int minInt(int a, int b) {
        return e(a, b);
    }

    public static long minLong(long a, long b) {
        return f(a, b);
    }

    /**
     * Arguments pass through in the same order: value, minimum, maximum.
     */
    public static int clampInt(int x, int minimumValue, int maximumValue) {
        return g(x, minimumValue, maximumValue);
    }

    public static e_2 intRange(int rangeStart, int rangeEnd) {
        return h(rangeStart, rangeEnd);
    }

    public static e_2 stepRange(e_2 rangeStart, int rangeEnd) {
        return i(rangeStart, rangeEnd);
    }

    public static g_2 reverseRange(int first, int last) {
        return j(first, last);
    }
}
