/*
 * Reports connectivity from the ConnectivityManager's active network, always through the
 * application context. Each check fetches its own NetworkInfo, so the answers inside
 * getNetworkType come from separate queries. getNetworkType tries wifi, then roaming, then mobile,
 * returns the first match and falls back to offline.
 */
package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    public static boolean isConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context.getApplicationContext());
        // No active network gives null and so false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static boolean isMobileConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context.getApplicationContext());
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context.getApplicationContext());
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static boolean isRoaming(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context.getApplicationContext());
        return activeNetworkInfo != null && activeNetworkInfo.isRoaming();
    }

    // 1 = wifi, 3 = roaming, 2 = mobile, 4 = offline
    public static int getNetworkType(Context context) {
        if (isWifiConnected(context.getApplicationContext())) {
            return 1;
        }
        // Roaming is tested before mobile and without isConnected, so a roaming mobile network
        // gives 3 rather than 2, and a roaming network that is not yet connected still gives 3.
        if (isRoaming(context.getApplicationContext())) {
            return 3;
        }
        if (isMobileConnected(context.getApplicationContext())) {
            return 2;
        }
        return 4;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

}
