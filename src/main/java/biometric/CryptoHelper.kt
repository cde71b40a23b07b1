/*
 * Generates an AES key in the Android Keystore under one fixed alias and returns a cipher
 * initialised with it for encryption, wrapped for BiometricPrompt.
 */
package biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

/**
 * A cipher under a fresh Android Keystore key that only a strong biometric unlocks, so the prompt
 * is backed by the keystore. Throws InvalidAlgorithmParameterException when no biometric is enrolled.
 */
class CryptoHelper {
    fun createCryptoObject(): BiometricPrompt.CryptoObject {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Every call generates the key again under the same alias, replacing the earlier key.
        generator.init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .build())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Init succeeds before authentication with this key setup, and the cipher becomes usable
        // for encryption after the prompt succeeds.
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey())
        return BiometricPrompt.CryptoObject(cipher)
    }

    private companion object {
        const val KEY_ALIAS = "app_lock"
    }
}
