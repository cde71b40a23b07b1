/*
 * Builds an unmanaged Message from a Firebase message node, leaving its content as it came.
 * toMessage reads every child, and the two public builders then decide the chat and either swap in
 * the received type or mark the message sent. Missing children leave fields null, false or zero.
 */
package app.chat

import com.google.firebase.database.DataSnapshot
import types.MessageTypes
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.Tag
import xyz.garvira.vxm.model.realms.TagGroup

/**
 * Reads a queued message as the sender wrote it (Message.toMap, still encrypted). A received
 * message gets its type's received twin and the chat of its sender, or of its group.
 */
object MessageMapper {
    @JvmStatic
    fun toIncomingMessage(snapshot: DataSnapshot): Message = toMessage(snapshot).apply {
        type = MessageTypes.toReceivedType(type)
        chatId = if (isGroup) receiverId else fromId
    }

    /** A message the user sent from another device, already sent. */
    @JvmStatic
    fun toSentMessage(snapshot: DataSnapshot): Message = toMessage(snapshot).apply {
        chatId = receiverId
        // Status 1 keeps the message out of RealmManager.getPendingMessages, which looks for
        // status 0.
        status = 1
    }

    private fun toMessage(s: DataSnapshot) = Message().apply {
        // Any value becomes its text, so a number stored as 1700 reads as "1700"; a missing child
        // gives null.
        fun text(key: String) = s.child(key).value?.toString()
        // Only a stored boolean true counts; an absent child, false, or the text "true" all give
        // false.
        fun flag(key: String) = s.child(key).value == true
        messageId = text("messageId")
        fromId = text("fromId")
        receiverId = text("receiverId")
        // A missing or non-numeric type gives 0.
        type = (s.child("type").value as? Number)?.toInt() ?: 0
        content = text("content")
        partialText = text("partialText")
        timestamp = text("timestamp")
        thumb = text("thumb")
        duration = text("duration")
        fileSize = text("fileSize")
        extra = text("extra")
        encryptionType = text("encryptionType")
        isGroup = flag("isGroup")
        isBroadcast = flag("isBroadcast")
        isForwarded = flag("forwarded")
        quotedId = text("quotedId")
        // The coordinates come as (encrypted) text in lat and lng, held in phoneNumber and website
        // until decrypted.
        val place = s.child("location")
        if (place.exists()) location = Place2(text("location/address"), text("location/name"), text("location/lat"), text("location/lng"))
        if (s.child("contact").exists()) contact = TagGroup(text("contact/name"), ArrayList<Tag>(), text("contact/numbers"))
    }
}
