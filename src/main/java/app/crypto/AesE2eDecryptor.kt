package app.crypto

import aes.AesCrypto
import keybackup.E2eCrypto
import kotlinx.coroutines.CoroutineScope

/**
 * Decrypts message text using AES or E2E based on the given encryption type.
 */
class AesE2eDecryptor {
    private val aesCrypto by lazy { AesCrypto() }

    suspend fun decrypt(scope: CoroutineScope, myUid: String, message: String, encryptionType: String): String {
        // Matching ignores case; any type other than AES or E2E returns the message text
        // unchanged.
        return when {
            encryptionType.equals("AES", ignoreCase = true) -> aesCrypto.decryptCipherTextWithRandomIV(message)
            encryptionType.equals("E2E", ignoreCase = true) -> E2eCrypto.decrypt(scope, myUid, message)
            else -> message
        }
    }
}
