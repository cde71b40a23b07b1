package xyz.garvira.vxm.utils

import android.content.Context
import app.chat.RealmManager
import app.crypto.MessageDecryptor
import app.decrypt.MessengerUtils
import app.observers.AppSession
import app.observers.GroupRepository
import chat.CallActionType
import ib.MessageFields
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import nb.JobDispatcher
import rx.addTo
import types.MessageTypes
import xyz.garvira.vxm.model.realms.ChatMessage
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.services.CallingService

/**
 * Takes what arrives in the user's queues into the device. A queue entry may be seen again (its
 * removal is an event too), so each is taken once.
 */
class NewMessageHandler(
    private val context: Context,
    private val session: AppSession,
    private val decryptor: MessageDecryptor,
    private val disposables: CompositeDisposable
) {
    private val realm get() = RealmManager.getInstance()

    /**
     * Decrypts and stores a received message in its chat, unread, and tells the sender it arrived;
     * the sender (or group) is stored first. A group event has the group read again.
     * A file's key is kept for its file and not shown.
     */
    suspend fun handleNewMessage(phone: String, message: Message) {
        if (isStored(message)) return
        coroutineScope { decryptor.decryptMessage(message, this) }
        if (MessengerUtils.saveReceivedStreamKey(message)) return
        if (!message.isGroup && realm.getUser(message.chatId) == null) fetchUser(message.chatId, phone)
        if (message.isGroup && realm.getUser(message.chatId) == null) fetchGroup(message.chatId)
        // Another screen may have taken the same entry meanwhile.
        if (isStored(message)) return
        quote(message)
        realm.saveMessage(message)
        realm.addUnread(message.chatId, message.messageId)
        JobDispatcher.updateMessageState(context, message.messageId, AppSession.uid, message.chatId, 2)
        if (message.type == MessageTypes.GROUP_EVENT) JobDispatcher.updateGroup(context, message.chatId, GroupEvent.parse(message.content))
    }

    private suspend fun fetchGroup(groupId: String) {
        val done = CompletableDeferred<Unit>()
        GroupRepository().fetchAndCreateGroup(groupId).subscribe({ done.complete(Unit) }, { done.complete(Unit) }).addTo(disposables)
        done.await()
    }

    /** A reply quotes this device's copy of its message, whichever of the two arrives first. */
    private fun quote(message: Message) {
        message.quotedId?.let { realm.getMessage(it, message.chatId) }?.let { message.parent = ChatMessage.fromData(it) }
        val replies = realm.getMessages(message.chatId).filter { it.quotedId == message.messageId }
        if (replies.isNotEmpty()) Realm.getDefaultInstance().executeTransaction { replies.forEach { it.parent = ChatMessage.fromData(message) } }
    }

    private fun isStored(message: Message) = realm.getMessage(message.messageId, message.chatId) != null

    /** A user not in the database is kept under the number they wrote from. */
    private suspend fun fetchUser(uid: String, phone: String) {
        val found = CompletableDeferred<User?>()
        AppSession.getUser(uid).subscribe({ found.complete(it) }, { found.complete(null) }, { found.complete(null) })
            .addTo(disposables)
        if (found.await() == null) realm.saveUser(User().apply { this.uid = uid; this.phone = phone; userName = phone })
    }

    /** A message its sender deleted for everyone goes, with its file. */
    fun handleDeletedMessage(map: Map<String, Any?>) {
        val message = realm.getMessage(map[MessageFields.messageId] as String) ?: return
        realm.deleteMessage(message.chatId, message.messageId, true)
    }

    /** A group the user was added to is read and stored. */
    fun handleNewGroup(map: Map<String, Any?>) {
        JobDispatcher.startFetchAndCreateGroup(context, map["groupId"] as String)
    }

    /** An incoming call goes into the call log and rings, once its caller is known. */
    fun handleNewCall(call: FireCall) {
        if (realm.getFireCall(call.callId) != null) return
        realm.saveFireCall(call)
        if (call.user != null) return ring(call)
        AppSession.getUser(call.uid).subscribe({ realm.linkUserCall(it.uid, call.callId); ring(realm.getFireCall(call.callId)) }, {})
            .addTo(disposables)
    }

    private fun ring(call: FireCall) {
        context.startService(CallingService.createIntent(context, call, CallActionType.INCOMING))
    }
}
