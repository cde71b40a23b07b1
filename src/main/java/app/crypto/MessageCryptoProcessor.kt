/*
 * Encrypts the readable parts of a Message in place through MessageEncryptor: content, thumb,
 * contact group name and tags, location text and coordinates, and sometimes a partialText from
 * half the content. encryptMessage is the public entry; it stores the caller's scope in a field
 * that every helper passes to encrypt, each aimed at the message's receiverId or non-empty
 * callActions.
 */
package app.crypto

import app.chat.FirebaseRefs
import app.chat.NumberListHelper
import kotlinx.coroutines.CoroutineScope
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.TagGroup

class MessageCryptoProcessor(
    private val encryptionHelper: MessageEncryptor
) {
    /**
     * Assigned at the start of encryptMessage, the only caller of the helpers that read it.
     */
    private lateinit var coroutineScope: CoroutineScope


    /**
     * Mutates the message's contact in place and returns it, or null when there is no contact; a
     * null group name stays null.
     */
    private suspend fun encryptContact(msg: Message): TagGroup? {
        val c = msg.contact ?: return null
        // An empty callActions list becomes null, so only the uid is left as the target then.
        val singleUidOrMultiple = SingleUidOrMultiple(
            uid = msg.receiverId,
            uids = msg.callActions?.takeIf { it.isNotEmpty() },
        )
        c.groupName?.run {
            c.groupName = encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                this,
                msg.encryptionType
            )
        }

        // A null or blank joinNumbers result leaves description untouched; either way the same
        // contact object is returned.
        return NumberListHelper.joinNumbers(c.tags)?.takeIf { it.isNotBlank() }?.let { tags ->
            c.description = encryptionHelper.encrypt(
                coroutineScope, singleUidOrMultiple, tags,
                msg.encryptionType
            )
            c
        } ?: c
    }

    /**
     * Null or empty content gives null, which encryptMessage then stores, so an empty string
     * becomes null.
     */
    private suspend fun encryptContent(msg: Message): String? {
        val singleUidOrMultiple = SingleUidOrMultiple(
            uid = msg.receiverId,
            uids = msg.callActions?.takeIf { it.isNotEmpty() },
        )
        return msg.content?.takeIf { it.isNotEmpty() }?.let { text ->
            encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                text,
                msg.encryptionType
            )
        }
    }

    /**
     * An empty name or address keeps its old value, and a null latitude or longitude leaves
     * phoneNumber or website unchanged.
     */
    private suspend fun encryptLocation(msg: Message): Place2? {
        val l = msg.location ?: return null
        val singleUidOrMultiple = SingleUidOrMultiple(
            uid = msg.receiverId,
            uids = msg.callActions?.takeIf { it.isNotEmpty() },
        )
        l.name?.takeIf { it.isNotEmpty() }?.let {
            l.name = encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                it,
                msg.encryptionType
            )
        }
        l.address?.takeIf { it.isNotEmpty() }?.let {
            l.address = encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                it,
                msg.encryptionType
            )
        }
        // coordinates stay as they are; their encrypted copies go into phoneNumber and website
        l.latitude?.let {
            l.phoneNumber = encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                l.latitude.toString(),
                msg.encryptionType
            )
        }
        l.longitude?.let {
            l.website = encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                l.longitude.toString(),
                msg.encryptionType
            )
        }
        return l
    }

    /**
     * Takes the first half of the plaintext, rounded down; an 11-character text yields its first 5
     * characters.
     */
    private suspend fun encryptContentHalf(msg: Message): String? {
        val singleUidOrMultiple = SingleUidOrMultiple(
            uid = msg.receiverId,
            uids = msg.callActions?.takeIf { it.isNotEmpty() },
        )
        return msg.content?.takeIf { it.isNotEmpty() }?.let { txt ->
            val half = txt.take(txt.length / 2)
            encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                half,
                msg.encryptionType
            )
        }
    }

    private suspend fun encryptThumb(msg: Message): String? {
        val singleUidOrMultiple = SingleUidOrMultiple(
            uid = msg.receiverId,
            uids = msg.callActions?.takeIf { it.isNotEmpty() },
        )
        return msg.thumb?.takeIf { it.isNotEmpty() }?.let {
            encryptionHelper.encrypt(
                coroutineScope,
                singleUidOrMultiple,
                it,
                msg.encryptionType
            )
        }
    }


    /**
     * encryptContent and encryptContentHalf both read the plaintext msg.content, so the encrypted
     * value is written back only at the end.
     */
    suspend fun encryptMessage(msg: Message, coroutineScope: CoroutineScope): Message {
        this.coroutineScope = coroutineScope
        val content = encryptContent(msg)

        msg.thumb = encryptThumb(msg)
        msg.contact = encryptContact(msg)
        msg.location = encryptLocation(msg)
        // The length test uses the encrypted content, so ciphertext length must exceed
        // CONTENT_SPLIT_LENGTH.
        if (msg.isContentSplit && content != null && content.length > FirebaseRefs.CONTENT_SPLIT_LENGTH) {
            msg.partialText = encryptContentHalf(msg)
        }
        msg.content = content
        return msg
    }
}
