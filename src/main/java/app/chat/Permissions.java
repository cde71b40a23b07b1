/*
 * Static permission checks built on ContextCompat.checkSelfPermission. getRequiredPermissions
 * picks the runtime set for the running OS level. From Tiramisu it uses the media read
 * permissions, from Q the external storage read, and below Q both read and write. Every set
 * includes contacts, camera and microphone. Each has-check returns true for a null context and
 * otherwise compares the granted state of its permission or list. allGranted checks the result
 * array that a permission request returns.
 */
package app.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public abstract class Permissions {

    /**
     * Camera and microphone, the pair that hasMediaPermissions requires.
     */
    public final static String[] MEDIA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Its body is empty, so the labels passed in from getRequiredPermissions are discarded.
     */
    private static void trace(String s) {

    }

    public static boolean hasLocationPermission(Context context) {

        // A null context short-circuits to true, so a caller without a context is treated as
        // granted.
        if (context == null || getRequiredPermissions() == null) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(Context context) {

        if (context == null || getRequiredPermissions() == null) {
            return true;
        }

        // Stops at the first permission not granted; the list depends on OS level, so
        // READ_MEDIA_IMAGES is checked only on Tiramisu and later.
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                return false;

            }

        }

        return true;

    }

    public static boolean hasMediaPermissions(Context context) {

        if (context == null || getRequiredPermissions() == null) {
            return true;
        }

        for (String permission : MEDIA_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                return false;

            }

        }

        return true;

    }

    public static boolean hasAudioPermission(Context context) {

        if (context == null || getRequiredPermissions() == null) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getRequiredPermissions() {

        Permissions.trace("permissions");

        // Checked newest first, so a Tiramisu device takes this branch even though it also
        // satisfies the Q check.
        if (BuildUtils.isAtLeastTiramisu()) {

            Permissions.trace("a");
            return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        } else if (BuildUtils.isAtLeastQ()) {

            Permissions.trace("b");
            return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        } else {

            Permissions.trace("c");
            return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        }

    }

    /**
     * An empty array never enters the loop and returns true.
     */
    public static boolean allGranted(int[] grantResults) {

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }

        return true;

    }

}
