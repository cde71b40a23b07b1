package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {

    /**
     * The application context is used so an Activity context is not held. A null active network
     * counts as offline.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context.getApplicationContext());
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static boolean isMobileConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context.getApplicationContext());
        // 0 is ConnectivityManager.TYPE_MOBILE.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == 0;
    }

    private static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context.getApplicationContext());
        // 1 is ConnectivityManager.TYPE_WIFI.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == 1;
    }

    /**
     * This does not check isConnected, so a roaming network that is only listed still reports
     * true.
     */
    private static boolean isRoaming2(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context.getApplicationContext());
        return activeNetworkInfo != null && activeNetworkInfo.isRoaming();
    }

    // 1 = wifi, 3 = roaming, 2 = mobile, 4 = offline
    public static int getNetworkType(Context context) {
        // Order matters: Wi-Fi wins first, and roaming is tested before mobile so a roaming mobile
        // link returns 3, not 2. Other connected types, such as Ethernet, fall through to 4.
        if (isWifiConnected(context.getApplicationContext())) {
            return 1;
        }
        if (isRoaming2(context.getApplicationContext())) {
            return 3;
        }
        if (isMobileConnected(context.getApplicationContext())) {
            return 2;
        }
        return 4;
    }

    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        return ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

}
