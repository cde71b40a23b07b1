/*
 * Each getter reads one key with a fixed default, and each setter writes its key in its own edit,
 * applied without waiting for the disk. Nothing is cached: every call asks for the preferences
 * again, so a value written by one method is seen by the next read through any other method on
 * that key.
 */
package app.chat;

import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import app.observers.AppSession;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.MyApp;

/**
 * The app's own settings, in the default SharedPreferences. A value written under one name and
 * read under another shares one key here.
 */
public abstract class PreferenceUtils {

    /**
     * Fetched again on each call from the application context held by MyApp; the class keeps no
     * reference of its own.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.context());
    }

    /**
     * The put overloads differ only in value type; a key must be read with the type it was written
     * with, or the read throws ClassCastException.
     */
    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean hasAgreedToPrivacyPolicy() {
        return prefs().getBoolean("policy_agreed", false);
    }

    public static void setPolicyAgreed(boolean agreed) {
        put("policy_agreed", agreed);
    }

    public static boolean isUserRegistered() {
        return prefs().getBoolean("user_registered", false);
    }

    public static void setUserRegistered(boolean registered) {
        put("user_registered", registered);
    }

    /** What the user chose at setup; Splash hands it to SetupUserActivity until registration is done. */
    public static void saveProfile(String username, String name, String status, String photo) {
        // One editor holds all four values, so they are applied together; a null value removes its
        // key instead of storing null.
        prefs().edit().putString("username", username).putString("name", name).putString("status", status)
                .putString("photo", photo).apply();
    }

    public static boolean hasSubmittedUsername() {
        // Tests for the key, not its value: after saveProfile with a null username the key is gone
        // and this returns false.
        return prefs().contains("username");
    }

    public static String getSavedUsername() {
        return prefs().getString("username", null);
    }

    public static String getSavedName() {
        return prefs().getString("name", null);
    }

    public static String getSavedStatus() {
        return prefs().getString("status", null);
    }

    public static String getSavedPhoto() {
        return prefs().getString("photo", null);
    }

    /** The signed-in user with the profile saved at setup. */
    public static User getCurrentUser() {
        // A fresh, unmanaged User on each call; its name comes from the saved display name, not
        // the username, and its phone is "" when none was saved.
        User user = new User();
        user.setUid(AppSession.getUid());
        user.setUserName(getSavedName());
        user.setStatus(getSavedStatus());
        user.setPhoto(getSavedPhoto());
        user.setPhone(getPhoneNumber());
        return user;
    }

    public static String getPhoneNumber() {
        // Empty string, not null, when no number has been saved; getCountryCode does the same.
        return prefs().getString("phone_number", "");
    }

    /** The signed-in number (E.164) and the region code it was typed in, such as "US". */
    public static void setPhoneNumber(String phone, String countryCode) {
        prefs().edit().putString("phone_number", phone).putString("country_code", countryCode).apply();
    }

    public static String getCountryCode() {
        return prefs().getString("country_code", "");
    }

    /** The end-to-end key registered and backed up for this user. */
    public static boolean isEncryptionSetUp() {
        return prefs().getBoolean("e2e_key_saved", false);
    }

    public static void setEncryptionSetUp(boolean saved) {
        put("e2e_key_saved", saved);
    }

    public static boolean isMessagingEnabled() {
        // True until something writes messaging_enabled as false.
        return prefs().getBoolean("messaging_enabled", true);
    }

    public static boolean isDesktopEnabled() {
        // Reads the key that saveDesktopUserActive writes.
        return prefs().getBoolean("desktop_active", false);
    }

    public static void saveDesktopUserActive(boolean active) {
        put("desktop_active", active);
    }

    /** The app lock, unlocked with biometrics. */
    public static boolean isFingerprintEnabled() {
        // False until setFingerprintEnabled(true) has been called.
        return prefs().getBoolean("lock_enabled", false);
    }

    public static void setFingerprintEnabled(boolean enabled) {
        put("lock_enabled", enabled);
    }

    /** Minutes in the background after which the app locks; 0 locks at once. */
    public static int getAutoLockMinutes() {
        // Stored as an int by setAutoLockMinutes; 0 when nothing was set, the same as locking at
        // once.
        return prefs().getInt("lock_after_minutes", 0);
    }

    public static void setAutoLockMinutes(int minutes) {
        prefs().edit().putInt("lock_after_minutes", minutes).apply();
    }

    /** When the app last left the foreground or was last unlocked. */
    public static long getLockTime() {
        return prefs().getLong("lock_time", 0);
    }

    public static void setLockTime(long time) {
        put("lock_time", time);
    }

    public static boolean isVersionSaved() {
        // Lets a caller tell a version never saved from one saved as 0, since getSavedVersion
        // returns 0 for both.
        return prefs().contains("saved_version");
    }

    public static int getSavedVersion() {
        return prefs().getInt("saved_version", 0);
    }

    public static void setSavedVersion(int version) {
        prefs().edit().putInt("saved_version", version).apply();
    }

    /** Old message queues were cleared in Firebase after sign-in. */
    public static boolean isOldMessagesDeleted() {
        return prefs().getBoolean("old_messages_deleted", false);
    }

    public static void setOldMessagesDeleted(boolean deleted) {
        put("old_messages_deleted", deleted);
    }

    public static void setSyncFlagsReset(boolean reset) {
        put("sync_flags_reset", reset);
    }

    public static void setSynced(boolean synced) {
        put("contacts_synced", synced);
    }

    public static void setLastSyncTime(long time) {
        put("last_sync_time", time);
    }

    public static void saveLastBackupTime(long time) {
        put("last_backup_time", time);
    }

    public static long getLastBackupTime() {
        // 0 when no backup time has been saved.
        return prefs().getLong("last_backup_time", 0);
    }

    public static String getRingtone() {
        // Falls back to the system's default notification sound Uri, as text, until a ringtone is
        // saved.
        return prefs().getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public static void setRingtone(String ringtone) {
        put("notifications_new_message_ringtone", ringtone);
    }

    public static void setIgnoreBattery(boolean ignore) {
        put("ignore_battery", ignore);
    }
}
