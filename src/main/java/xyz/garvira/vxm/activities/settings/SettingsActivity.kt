/*
 * Hosts the settings screens. It applies screenshot protection to its window, loads the
 * nav_settings graph into the nav host fragment, and copies each destination's label into the
 * action bar title. The up arrow acts as back. The companion lets a preference show its current
 * value as its summary: the summary is filled in once on attach and again on each change.
 */
package xyz.garvira.vxm.activities.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.activity.BaseActivity
import app.decrypt.MessengerUtils
import xyz.garvira.vxm.R

class SettingsActivity : BaseActivity() {
    override fun requiresLockscreen(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupActionBar()

        logEvent("onCreate")
        // Runs after setContentView, so it acts on the window that holds this layout.
        MessengerUtils.applyScreenshotProtection(this.window)

        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The graph is set in code, so the nav host gets its destinations only at this point.
        navController.setGraph(R.navigation.nav_settings)

        navController.addOnDestinationChangedListener { _: NavController, destination: NavDestination, _: Bundle? ->
            supportActionBar?.title = destination.label
            logEvent("title->" + destination.label)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logEvent("onOptionsItemSelected $item")
        // The home id comes from the up arrow enabled in setupActionBar. It is handled as a back
        // press and returns true so the event is consumed.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun logEvent(event: String) {
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {

        // Shows the new value (or the matching list entry) as the preference summary
        private val summaryChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            val stringValue = newValue.toString()
            logMessage("OnPreferenceChangeListener $stringValue")
            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(stringValue)
                preference.setSummary(if (index >= 0) preference.entries[index] else null)
            } else {
                preference.setSummary(stringValue)
            }
            true
        }

        private fun logMessage(message: String) {
        }

        /**
         * Attaches the listener, then calls it once with the stored string, or "" if nothing is
         * stored, so the summary is correct before the user changes anything.
         */
        fun attachPreferenceListener(preference: Preference?) {
            preference?.onPreferenceChangeListener = summaryChangeListener
            summaryChangeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference?.context)
                    .getString(preference?.key, "")
            )
        }
    }
}
