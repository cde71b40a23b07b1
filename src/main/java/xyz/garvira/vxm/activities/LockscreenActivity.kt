/*
 * Shows a lock screen that blocks screenshots and back navigation, and asks for a biometric unlock
 * each time the activity comes to the foreground. authenticate checks device support and picks a
 * label for the sensor type. It then builds a crypto object off the main thread and suspends until
 * the prompt finishes. On success it records the unlock time and closes; on failure it tints the
 * icon red, shows the error text and offers a retry button for cancellations or a key setup
 * failure.
 */
package xyz.garvira.vxm.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import biometric.BiometricException
import biometric.Biometrics
import biometric.CryptoHelper
import biometric.PromptConfig
import app.ui.binding.LockscreenBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.chat.PreferenceUtils
import app.decrypt.MessengerUtils
import xyz.garvira.vxm.R
import java.security.InvalidAlgorithmParameterException

class LockscreenActivity : AppCompatActivity() {
    private lateinit var binding: LockscreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LockscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MessengerUtils.applyScreenshotProtection(window)
        // Retry simply re-runs the whole authenticate flow, including the availability check and a
        // fresh crypto object.
        binding.btnRetry.setOnClickListener { authenticate() }
    }

    override fun onResume() {
        super.onResume()
        // Prompting here rather than in onCreate means the prompt reappears on every return to the
        // foreground, not just on first launch.
        authenticate()
    }

    /**
     * Empty without calling super, so back presses are swallowed and the only way off this screen
     * is the finish after a successful unlock.
     */
    override fun onBackPressed() {
    }

    private fun
            authenticate() {
        // Ensure we are running on Android 6.0+ or more
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        // Check that biometrics are enabled
        val available = Biometrics.checkAvailability(applicationContext)
        // Any result other than an Available type stops here and leaves the retry button as it
        // was.
        if (available !is Biometrics.Available) {
            val text = getString(R.string.biometrics_not_available)
            binding.tvUnlockText.text = text
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            return
        }

        // Get biometric name
        val biometricName = getString(
            when (available) {
                Biometrics.Available.Face -> R.string.face
                Biometrics.Available.Fingerprint -> R.string.fingerprint
                Biometrics.Available.Iris -> R.string.iris
                Biometrics.Available.Generic, Biometrics.Available.Other -> R.string.biometric
            }
        )

        // Hidden while a prompt is in flight so a tap cannot start a second one.
        binding.btnRetry.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val cryptoObject = withContext(Dispatchers.IO) { CryptoHelper().createCryptoObject() }
                val promptConfig = PromptConfig(
                    title = getString(R.string.authenticate_with, biometricName),
                    negativeButtonText = getString(R.string.cancel),
                    cryptoObject = cryptoObject
                )
                // Suspends until the prompt completes; returning normally is the success path. The
                // callback only toggles the progress bar.
                Biometrics.authenticate(this@LockscreenActivity, promptConfig) { isLoading ->
                    binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
                }
                // The unlock time is saved before finish so it is stored by the time this screen
                // closes.
                PreferenceUtils.setLockTime(System.currentTimeMillis())
                finish() // authentication successful so finish
            } catch (e: Exception) {
                if (e is BiometricException) {
                    // User cancel, the negative button or a system cancel let the user try again
                    // by hand; any other error code hides retry.
                    if (e.errorCode == androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED ||
                        e.errorCode == androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        e.errorCode == androidx.biometric.BiometricPrompt.ERROR_CANCELED) {
                        binding.btnRetry.visibility = View.VISIBLE
                    } else {
                        binding.btnRetry.visibility = View.GONE
                    }
                    binding.imgUnlockIcon.setColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN)
                    binding.tvUnlockText.text = e.errorMessage
                } else if (e is InvalidAlgorithmParameterException) {
                    binding.btnRetry.visibility = View.VISIBLE
                    binding.imgUnlockIcon.setColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN)
                    binding.tvUnlockText.text = getString(R.string.biometrics_not_available)
                }
            }
        }
    }
}
