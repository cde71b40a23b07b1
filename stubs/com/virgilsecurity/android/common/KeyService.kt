// Stands in for Virgil's key service (the server that keeps cards, private key backups and group tickets): one
// in-process store that every identity of the app shares. Also holds the JDK cryptography the E3Kit stand-in uses:
// RSA key pairs, RSA-OAEP key wrapping, SHA256withRSA signatures, AES-GCM and PBKDF2 password keys.
package com.virgilsecurity.android.common

import com.virgilsecurity.android.common.exception.EThreeException
import com.virgilsecurity.sdk.cards.Card
import com.virgilsecurity.sdk.crypto.exceptions.DecryptionException
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/** One version of a group: its members and the group key sealed for them by the initiator. */
internal class Ticket(val initiator: String, val participants: Set<String>, val sealedKey: ByteArray)

internal object KeyService {
    val cards = ConcurrentHashMap<String, Card>()
    val backups = ConcurrentHashMap<String, ByteArray>()
    val groups = ConcurrentHashMap<String, MutableList<Ticket>>()

    fun tickets(groupId: String): List<Ticket> = groups[groupId]?.let { synchronized(it) { it.toList() } } ?: emptyList()
}

internal object Crypto {
    private val random = SecureRandom()
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    /**
     * RSA here, where Virgil keys default to Ed25519, so keys exported by one cannot be loaded by
     * the other.
     */
    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun keyPairOf(encoded: ByteArray): KeyPair {
        val factory = KeyFactory.getInstance("RSA")
        val private = factory.generatePrivate(PKCS8EncodedKeySpec(encoded)) as RSAPrivateCrtKey
        return KeyPair(factory.generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent)), private)
    }

    fun randomKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    /** iv + AES-GCM ciphertext. */
    fun aesEncrypt(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(plain)
    }

    fun aesDecrypt(key: ByteArray, sealed: ByteArray): ByteArray = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        cipher.doFinal(sealed, 12, sealed.size - 12)
    } catch (e: Exception) {
        throw DecryptionException("The data can't be decrypted with this key", e)
    }

    /** The data preceded by the signer's signature of it. */
    fun signed(data: ByteArray, signer: PrivateKey): ByteArray {
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(signer); update(data); sign() }
        return ByteBuffer.allocate(4 + sig.size + data.size).putInt(sig.size).put(sig).put(data).array()
    }

    fun verified(body: ByteArray, sender: PublicKey): ByteArray {
        val buf = ByteBuffer.wrap(body)
        val sig = ByteArray(buf.int.takeIf { it in 0..buf.remaining() } ?: throw VerificationException("Malformed signature")).also { buf.get(it) }
        val data = ByteArray(buf.remaining()).also { buf.get(it) }
        val ok = Signature.getInstance("SHA256withRSA").run { initVerify(sender); update(data); verify(sig) }
        return if (ok) data else throw VerificationException("The sender's signature does not match")
    }

    /** Encrypts and signs data for each recipient: a random key wrapped per identity, then the AES-GCM body. */
    fun seal(data: ByteArray, recipients: Collection<Card>, signer: PrivateKey): ByteArray {
        val key = randomKey()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            writeInt(recipients.size)
            for (card in recipients) {
                val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").run { init(Cipher.ENCRYPT_MODE, card.publicKey, oaep); doFinal(key) }
                writeUTF(card.identity); writeInt(wrapped.size); write(wrapped)
            }
            write(aesEncrypt(key, signed(data, signer)))
        }
        return out.toByteArray()
    }

    fun open(sealed: ByteArray, identity: String, own: PrivateKey, sender: Card): ByteArray {
        val input = DataInputStream(sealed.inputStream())
        var key: ByteArray? = null
        try {
            repeat(input.readInt()) {
                val who = input.readUTF()
                val wrapped = ByteArray(input.readInt()).also(input::readFully)
                if (who == identity) key = Cipher.getInstance("RSA/ECB/OAEPPadding").run { init(Cipher.DECRYPT_MODE, own, oaep); doFinal(wrapped) }
            }
        } catch (e: Exception) {
            throw DecryptionException("The data is not encrypted for $identity", e)
        }
        return verified(aesDecrypt(key ?: throw DecryptionException("The data is not encrypted for $identity"), input.readBytes()), sender.publicKey)
    }

    private fun passwordKey(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20000, 256)).encoded

    fun lockWithPassword(data: ByteArray, password: String): ByteArray {
        val salt = ByteArray(16).also(random::nextBytes)
        return salt + aesEncrypt(passwordKey(password, salt), data)
    }

    fun unlockWithPassword(locked: ByteArray, password: String): ByteArray = try {
        aesDecrypt(passwordKey(password, locked.copyOf(16)), locked.copyOfRange(16, locked.size))
    } catch (e: DecryptionException) {
        throw EThreeException(EThreeException.Description.WRONG_PASSWORD, e)
    }
}
