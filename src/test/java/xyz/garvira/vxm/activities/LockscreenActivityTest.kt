/*
 * Drives LockscreenActivity through Robolectric's biometric prompt shadow. A successful
 * authentication finishes the activity, while a lockout error or a missing enrolment keeps it open
 * and shows a message. Each test sets up or withholds a fingerprint through BiometricTesting
 * before building the activity. It then idles the main looper so the prompt's result is delivered
 * before asserting.
 */
package xyz.garvira.vxm.activities

import android.os.Looper
import android.view.View
import androidx.biometric.BiometricPrompt
import android.widget.TextView
import biometric.BiometricTesting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import xyz.garvira.vxm.R

@RunWith(RobolectricTestRunner::class)
class LockscreenActivityTest {

    @Test
    fun successfulUnlockLeavesTheLockScreen() {
        BiometricTesting.enrolFingerprint()
        val activity = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        // The prompt must be showing before the shadow can complete its session.
        BiometricTesting.awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedUnlockStaysLocked() {
        BiometricTesting.enrolFingerprint()
        val activity = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        BiometricTesting.awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        shadowOf(Looper.getMainLooper()).idle()
        // Back is pressed after the error to check that it cannot leave the locked screen either.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Too many attempts", activity.findViewById<TextView>(R.id.tv_unlock_text).text.toString())
        // After a lockout, no retry button is offered.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_retry).visibility)
    }

    @Test
    fun withoutEnrolledBiometricsItStaysLocked() {
        BiometricTesting.enrolFingerprint(enrolled = false)
        val activity = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // With nothing enrolled, no prompt is awaited and the screen explains why instead.
        assertEquals(activity.getString(R.string.biometrics_not_available),
            activity.findViewById<TextView>(R.id.tv_unlock_text).text.toString())
    }
}
