/*
 * Makes a backup password: 32 securely random characters plus the first 18 characters of a random
 * UUID form a seed, which StringCipher encrypts before EThree.derivePasswords turns it into
 * backupPassword.
 */
package app.crypto

import app.cipher.StringCipher
import com.virgilsecurity.android.ethree.interaction.EThree
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

object BackupPasswordGenerator {
    /**
     * Code points '0' through 'z', 75 characters, so punctuation such as ':' and '[' is included.
     */
    private val characters = ('0'..'z').toList().toTypedArray()
    private val secureRandom = SecureRandom().asKotlinRandom()

    fun generateBackupPassword(): String? {
        val uuid = UUID.randomUUID().toString()
        val half = uuid.take(uuid.length / 2)
        val randomString = (1..32).map { characters.random(secureRandom) }.joinToString("")
        val seed = randomString + half
        val encryptedSeed = StringCipher().encrypt(seed, "BACKUP_PASSWORD_KEY_PLACEHOLDER")
        return EThree.derivePasswords(encryptedSeed).backupPassword
    }
}
