// Stands in for E3Kit's models (com.virgilsecurity.android.common.model): FindUsersResult, DerivedPasswords, and
// Group, whose group key is sealed on the key service stand-in for its members' cards only. Each change of
// members seals a new key (a new ticket); a message carries the number of the ticket whose key encrypted it.
package com.virgilsecurity.android.common.model

import com.virgilsecurity.android.common.Crypto
import com.virgilsecurity.android.common.KeyService
import com.virgilsecurity.android.common.Ticket
import com.virgilsecurity.android.common.exception.GroupException
import com.virgilsecurity.android.common.exception.GroupException.Description
import com.virgilsecurity.android.ethree.interaction.EThree
import com.virgilsecurity.common.model.Completable
import com.virgilsecurity.sdk.cards.Card
import java.nio.ByteBuffer

class FindUsersResult(cards: Map<String, Card>) : HashMap<String, Card>(cards)

class DerivedPasswords(val loginPassword: String, val backupPassword: String)

class Group internal constructor(val groupId: String, private val eThree: EThree) {
    @Volatile private var tickets: List<Ticket> = emptyList()
    private val keys = HashMap<Int, ByteArray>()

    val initiator: String get() = tickets.first().initiator
    val participants: Set<String> get() = tickets.last().participants

    /** Reads the group's tickets, checks the initiator's signature, and opens the keys sealed for this user. */
    @Synchronized internal fun load(initiatorCard: Card): Group {
        val all = KeyService.tickets(groupId)
        if (all.isEmpty() || all.first().initiator != initiatorCard.identity) throw GroupException(Description.GROUP_WAS_NOT_FOUND)
        if (all.none { eThree.identity in it.participants }) throw GroupException(Description.GROUP_PERMISSION_DENIED)
        all.forEachIndexed { i, t ->
            if (i !in keys && eThree.identity in t.participants) keys[i] = Crypto.open(t.sealedKey, eThree.identity, eThree.privateKey(), initiatorCard)
        }
        tickets = all
        return this
    }

    @Synchronized fun encrypt(data: ByteArray): ByteArray {
        val epoch = tickets.size - 1
        val key = keys[epoch] ?: throw GroupException(Description.GROUP_PERMISSION_DENIED)
        return ByteBuffer.allocate(4).putInt(epoch).array() + Crypto.aesEncrypt(key, Crypto.signed(data, eThree.privateKey()))
    }

    @Synchronized fun decrypt(data: ByteArray, senderCard: Card): ByteArray {
        val key = keys[ByteBuffer.wrap(data).int] ?: throw GroupException(Description.GROUP_IS_OUTDATED)
        return Crypto.verified(Crypto.aesDecrypt(key, data.copyOfRange(4, data.size)), senderCard.publicKey)
    }

    fun add(participant: Card): Completable = Completable { change(participants + participant.identity) }

    fun remove(participant: Card): Completable = Completable { change(participants - participant.identity) }

    fun update(): Completable = Completable { load(KeyService.cards.getValue(initiator)) }

    private fun change(members: Set<String>) {
        if (eThree.identity != initiator) throw GroupException(Description.GROUP_PERMISSION_DENIED)
        publish(groupId, members, eThree, false)
        load(KeyService.cards.getValue(initiator))
    }

    internal companion object {
        /** Seals a new group key for the members' cards and adds it to the group on the key service. */
        fun publish(groupId: String, members: Set<String>, initiator: EThree, create: Boolean) {
            val cards = members.map { KeyService.cards[it] ?: throw GroupException(Description.GROUP_PERMISSION_DENIED) }
            val ticket = Ticket(initiator.identity, members, Crypto.seal(Crypto.randomKey(), cards, initiator.privateKey()))
            if (create) {
                if (KeyService.groups.putIfAbsent(groupId, mutableListOf(ticket)) != null) throw GroupException(Description.GROUP_ALREADY_EXISTS)
            } else {
                KeyService.groups.getValue(groupId).let { synchronized(it) { it.add(ticket) } }
            }
        }
    }
}
