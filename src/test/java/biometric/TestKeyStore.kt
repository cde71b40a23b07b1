/*
 * Registers a JCA provider under the name AndroidKeyStore whose only service is an AES
 * KeyGenerator backed by the JDK's SunJCE. Code asking that provider for AES keys therefore gets
 * ordinary in-memory keys.
 */
package biometric

import android.security.keystore.KeyGenParameterSpec
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** The JVM has no Android Keystore: this gives tests one that makes plain AES keys. */
object TestKeyStore {
    class AesGenerator : KeyGeneratorSpi() {
        private val aes = KeyGenerator.getInstance("AES", "SunJCE")
        /**
         * Any init without a size gives 256-bit keys; the random source is ignored.
         */
        override fun engineInit(random: SecureRandom?) = aes.init(256)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted; none of its settings is applied, only a
            // 256-bit size.
            require(params is KeyGenParameterSpec)
            aes.init(256)
        }
        /**
         * An explicit size is passed through to the SunJCE generator unchanged.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) = aes.init(keysize)
        override fun engineGenerateKey(): SecretKey = aes.generateKey()
    }

    /** Each Robolectric sandbox has its own classes, so a provider left by another one is replaced. */
    fun install() {
        // Removing first matters: addProvider does nothing when a provider of that name is already
        // installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test keystore") {
            // Maps the service to the generator's class name, which the JCA loads by reflection.
            init { put("KeyGenerator.AES", AesGenerator::class.java.name) }
        })
    }
}
