// Stands in for E3Kit's EThree (com.virgilsecurity.android.ethree.interaction): one identity on one device. The
// device's private key is held by the instance (a new EThree of the same identity is a device without it); cards,
// key backups and groups live on the key service stand-in. Messages are signed by the sender and encrypted for
// the recipients' cards and the sender's own.
package com.virgilsecurity.android.ethree.interaction

import com.virgilsecurity.android.common.Crypto
import com.virgilsecurity.android.common.KeyService
import com.virgilsecurity.android.common.exception.EThreeException
import com.virgilsecurity.android.common.exception.EThreeException.Description
import com.virgilsecurity.android.common.model.DerivedPasswords
import com.virgilsecurity.android.common.model.FindUsersResult
import com.virgilsecurity.android.common.model.Group
import com.virgilsecurity.common.model.Completable
import com.virgilsecurity.common.model.Data
import com.virgilsecurity.common.model.Result
import com.virgilsecurity.sdk.cards.Card
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class EThree(val identity: String) {
    @Volatile private var keyPair: KeyPair? = null
    private val groups = ConcurrentHashMap<String, Group>()

    internal fun privateKey(): PrivateKey = keyPair?.private ?: throw EThreeException(Description.MISSING_PRIVATE_KEY)

    private fun ownCard() = Card(identity, keyPair?.public ?: throw EThreeException(Description.MISSING_PRIVATE_KEY))

    fun register(): Completable = Completable {
        if (keyPair != null) throw EThreeException(Description.PRIVATE_KEY_EXISTS)
        if (KeyService.cards.containsKey(identity)) throw EThreeException(Description.USER_IS_ALREADY_REGISTERED)
        val pair = Crypto.newKeyPair()
        if (KeyService.cards.putIfAbsent(identity, Card(identity, pair.public)) != null) throw EThreeException(Description.USER_IS_ALREADY_REGISTERED)
        keyPair = pair
    }

    fun unregister(): Completable = Completable {
        KeyService.cards.remove(identity) ?: throw EThreeException(Description.USER_IS_NOT_REGISTERED)
        cleanup()
    }

    fun hasLocalPrivateKey(): Boolean = keyPair != null

    fun cleanup() {
        keyPair = null
        groups.clear()
    }

    fun backupPrivateKey(password: String): Completable = Completable {
        val locked = Crypto.lockWithPassword(privateKey().encoded, password)
        if (KeyService.backups.putIfAbsent(identity, locked) != null) throw EThreeException(Description.PRIVATE_KEY_BACKUP_EXISTS)
    }

    fun restorePrivateKey(password: String): Completable = Completable {
        if (keyPair != null) throw EThreeException(Description.PRIVATE_KEY_EXISTS)
        val locked = KeyService.backups[identity] ?: throw EThreeException(Description.NO_PRIVATE_KEY_BACKUP)
        keyPair = Crypto.keyPairOf(Crypto.unlockWithPassword(locked, password))
    }

    fun changePassword(oldPassword: String, newPassword: String): Completable = Completable {
        val locked = KeyService.backups[identity] ?: throw EThreeException(Description.NO_PRIVATE_KEY_BACKUP)
        KeyService.backups[identity] = Crypto.lockWithPassword(Crypto.unlockWithPassword(locked, oldPassword), newPassword)
    }

    fun findUsers(identities: List<String>): Result<FindUsersResult> = Result {
        FindUsersResult(identities.associateWith { KeyService.cards[it] ?: throw EThreeException(Description.USER_IS_NOT_REGISTERED) })
    }

    fun findUser(identity: String): Result<Card> = Result { findUsers(listOf(identity)).get().getValue(identity) }

    private fun seal(data: ByteArray, cards: Collection<Card>) = Crypto.seal(data, cards.filter { it.identity != identity } + ownCard(), privateKey())

    fun authEncrypt(data: Data, user: Card): Data = Data(seal(data.value, listOf(user)))

    fun authEncrypt(text: String, user: Card): String = Base64.getEncoder().encodeToString(seal(text.toByteArray(), listOf(user)))

    fun authEncrypt(text: String, users: FindUsersResult): String = Base64.getEncoder().encodeToString(seal(text.toByteArray(), users.values))

    fun authDecrypt(data: Data, user: Card): Data = Data(Crypto.open(data.value, identity, privateKey(), user))

    fun authDecrypt(text: String, user: Card): String = String(Crypto.open(Base64.getDecoder().decode(text), identity, privateKey(), user))

    /** Encrypts and signs the stream under a new random key, which it returns (the stream key). */
    fun encryptShared(inputStream: InputStream, inputStreamSize: Int, outputStream: OutputStream): ByteArray {
        val streamKey = Crypto.randomKey()
        // The whole input is read into memory and encrypted in one piece here, while E3Kit's
        // encryptShared encrypts the stream in chunks, so large inputs cost their full size in
        // memory with this stub.
        outputStream.write(Crypto.aesEncrypt(streamKey, Crypto.signed(inputStream.readNBytes(inputStreamSize), privateKey())))
        return streamKey
    }

    fun decryptShared(inputStream: InputStream, outputStream: OutputStream, streamKey: ByteArray, sendersCard: Card) {
        outputStream.write(Crypto.verified(Crypto.aesDecrypt(streamKey, inputStream.readBytes()), sendersCard.publicKey))
    }

    fun createGroup(groupId: String, users: FindUsersResult): Result<Group> = Result {
        Group.publish(groupId, users.keys + identity, this, true)
        Group(groupId, this).load(ownCard()).also { groups[groupId] = it }
    }

    fun loadGroup(groupId: String, initiator: Card): Result<Group> = Result {
        Group(groupId, this).load(initiator).also { groups[groupId] = it }
    }

    fun getGroup(groupId: String): Group? = groups[groupId]

    companion object {
        /** Derives a login and a backup password from one password. */
        @JvmStatic
        fun derivePasswords(password: String): DerivedPasswords {
            val hash = MessageDigest.getInstance("SHA-512").digest(password.toByteArray())
            val encoder = Base64.getEncoder()
            return DerivedPasswords(encoder.encodeToString(hash.copyOf(32)), encoder.encodeToString(hash.copyOfRange(32, 64)))
        }
    }
}
