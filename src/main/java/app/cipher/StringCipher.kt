/*
 * encrypt and decrypt share one layout: Base64 of the 12-byte IV followed by the ciphertext with
 * its 128-bit tag. decrypt splits the decoded bytes at offset 12, and both sides rebuild the same
 * AES key from the key text through secretKey.
 */
package app.cipher

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts text under a key given as text: AES-GCM with the key's SHA-256 and a random IV, in Base64.
 */
class StringCipher {
    fun encrypt(plain: String, key: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(encrypted: String, key: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 0 to 11 are the IV and the rest is ciphertext plus tag. A wrong key or altered
        // text makes doFinal throw rather than return text.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private fun secretKey(key: String) = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
}
