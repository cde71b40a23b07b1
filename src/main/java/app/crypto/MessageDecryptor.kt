/*
 * Decrypts a chat message's encrypted fields in place: content, thumb, contact, location and
 * partial text. Each field goes to AesE2eDecryptor.decrypt with the sender's id and the message's
 * encryption type. The public suspend entry point takes a mutex, stores the caller's coroutine
 * scope in a field, then runs the per-field helpers in a fixed order. Every helper reads that
 * field, so it must be set before any of them runs. The same Message object is changed and
 * returned.
 */
package app.crypto

import app.chat.NumberListHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.TagGroup

class MessageDecryptor(private val decryptionHelper: AesE2eDecryptor) {

    /**
     * Each call sets this before any helper uses it; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope
    /** One call at a time, as every step of a call reads the scope of the latest call from the field above. */
    private val calls = Mutex()

    suspend fun decryptMessage(message: Message, coroutineScope: CoroutineScope): Message =
        calls.withLock { decryptInScope(message, coroutineScope) }

    private suspend fun decryptInScope(message: Message, coroutineScope: CoroutineScope): Message {
        
        // This must come before the helper calls below, since each one passes this field to
        // decrypt.
        this.coroutineScope = coroutineScope

        // Each field is overwritten with its helper's result, so a null or empty content, thumb or
        // partialText becomes null, and a missing contact or location stays null.
        message.let {
            it.content = decryptContent(it)
            it.thumb = decryptThumb(it)
            it.contact = decryptContact(it)
            it.location = decryptLocation(it)
            it.partialText = decryptPartialText(it)
        }

        return message
    }

    private suspend fun decryptContact(message: Message): TagGroup? {

        val tagGroup = message.contact ?: return null

        var encName = tagGroup.description
        val groupName = tagGroup.groupName
        val fromId = message.fromId

        groupName?.let{
            tagGroup.groupName = decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)
        }

        // The decrypted description is split into numbers and stored as the tags; description
        // itself keeps its encrypted value.
        encName?.let{
            tagGroup.setTags(NumberListHelper.splitNumbers(decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)))
        }

        return tagGroup
    }

    private suspend fun decryptLocation(message: Message): Place2? {

        val location = message.location ?: return null

        val fromId = message.fromId

        // An empty name or address is skipped and stays an empty string, while an empty content
        // becomes null.
        location.name?.takeIf { it.isNotEmpty() }?.let {
            location.name = decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)
        }

        location.address?.takeIf { it.isNotEmpty() }?.let {
            location.address = decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)
        }

        // Coordinates arrive as encrypted strings in phoneNumber and website; the decrypted text is parsed into the numeric field.
        location.phoneNumber?.let {
            val latStr = decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)
            location.phoneNumber = latStr
            location.latitude = latStr.toDouble()
        }

        location.website?.let {
            val lngStr = decryptionHelper.decrypt(coroutineScope, fromId, it, message.encryptionType)
            location.website = lngStr
            location.longitude = lngStr.toDouble()
        }

        return location
    }

    private suspend fun decryptContent(message: Message): String? {

        val content = message.content

        if (content.isNullOrEmpty()) return null

        val fromId = message.fromId

        return decryptionHelper.decrypt(coroutineScope, fromId, content, message.encryptionType)
    }

    private suspend fun decryptPartialText(message: Message): String? {

        val partialText = message.partialText ?: return null

        // An empty partialText yields null, the same as content and thumb.
        if (partialText.isEmpty()) return null

        val fromId = message.fromId

        return decryptionHelper.decrypt(coroutineScope, fromId, partialText, message.encryptionType)
    }

    private suspend fun decryptThumb(message: Message): String? {

        val thumb = message.thumb

        if (thumb.isNullOrEmpty()) return null

        val fromId = message.fromId

        return decryptionHelper.decrypt(coroutineScope, fromId, thumb, message.encryptionType)
    }
}
