/*
 * Builds the security settings screen from a view binding instead of preference XML: a
 * biometric-unlock switch, a lock-after delay group, four on/off toggles and an auto-delete timer
 * group. onViewCreated reads each stored setting first, sets the matching widget, and only then
 * attaches that widget's listener, so loading the screen does not write anything back. Turning on
 * biometric unlock runs asynchronously: a coroutine builds a crypto object off the main thread,
 * shows the prompt, and stores the setting only if the prompt succeeds. The binding exists only
 * between onCreateView and onDestroyView, and every widget access goes through it.
 */
package xyz.garvira.vxm.activities.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import app.ui.binding.SecurityBinding
import app.chat.PreferenceUtils
import app.decrypt.MessengerUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import biometric.BiometricException
import biometric.Biometrics
import biometric.CryptoHelper
import biometric.PromptConfig
import xyz.garvira.vxm.R
import java.util.Date

class SecurityPreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep the
     * destroyed view hierarchy alive between views.
     */
    private var binding: SecurityBinding? = null
    /**
     * Assigned in onViewCreated before the switch listener is attached, and that listener is the
     * only path into authenticateWithBiometrics, so it is set before it is read there.
     */
    private lateinit var biometricSupport: Biometrics

    /**
     * Left empty because the screen comes from SecurityBinding in onCreateView, not from a
     * preference resource.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = SecurityBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        biometricSupport = Biometrics.checkAvailability(requireContext().applicationContext)

        val fingerprintEnabled = PreferenceUtils.isFingerprintEnabled()
        // The lock-after label and radio group are shown only while biometric unlock is on.
        setLockAfterVisible(fingerprintEnabled)

        // With no usable biometrics the switch cannot be changed, but it still shows the stored
        // state.
        requireBinding().switchUnlockFingerprint.isEnabled =
            biometricSupport is Biometrics.Available

        // Set before the listener is attached, so restoring a stored true value does not start a
        // new authentication.
        requireBinding().switchUnlockFingerprint.isChecked = fingerprintEnabled
        requireBinding().switchUnlockFingerprint.setOnCheckedChangeListener { v, isChecked ->
            if (isChecked) {
                authenticateWithBiometrics()
            } else {
                setLockAfterVisible(false)
                // isPressed is true only when the user toggled the switch by hand. Unchecking from
                // code, such as the reset after a failed prompt, only hides the lock-after options
                // and leaves the stored value alone.
                if (v.isPressed) {
                    PreferenceUtils.setFingerprintEnabled(false)
                }
            }
        }

        // Called before the listener is attached, so restoring the saved choice does not save it
        // again.
        selectLockAfterRadio()
        requireBinding().radioGroupLockAfter.setOnCheckedChangeListener { _, checkedId ->
            val minutes = when (checkedId) {
                R.id.btn_radio_one_minute -> 1
                R.id.btn_radio_five_minutes -> 5
                R.id.btn_radio_thirty_minutes -> 30

                else -> 0 // immediately
            }
            PreferenceUtils.setAutoLockMinutes(minutes)
        }
        logDebug("///////HIDE NUMBERS IN GROUPS//////////")
        val numberHiddenPreference = MessengerUtils.getGroupNumberHiddenPreference()
        // Both -1 and 1 check the toggle, 0 unchecks it, and any other value leaves the layout's
        // default state. The three sections below use the same mapping.
        if (numberHiddenPreference == -1) {
            requireBinding().toggleHideNumbersInGroups.isChecked = true
            logDebug("toggle_enhancedgroupsprivacy will be CHHECKED A")
        }
        if (numberHiddenPreference == 0) {
            requireBinding().toggleHideNumbersInGroups.isChecked = false
            logDebug("toggle_enhancedgroupsprivacy will be UNCHHECKED")
        }
        if (numberHiddenPreference == 1) {
            requireBinding().toggleHideNumbersInGroups.isChecked = true
            logDebug("toggle_enhancedgroupsprivacy will be CHHECKED B")
        }
        requireBinding().toggleHideNumbersInGroups.setOnCheckedChangeListener { buttonView, isChecked ->
            logDebug("toggle_enhancedgroupsprivacy checked? " + isChecked)
            // The choice is saved as the text "1" or "0", while the getter above returns a number.
            MessengerUtils.saveHiddenNumberPreference(if (isChecked) "1" else "0")
        }
        // These views are hidden, but their state is still loaded and their listener attached
        // below.
        requireBinding().toggleEnhancedGroupsPrivacy.visibility = View.GONE
        requireBinding().tv4.visibility = View.GONE
        logDebug("///////GROUP PRIVACY//////////")
        val groupPrivacyPreference = MessengerUtils.getGroupPrivacyPreference()
        if (groupPrivacyPreference == -1) {
            requireBinding().toggleEnhancedGroupsPrivacy.isChecked = true
            logDebug("toggle_enhancedgroupsprivacy will be CHHECKED A")
        }
        if (groupPrivacyPreference == 0) {
            requireBinding().toggleEnhancedGroupsPrivacy.isChecked = false
            logDebug("toggle_enhancedgroupsprivacy will be UNCHHECKED")
        }
        if (groupPrivacyPreference == 1) {
            requireBinding().toggleEnhancedGroupsPrivacy.isChecked = true
            logDebug("toggle_enhancedgroupsprivacy will be CHHECKED B")
        }
        requireBinding().toggleEnhancedGroupsPrivacy.setOnCheckedChangeListener { buttonView, isChecked ->
            logDebug("toggle_enhancedgroupsprivacy checked? " + isChecked)
            MessengerUtils.savePrivacyPreferences(if (isChecked) "1" else "0")
        }


        logDebug("///////SCREENSHOT PROTECTION//////////")
        val screenshotPreference = MessengerUtils.getScreenshotPreference()
        if (screenshotPreference == -1) {
            requireBinding().toggleScreenshotProtection.isChecked = true
            logDebug("toggle_screenshotprotection will be CHHECKED A")
        }
        if (screenshotPreference == 0) {
            requireBinding().toggleScreenshotProtection.isChecked = false
            logDebug("toggle_screenshotprotection will be UNCHHECKED")
        }
        if (screenshotPreference == 1) {
            requireBinding().toggleScreenshotProtection.isChecked = true
            logDebug("toggle_screenshotprotection will be CHHECKED B")
        }
        requireBinding().toggleScreenshotProtection.setOnCheckedChangeListener { buttonView, isChecked ->
            logDebug("toggle_screenshotprotection checked? " + isChecked)
            MessengerUtils.saveScreenshotProtectionPreferences(if (isChecked) "1" else "0")
        }


        logDebug("///////FILE ENCRYPTION//////////")
        val encryptFilePreference = MessengerUtils.getFileEncryptionPreference()
        if (encryptFilePreference == -1) {
            requireBinding().toggleEncryptFiles.isChecked = true
            logDebug("toggle_encryptfiles will be CHHECKED A")
        }
        if (encryptFilePreference == 0) {
            requireBinding().toggleEncryptFiles.isChecked = false
            logDebug("toggle_encryptfiles will be UNCHHECKED")
        }
        if (encryptFilePreference == 1) {
            requireBinding().toggleEncryptFiles.isChecked = true
            logDebug("toggle_encryptfiles will be CHHECKED B")
        }
        requireBinding().toggleEncryptFiles.setOnCheckedChangeListener { buttonView, isChecked ->
            logDebug("toggle_encryptfiles checked? " + isChecked)
            MessengerUtils.saveFileEncryptionPreference(if (isChecked) "1" else "0")
        }


        logDebug("///////AUTO INCINERATE//////////")
        val button: CompoundButton
        //---decide which one to activate---
        logDebug("decide which radiobutton to set..")
        // Stored milliseconds are matched to the 5, 10 and 30 second buttons. Any other value,
        // such as 0 or 60000, selects Never.
        if (MessengerUtils.getAutoDeleteMillis() == 5000L) {
            button = requireBinding().rbAutodel5sec
            logDebug("Radio Button 5")
        } else if (MessengerUtils.getAutoDeleteMillis() == 10000L) {
            button = requireBinding().rbAutodel10sec
            logDebug("Radio Button 10")
        } else if (MessengerUtils.getAutoDeleteMillis() == 30000L) {
            button = requireBinding().rbAutodel30sec
            logDebug("Radio Button 30")
        } else {
            button =
                requireBinding().rbAutodelNever
            logDebug("Radio Button never")
        }
        // Checked before the group listener is attached, so opening the screen does not reset the
        // auto-delete time stamp.
        button.isChecked = true
        requireBinding().radioGroupAutodelete.setOnCheckedChangeListener { group, checkedId ->
            logDebug("onCheckedChanged " + checkedId)
            // The current epoch time in milliseconds is saved on every change, before the id is
            // matched, including unknown ids.
            MessengerUtils.saveAutoDeleteTimeSet(Date().time)
            when (checkedId) {
                R.id.rb_autodel_5sec -> {
                    logDebug("5 sec")
                    // Saves the seconds as text ("5", "10", "30") or "never", unlike the
                    // millisecond values read when the screen opens.
                    MessengerUtils.saveAutoDeletePreference("5")
                    return@setOnCheckedChangeListener
                }
                R.id.rb_autodel_10sec -> {
                    logDebug("10 sec")
                    MessengerUtils.saveAutoDeletePreference("10")
                    return@setOnCheckedChangeListener
                }
                R.id.rb_autodel_30sec -> {
                    logDebug("30 sec")
                    MessengerUtils.saveAutoDeletePreference("30")
                    return@setOnCheckedChangeListener
                }
                R.id.rb_autodel_never -> {
                    logDebug("NEVER")
                    MessengerUtils.saveAutoDeletePreference("never")
                    return@setOnCheckedChangeListener
                }
                else -> return@setOnCheckedChangeListener
            }
        }


    }

    private fun logDebug(message: String) {
    }

    /**
     * Throws NullPointerException if called before onCreateView or after onDestroyView.
     */
    private fun requireBinding(): SecurityBinding {
        return binding!!
    }

    /**
     * Any stored value other than 1, 5 or 30, including 0, selects Immediately.
     */
    private fun selectLockAfterRadio() {
        val auto = PreferenceUtils.getAutoLockMinutes()
        if (auto == 1) {
            requireBinding().radioOneMinute.isChecked = true
        } else if (auto == 5) {
            requireBinding().radioFiveMinutes.isChecked = true
        } else if (auto == 30) {
            requireBinding().radioThirtyMinutes.isChecked = true
        } else
            requireBinding().radioImmediately.isChecked = true//////by default enable immediate lockscreen
    }

    private fun setLockAfterVisible(visible: Boolean) {
        requireBinding().tvLockAfter.visibility =
            if (visible) View.VISIBLE else View.GONE
        requireBinding().radioGroupLockAfter.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun authenticateWithBiometrics() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        if (biometricSupport !is Biometrics.Available) {
            Toast.makeText(
                context,
                getString(R.string.biometrics_not_available),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The label is placed in the prompt title. For example, a Fingerprint result gives the
        // fingerprint string, while Generic and Other share the generic biometric word.
        val availableBiometrics = when (biometricSupport) {
            is Biometrics.Available.Face -> getString(R.string.face)
            is Biometrics.Available.Fingerprint -> getString(R.string.fingerprint)
            is Biometrics.Available.Iris -> getString(R.string.iris)
            is Biometrics.Available.Generic -> getString(R.string.biometric)
            is Biometrics.Available.Other -> getString(R.string.biometric)
            else -> ""
        }

        // lifecycleScope follows the fragment, not its view, so the view can be destroyed before
        // this coroutine finishes. The null checks on binding below handle that case.
        lifecycleScope.launch {
            try {
                // Creating the crypto object runs on the IO dispatcher, and the prompt then
                // continues on the caller's dispatcher.
                val cryptoObject = withContext(Dispatchers.IO) {
                    CryptoHelper().createCryptoObject()
                }

                val promptConfig = PromptConfig(
                    title = getString(R.string.authenticate_with, availableBiometrics),
                    negativeButtonText = getString(R.string.cancel),
                    cryptoObject = cryptoObject
                )
                // Success means authenticate returned without throwing. Any BiometricException
                // counts as failure, and other exceptions reach the outer catch.
                val success = try { Biometrics.authenticate(requireActivity(), promptConfig) {}; true }
                    catch (e: BiometricException) { false }
                run {
                    // On success the setting is stored and the lock-after options appear. On
                    // failure the switch is unchecked, and because that change is not a press, the
                    // listener hides the options without writing.
                    if (success) {
                        PreferenceUtils.setFingerprintEnabled(true)
                        if (binding != null) {
                            setLockAfterVisible(true)
                        }
                    } else {
                        binding?.switchUnlockFingerprint?.isChecked = false
                    }
                }
            } catch (e: Exception) {
                // Reached when creating the crypto object or another step throws something other
                // than BiometricException. The switch is turned back off and a toast is shown.
                requireBinding().switchUnlockFingerprint.isChecked = false
                Toast.makeText(
                    requireActivity(),
                    R.string.could_not_add_fingerprint,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    private object AuthResultCallback : (Boolean) -> Unit {
        override fun invoke(success: Boolean) { /* no-op */
        }
    }

}
