/*
 * Each call fetches the current EThree and looks up the other side's card before encrypting or
 * decrypting. authEncrypt signs with this user's key and encrypts for the users found. authDecrypt
 * checks the signature against the sender's card.
 */
package keybackup

import db.awaitResult
import kotlinx.coroutines.CoroutineScope
import xyz.garvira.vxm.model.realms.CallActionType

/**
 * Message text encrypted end to end: signed by the sender and readable by the recipients and the sender.
 */
object E2eCrypto {
    suspend fun encryptForUid(scope: CoroutineScope, uid: String, text: String): String {
        val eThree = EThreeProvider.getEThree()
        return eThree.authEncrypt(text, eThree.findUser(uid).awaitResult(scope))
    }

    suspend fun encryptForUids(scope: CoroutineScope, uids: List<CallActionType>, text: String): String {
        val eThree = EThreeProvider.getEThree()
        // Only each element's uid is used.
        return eThree.authEncrypt(text, eThree.findUsers(uids.map { it.uid }).awaitResult(scope))
    }

    /** Decrypts text from senderUid, checking the sender's signature. */
    suspend fun decrypt(scope: CoroutineScope, senderUid: String, text: String): String {
        val eThree = EThreeProvider.getEThree()
        return eThree.authDecrypt(text, eThree.findUser(senderUid).awaitResult(scope))
    }

    /** Seals a group's key for its members now, the owner (me) the E3Kit group's initiator: the group made, or members added and removed. */
    fun shareGroupKey(groupId: String, members: List<String>) {
        val eThree = EThreeProvider.getEThree()
        // get() waits on each step. Any failure to load the group makes a new one from the members
        // minus this user and returns without syncing. Otherwise missing members are added and
        // extra participants removed. Example: participants me, a and b with members me, b and c
        // adds c and removes a.
        val group = runCatching { eThree.loadGroup(groupId, eThree.findUser(eThree.identity).get()).get() }
            .getOrElse { eThree.createGroup(groupId, eThree.findUsers(members - eThree.identity).get()).get(); return }
        (members - group.participants).forEach { group.add(eThree.findUser(it).get()).execute() }
        (group.participants - members.toSet()).forEach { group.remove(eThree.findUser(it).get()).execute() }
    }
}
