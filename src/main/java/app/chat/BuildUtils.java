/*
 * Tests the device's Android API level against fixed releases. Several methods are aliases of one
 * threshold, so callers can name the feature they care about.
 */
package app.chat;

import android.os.Build;

/** Checks of the running Android version. */
public abstract class BuildUtils {

    public static boolean isMarshmallow() {
        // True on API 23 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True on API 26 and above.
     */
    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Notification channels exist from API 26, the same threshold as isOreoOrAbove.
     */
    public static boolean usesNotificationChannels() {
        return isOreoOrAbove();
    }

    /** Jobs are scheduled only where JobDispatcher schedules them, on Oreo and above. */
    public static boolean isJobSchedulerSupported() {
        return isOreoOrAbove();
    }

    /**
     * True on API 29 and above; the next three methods all repeat this test.
     */
    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isApi29OrAbove() {
        return isAtLeastQ();
    }

    /** From Android 10 other apps' files are reached through content URIs, not paths. */
    public static boolean isScopedStorage() {
        return isAtLeastQ();
    }

    public static boolean usesUriPaths() {
        return isAtLeastQ();
    }

    /**
     * True on API 33 and above.
     */
    public static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
