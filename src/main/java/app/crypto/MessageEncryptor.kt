/*
 * Encrypts outgoing text by a type name compared case-insensitively. "AES" uses a lazily created
 * AesCrypto with a random IV, "E2E" goes to E2eCrypto, and any other type returns the text
 * unchanged.
 */
package app.crypto

import aes.AesCrypto
import keybackup.E2eCrypto
import kotlinx.coroutines.CoroutineScope

/**
 * Encrypts message text using AES or E2E based on the given encryption type.
 */
class MessageEncryptor {
    private val aesCrypto by lazy { AesCrypto() }

    suspend fun encrypt(scope: CoroutineScope, recipientUids: SingleUidOrMultiple, message: String, encryptionType: String): String {
        return when {
            encryptionType.equals("AES", ignoreCase = true) -> aesCrypto.encryptPlainTextWithRandomIV(message)
            encryptionType.equals("E2E", ignoreCase = true) -> {
                // A non-null uids list takes priority; otherwise uid must be non-null or the !!
                // throws.
                if (recipientUids.uids != null)
                    E2eCrypto.encryptForUids(scope, recipientUids.uids, message)
                else E2eCrypto.encryptForUid(scope, recipientUids.uid!!, message)
            }

            else -> message
        }
    }
}
