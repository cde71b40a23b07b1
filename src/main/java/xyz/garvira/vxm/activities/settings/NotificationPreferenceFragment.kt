/*
 * Builds the notification settings screen from an XML resource and routes taps on the new-message
 * ringtone entry. Before Android O it opens the system ringtone picker and stores the chosen URI;
 * from O onward it opens the system settings page for the messages notification channel. The
 * picker result returns through onActivityResult under request code 485, the same code used when
 * launching it. A battery entry shows a dialog whose listener saves the don't-ask-again choice or
 * opens the system battery optimization settings.
 */
package xyz.garvira.vxm.activities.settings

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import dialogs.BatteryOptimizationDialog

import app.chat.BuildUtils
import app.chat.PreferenceUtils
import app.chat.UriPathResolver

import xyz.garvira.vxm.R

class NotificationPreferenceFragment : PreferenceFragmentCompat() {
    private var ringtonePreference: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_notification)
        setHasOptionsMenu(true)
        ringtonePreference = findPreference("notifications_new_message_ringtone")
        SettingsActivity.attachPreferenceListener(findPreference("notifications_new_message_ringtone"))
        findPreference<Preference>("ignore_battery")?.setOnPreferenceClickListener(
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val dialog = BatteryOptimizationDialog(getActivity(), R.style.AlertDialogTheme)
                    dialog.setListener(IgnoreBatteryListener(this@NotificationPreferenceFragment))
                    dialog.show()
                    // Returning false reports the click as not consumed, so default preference
                    // click handling still runs after the dialog is shown.
                    return false
                }
            }
        )
        // With notification channels the sound is configured per channel, so no ringtone summary
        // is shown.
        if (BuildUtils.usesNotificationChannels()) {
            ringtonePreference?.setSummary(null as CharSequence?)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A result with code 485 but no intent, such as a cancelled picker, falls through to the
        // superclass like any other request code.
        if (requestCode == 485 && intent != null) {
            val ringtone = intent.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // The URI is kept only if the resolver yields a non-null path as its first element;
            // otherwise the summary and the stored ringtone stay unchanged.
            if (ringtone != null && UriPathResolver.getPathAndDuration(getActivity(), ringtone)[0] != null) {
                ringtonePreference?.setSummary(ringtone.toString())
                PreferenceUtils.setRingtone(ringtone.toString())
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is consumed here with no further action.
        return if (item.itemId == android.R.id.home) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key != "notifications_new_message_ringtone") {
            return super.onPreferenceTreeClick(preference)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openRingtonePicker()
        } else {
            openChannelSettings()
        }
        // Returning true marks the ringtone tap as handled.
        return true
    }

    private fun openChannelSettings() {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Messages_Notifications_ID")
        startActivity(intent)
    }

    private fun openRingtonePicker() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
            Settings.System.DEFAULT_NOTIFICATION_URI
        )
        val ringTone = PreferenceUtils.getRingtone().toString()
        intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
            if (ringTone.length == 0) null as Uri? else Uri.parse(ringTone)
        )
        startActivityForResult(intent, 485)
    }

    /**
     * Keeps a reference to the fragment so the settings screen can be launched from it.
     */
    class IgnoreBatteryListener internal constructor(private val fragment: NotificationPreferenceFragment) :
        BatteryOptimizationDialog.Listener {
        override fun onOpenSettings() {
            try {
                val intentOptimization = Intent()
                intentOptimization.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                // Any exception from launching, such as no activity handling the action, is
                // swallowed, leaving the tap with no effect.
                fragment.startActivity(intentOptimization)
            } catch (unused: Exception) {
            }
        }

        /**
         * Both buttons store the checkbox state, so the outcome depends only on dontAskAgain and
         * not on which button was pressed.
         */
        override fun onPositiveClick(dontAskAgain: Boolean) {
            PreferenceUtils.setIgnoreBattery(dontAskAgain)
        }

        override fun onNegativeClick(dontAskAgain: Boolean) {
            PreferenceUtils.setIgnoreBattery(dontAskAgain)
        }
    }
}
