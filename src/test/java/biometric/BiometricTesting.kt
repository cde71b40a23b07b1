/*
 * Helpers for running biometric flows in Robolectric tests. One installs a test key store and
 * makes the device report a strong fingerprint authenticator. The other pumps the main looper
 * until the system prompt is showing.
 */
package biometric

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** A device with an enrolled fingerprint, and waiting for the system prompt to be up. */
object BiometricTesting {
    fun enrolFingerprint(enrolled: Boolean = true) {
        // The key store provider has to be in place before any code asks it for a key.
        TestKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            // Passing false makes the device report that it cannot authenticate, while the
            // fingerprint feature stays present.
            setCanAuthenticate(enrolled)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
    }

    /** The key is made off the main thread, so the prompt comes up a little later. */
    fun awaitPrompt() {
        // 500 rounds of 20 ms, about ten seconds, before the wait fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) return
            Thread.sleep(20)
        }
        throw AssertionError("no biometric prompt shown")
    }
}
