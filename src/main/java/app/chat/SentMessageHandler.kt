/*
 * Checks the local store for the message id in its chat, decrypts the message, then saves it
 * through RealmManager.saveMessage.
 */
package app.chat

import android.content.Context
import app.crypto.MessageDecryptor
import app.observers.AppSession
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.coroutineScope
import xyz.garvira.vxm.model.realms.Message

/** Takes the messages the user sent from the desktop into the device, once each. */
class SentMessageHandler(
    private val context: Context,
    private val session: AppSession,
    private val decryptor: MessageDecryptor,
    private val disposables: CompositeDisposable
) {
    suspend fun saveSentMessage(phone: String, message: Message) {
        val realm = RealmManager.getInstance()
        if (realm.getMessage(message.messageId, message.chatId) != null) return
        // coroutineScope returns only after every coroutine started in it ends, so any decryption
        // launched there is done before the save.
        coroutineScope { decryptor.decryptMessage(message, this) }
        realm.saveMessage(message)
    }
}
