/*
 * Checks for strong biometrics and runs the system prompt as a suspending call. checkAvailability
 * first asks BiometricManager, then narrows a success by the hardware features the package manager
 * reports. authenticate wraps BiometricPrompt's callbacks in a cancellable coroutine, so
 * cancelling the caller also dismisses the prompt.
 */
package biometric

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Whether the device can unlock the app with a strong biometric, and with which kind. */
sealed class Biometrics {
    sealed class Available : Biometrics() {
        object Face : Available()
        object Fingerprint : Available()
        object Iris : Available()
        /** More than one kind is enrolled: the system prompt offers them all. */
        object Generic : Available()
        object Other : Available()
    }

    /** [code] is the BiometricManager.BIOMETRIC_ERROR_* that was reported. */
    class Unavailable(val code: Int) : Biometrics()

    companion object {
        fun checkAvailability(context: Context): Biometrics {
            val code = BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG)
            // Any code other than success, such as no hardware or nothing enrolled, is returned
            // without looking at the features.
            if (code != BiometricManager.BIOMETRIC_SUCCESS) return Unavailable(code)
            val pm = context.packageManager
            // Keeps the kinds whose system feature is present: for example, fingerprint plus face
            // hardware gives two entries and so Generic.
            val kinds = listOf(
                PackageManager.FEATURE_FINGERPRINT to Available.Fingerprint,
                PackageManager.FEATURE_FACE to Available.Face,
                PackageManager.FEATURE_IRIS to Available.Iris
            ).filter { pm.hasSystemFeature(it.first) }
            return when (kinds.size) {
                // Strong biometrics are usable, but none of the three features is declared.
                0 -> Available.Other
                1 -> kinds[0].second
                else -> Available.Generic
            }
        }

        /**
         * Shows the system prompt for [config]; returns once the user is recognised and throws
         * [BiometricException] when the prompt ends otherwise (cancelled, locked out, ...).
         * [onLoading] is true while the prompt is up.
         */
        suspend fun authenticate(activity: FragmentActivity, config: PromptConfig, onLoading: (Boolean) -> Unit) {
            // Suspends until one of the two overridden callbacks resumes it; a rejected single
            // attempt calls neither, so the wait continues.
            suspendCancellableCoroutine<Unit> { cont ->
                val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            onLoading(false)
                            // The isActive check skips resuming once the coroutine has been
                            // cancelled or already resumed.
                            if (cont.isActive) cont.resume(Unit)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            onLoading(false)
                            if (cont.isActive) cont.resumeWithException(BiometricException(errorCode, errString))
                        }
                    })
                // Cancelling the waiting coroutine dismisses the prompt.
                cont.invokeOnCancellation { prompt.cancelAuthentication() }
                onLoading(true)
                // With only biometrics allowed, the builder requires the negative button text, and
                // the crypto object ties success to the keystore key.
                prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(config.title)
                    .setNegativeButtonText(config.negativeButtonText).build(), config.cryptoObject)
            }
        }
    }
}

/**
 * Everything that authenticate needs for one prompt, such as a crypto object from
 * CryptoHelper.createCryptoObject.
 */
class PromptConfig(val title: String, val negativeButtonText: String, val cryptoObject: BiometricPrompt.CryptoObject)

/** The prompt ended without recognising the user; [errorCode] is a BiometricPrompt.ERROR_*. */
class BiometricException(val errorCode: Int, val errorMessage: CharSequence) : Exception(errorMessage.toString())
