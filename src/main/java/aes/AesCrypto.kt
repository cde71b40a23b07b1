/*
 * Encrypts and decrypts message text with the key held in the app's string resources, through
 * StringCipher.
 */
package aes

import app.cipher.StringCipher
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.MyApp

/**
 * Message text encrypted under the app's shared key (R.string.aes_key), with a random IV per message.
 */
class AesCrypto {
    /**
     * The key is read once, when the object is made, so the app context must already exist.
     */
    private val key = MyApp.context().getString(R.string.aes_key)
    private val cipher = StringCipher()

    fun encryptPlainTextWithRandomIV(plainText: String): String = cipher.encrypt(plainText, key)

    fun decryptCipherTextWithRandomIV(cipherText: String): String = cipher.decrypt(cipherText, key)
}
