/*
 * Binds chat rows from live Realm results and keeps two pieces of state beside them: typing states
 * by chat id, and the ids of selected chats. onBindViewHolder reads both on every bind, so a
 * change to typingStatHashmap shows only once that row is rebound. clearSelection rebinds every
 * row through notifyDataSetChanged. filter and release swap the results the base adapter follows
 * through updateData.
 */
package app.image

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.IconResolver
import app.observers.AppSession
import com.bumptech.glide.Glide
import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import types.MessageTypes
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Chat
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

/**
 * The chats: name, photo, last message with its delivery (or listened) state, time, unread count
 * and mute; a typing or recording state in place of the last message while there is one. filter
 * narrows the chats to those whose name or number holds the query.
 */
class ChatListAdapter(
    private val chats: RealmResults<Chat>?,
    autoUpdate: Boolean,
    private val context: Context,
    private val listener: ChatListener
) : RealmRecyclerViewAdapter<Chat, ChatListAdapter.ChatHolder>(chats, autoUpdate) {

    /** Typing states (1 typing, 2 recording) by chat id. */
    val typingStatHashmap = HashMap<String, Int>()
    /**
     * Selection is kept by chatId rather than by position, so it survives filtering and reordering
     * of the live results.
     */
    private val selected = HashSet<String>()

    interface ChatListener {
        fun onUnreadChanged(unreadCount: Int, chat: Chat?)
        fun openProfile(user: User)
        fun onChatLongClick(chat: Chat, view: View)
        fun onChatClick(chat: Chat, view: View)
    }

    class ChatHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.user_photo)
        val name: TextView = view.findViewById(R.id.tv_name)
        val time: TextView = view.findViewById(R.id.tv_time)
        val voiceIcon: ImageView = view.findViewById(R.id.img_read_tag)
        val lastMessageView: TextView = view.findViewById(R.id.tv_last_message)
        val typingText: TextView = view.findViewById(R.id.tv_typing)
        val muted: ImageView = view.findViewById(R.id.img_muted)
        val unreadCount: TextView = view.findViewById(R.id.tv_unread_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChatHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        // getItem can give null for a position the results no longer hold, and such a row keeps
        // whatever it showed before.
        val chat = getItem(position) ?: return
        val user = chat.user
        val message = chat.lastMessage
        // A chat with no user shows its chat id as the name.
        holder.name.text = user?.properUserName ?: chat.chatId
        Glide.with(context).load(user?.thumbImg).placeholder(R.drawable.placeholder_image).into(holder.photo)
        // A tap on the photo does nothing for a chat without a user.
        holder.photo.setOnClickListener { if (user != null) listener.openProfile(user) }
        holder.time.text = chat.formattedLastMessageTimestamp
        holder.lastMessageView.text = message?.let { preview(it) } ?: ""
        val typing = typingStatHashmap[chat.chatId]
        // Only the values 1 and 2 count as typing. A missing entry or any other value shows the
        // last message instead.
        val isTyping = typing == 1 || typing == 2
        holder.typingText.visibility = if (isTyping) View.VISIBLE else View.GONE
        holder.lastMessageView.visibility = if (isTyping) View.GONE else View.VISIBLE
        if (isTyping) holder.typingText.setText(if (typing == 1) R.string.typing else R.string.recording)
        // The status icon appears only for my own last message, only while no one is typing, and
        // only for types MessageTypes gives a status icon.
        val showStat = !isTyping && message != null && message.fromId == AppSession.uid && !MessageTypes.hasNoStatIcon(message.type)
        holder.voiceIcon.visibility = if (showStat) View.VISIBLE else View.GONE
        // A voice message shows as read once it was listened to.
        if (showStat) holder.voiceIcon.setImageResource(IconResolver.getStatusIcon(if (message!!.isVoice && message.isListened) 3 else message.status))
        // Visibility and text are set in both cases because holders are recycled and would
        // otherwise keep an earlier chat's state.
        holder.muted.visibility = if (chat.isMuted) View.VISIBLE else View.GONE
        holder.unreadCount.visibility = if (chat.unreadCount > 0) View.VISIBLE else View.GONE
        holder.unreadCount.text = chat.unreadCount.toString()
        setSelected(holder.itemView, chat.chatId in selected)
        holder.itemView.setOnClickListener { listener.onChatClick(chat, it) }
        holder.itemView.setOnLongClickListener { listener.onChatLongClick(chat, it); true }
        // onUnreadChanged fires on every bind, so it fires again for a chat each time its row is
        // rebound.
        listener.onUnreadChanged(chat.unreadCount, chat)
    }

    /**
     * The type is first mapped through MessageTypes.toSentType, so a sent message and a received
     * one share a label. Group events are rendered for the signed-in user, and unknown types show
     * the raw content, or an empty string.
     */
    private fun preview(message: Message): String = when (MessageTypes.toSentType(message.type)) {
        MessageTypes.GROUP_EVENT -> GroupEvent.extractString(message.content, AppSession.uid)
        2 -> context.getString(R.string.photo)
        5 -> context.getString(R.string.video)
        9 -> context.getString(R.string.audio)
        11 -> context.getString(R.string.voice_message)
        13 -> context.getString(R.string.file)
        // A contact message shows the contact's groupName when it has one, and otherwise the
        // generic label.
        16 -> message.contact?.groupName ?: context.getString(R.string.contact)
        18 -> context.getString(R.string.location)
        33 -> context.getString(R.string.sticker)
        else -> message.content ?: ""
    }

    private fun setSelected(view: View, isSelected: Boolean) {
        view.setBackgroundColor(if (isSelected) ContextCompat.getColor(context, R.color.item_selected_background_color) else Color.TRANSPARENT)
    }

    /**
     * Only the given view is recolored here. Other rows pick up the selection on their next bind.
     */
    fun selectItem(view: View, chat: Chat) {
        selected.add(chat.chatId)
        setSelected(view, true)
    }

    fun deselectItem(view: View, chat: Chat) {
        selected.remove(chat.chatId)
        setSelected(view, false)
    }

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        // An empty query or null results restore the full results. Otherwise the chats are
        // narrowed to those whose user name contains the query, ignoring case, or whose phone
        // contains it exactly.
        updateData(if (query.isEmpty() || chats == null) chats
            else chats.where().beginGroup().contains("user.userName", query, Case.INSENSITIVE).or()
                .contains("user.phone", query).endGroup().findAll())
    }

    /** Stops following the chats. */
    fun release() {
        updateData(null)
    }
}
