/*
 * Checks SettingsActivity and what its settings change elsewhere: navigation to each sub-screen
 * inside the navigation host, the biometric lock with an auto-lock delay, the notification and
 * battery-optimisation links, timed auto-delete of sent texts, and the screenshot block on every
 * activity. Each test signs in as a new random number, builds activities with Robolectric
 * controllers and drains the main looper with idle(). Sub-screens are reached by clicking an entry
 * and reading the navigation host's primary fragment. Where timing matters, lifecycle steps and
 * the clock are driven by hand, and their order is part of what the test checks.
 */
package xyz.garvira.vxm.activities.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.chat.PreferenceUtils
import app.chat.RealmManager
import biometric.BiometricTesting
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.LockscreenActivity
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.User
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openSettings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    private fun SettingsActivity.shown(): Fragment =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    private fun SettingsActivity.open(entry: Int): Fragment {
        findViewById<View>(entry).performClick()
        idle()
        return shown()
    }

    @Before
    fun signInAsNewUser() {
        // A random four-digit suffix gives each test a new user.
        signIn("+1555012" + (1000..9999).random())
    }

    /**
     * The infix `and` binds tighter than !=, so this tests (flags and FLAG_SECURE) != 0.
     */
    private fun Activity.secure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun settingsOpenFromTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_item_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachEntryOpensItsScreen() {
        val settings = openSettings()
        assertTrue(settings.shown() is SettingsFragment)
        assertEquals(settings.getString(R.string.settings), settings.supportActionBar!!.title)
        for ((entry, screen) in listOf(R.id.tv_notifications to NotificationPreferenceFragment::class.java,
                R.id.tv_security to SecurityPreferencesFragment::class.java,
                R.id.tv_privacy_policy to PrivacyPolicyFragment::class.java, R.id.tv_about to AboutFragment::class.java)) {
            assertEquals(screen, settings.open(entry).javaClass)
            // Going back to the root list after each entry lets the next entry be found and
            // clicked.
            settings.onBackPressed()
            idle()
        }
        settings.findViewById<View>(R.id.tv_profile).performClick()
        assertEquals("xyz.garvira.vxm.activities.ProfilePhotoActivity", shadowOf(settings).nextStartedActivity.component!!.className)
        // The delete-account entry is hidden on this screen.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_delete_account).visibility)
    }

    /** The app's clock (System.currentTimeMillis) follows Robolectric's where its classes are instrumented. */
    @Test
    @Config(instrumentedPackages = ["xyz.garvira.vxm.utils", "app.activity", "xyz.garvira.vxm.activities"])
    fun lockSetToOneMinuteLocksTheAppAfterAMinuteAway() {
        // A fingerprint must be enrolled before the unlock switch can be turned on.
        BiometricTesting.enrolFingerprint()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Settings, opened over the main screen: biometric unlock on, lock after one minute.
        main.pause()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        val security = settings.open(R.id.tv_security).requireView()
        // The switch turns on only after the biometric prompt succeeds.
        security.findViewById<View>(R.id.switch_unlock_fingerprint).performClick()
        BiometricTesting.awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        security.findViewById<View>(R.id.btn_radio_one_minute).performClick()
        assertTrue(PreferenceUtils.isFingerprintEnabled())
        assertEquals(1, PreferenceUtils.getAutoLockMinutes())
        // With settings closed and the main screen resumed at once, no lock screen is started.
        controller.pause().stop().destroy()
        main.resume()
        assertNull(shadowOf(main.get()).nextStartedActivity)

        // Stops the main screen, advances the clock and brings it back, then reports whether the
        // lock screen was started.
        fun awayFor(seconds: Long): Boolean {
            main.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            main.restart().resume()
            idle()
            return shadowOf(main.get()).nextStartedActivity?.component?.className == LockscreenActivity::class.java.name
        }
        // 50 seconds is under the one-minute limit, so no lock; 61 seconds is over it.
        assertFalse(awayFor(50))
        assertTrue(awayFor(61))

        // A successful unlock returns to the main screen, which stays open.
        main.pause()
        val lock = Robolectric.buildActivity(LockscreenActivity::class.java).setup()
        BiometricTesting.awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A successful unlock finishes the lock screen.
        assertTrue(lock.get().isFinishing)
        lock.pause().stop()
        main.resume()
        idle()
        // Returning to the main screen after unlocking does not start the lock screen again.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun notificationSettingsOpenTheMessageChannelAndAskAboutBatteryOptimisation() {
        val settings = openSettings()
        val notifications = settings.open(R.id.tv_notifications) as NotificationPreferenceFragment
        // The ringtone entry opens the system settings of a notification channel.
        notifications.findPreference<Preference>("notifications_new_message_ringtone")!!.performClick()
        val channel = shadowOf(settings).nextStartedActivity
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.action)
        // The channel named in the extra must already exist in the notification manager.
        assertNotNull(settings.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channel.getStringExtra("android.provider.extra.CHANNEL_ID")))

        notifications.findPreference<Preference>("ignore_battery")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's check box is ticked before confirming.
        find(dialog.window!!.decorView, CheckBox::class.java)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(settings).nextStartedActivity.action)
        // Confirming both opens the battery-optimisation settings and stores true under
        // "ignore_battery".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("ignore_battery", false))
    }

    /**
     * Depth-first search for the first view of the requested class, or null.
     */
    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((v as ViewGroup).getChildAt(it), type) }

    @Test
    fun autoDeleteSetInSettingsRemovesASentTextAfterItsTime() {
        val settings = openSettings()
        // The 5-second option is set before the chat opens, so the text sent there uses it.
        settings.open(R.id.tv_security).requireView().findViewById<View>(R.id.rb_autodel_5sec).performClick()
        RealmManager.getInstance().saveUser(User().apply { uid = "autodel-peer"; userName = "Peer" })
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", "autodel-peer")).setup().get()
        chat.findViewById<EditText>(R.id.et_message).setText("gone soon")
        chat.findViewById<View>(R.id.btn_send).performClick()
        // idleFor advances the clock and runs the tasks that come due; at 4 seconds the text is
        // still stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(1, RealmManager.getInstance().getMessages("autodel-peer").size)
        // At 11 seconds in all, past the 5-second limit, it has been deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(0, RealmManager.getInstance().getMessages("autodel-peer").size)
    }

    @Test
    fun screenshotSettingAppliesToEveryScreen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        idle()
        val plain = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Screenshots are blocked by default on the settings screen and on a plain activity alike.
        assertTrue(settings.secure() && plain.secure())
        // The toggle turns the block off.
        settings.open(R.id.tv_security).requireView().findViewById<View>(R.id.toggle_screenshotprotection).performClick()
        settings.onBackPressed()
        // A plain activity opened afterwards is not blocked, and neither is the lock screen.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().let { assertFalse(it.secure()) }
        assertFalse(Robolectric.buildActivity(LockscreenActivity::class.java).setup().get().secure())
        // A screen already open follows the setting when it comes back.
        controller.pause().resume()
        assertFalse(settings.secure())
    }
}
