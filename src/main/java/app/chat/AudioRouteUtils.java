/*
 * Answers whether audio output can reach a headset or Bluetooth device, given an AudioManager.
 * Both checks split on API level: below Android M they read the legacy wired-headset and A2DP
 * flags, and from M on they scan the current output devices and stop at the first matching type.
 * No state is kept, so each call reflects the routes at that moment.
 */
package app.chat;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public abstract class AudioRouteUtils {

    public static boolean isHeadsetAudioConnected(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before M no SCO flag is read, so only wired or A2DP output counts here.
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        } else {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isBluetoothAudioOn(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isBluetoothA2dpOn();
        } else {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        }
    }

}
