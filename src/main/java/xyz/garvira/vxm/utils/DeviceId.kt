package xyz.garvira.vxm.utils

import android.annotation.SuppressLint
import android.provider.Settings

/**
 * Read once, when the object is first accessed, and then cached. A change after a reset or a
 * signing key change appears only in a new process.
 */
object DeviceId {

    /*
     * ANDROID_ID
     * string
     *
     * A 64-bit number (as a hex string) that is randomly generated
     * when the user first sets up the device and should remain
     * constant for the lifetime of the user's device. The value
     * may change if a factory reset is performed on the device
     * or if an APK signing key changes.
     */
    @SuppressLint("HardwareIds")
    private val androidId: String = Settings.Secure.getString(
            MyApp.context().contentResolver,
            Settings.Secure.ANDROID_ID)

    fun getAndroidId(): String {
        return androidId
    }
}
