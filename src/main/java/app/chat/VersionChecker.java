/*
 * Reads the installed package's version code and treats any positive code as supported. getVersion
 * gives 0 when the package manager cannot find the app's own package, and isSupported then rejects
 * that 0 like any other non-positive value.
 */
package app.chat;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class VersionChecker {

    /** This build's version code. */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Each app reports its version to the user's node at start (StatusSyncViewModel.checkVersion);
     * a user whose app never did runs a version too old to be added to groups and broadcasts.
     */
    public static boolean isSupported(int appVer) {
        return appVer > 0;
    }
}
