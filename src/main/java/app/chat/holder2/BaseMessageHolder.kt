/*
 * Fills the shared parts of a chat message row in a RecyclerView: time, file size, quoted-reply
 * preview, transfer button and click handling. The constructor looks up each optional view once,
 * and any of them may be absent from a given layout. bind reads the Message and the chat's User,
 * builds the quote through getSenderName and updateQuotedIcon, and sets the button through
 * setProgressState. Selection highlighting and live progress come from LiveData passed in through
 * setListLiveData and setProgressLiveData. They take effect only if those and lifecycleOwner are
 * set before bind runs. Subclasses override bind and call super first.
 */
package app.chat.holder2

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import chat.MessageFormatter
import app.chat.UserLists
import com.aghajari.emojiview.view.AXEmojiTextView
import com.bumptech.glide.Glide
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import listeners.MessageActionListener
import app.observers.AppSession
import types.MessageTypes
import ui.ViewUtils
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.ChatMessage
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.MyApp

abstract class BaseMessageHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(
    itemView
) {
    val context: Context
    /**
     * Receives each click with the adapter position, the row view and the bound message; while
     * null, clicks do nothing.
     */
    var listener: MessageActionListener? = null
    /**
     * Needed to observe the two LiveData fields in bind; when null, no highlighting or progress
     * updates are observed.
     */
    var lifecycleOwner: LifecycleOwner? = null
    /**
     * Maps a message id to its current progress value, which is read only while that message's
     * download state is 1.
     */
    private var progressLiveData: LiveData<Map<String, Int>>? = null
    /**
     * Messages treated as selected; the row is highlighted when this list contains the bound
     * message, so Message equality decides.
     */
    private var listLiveData: LiveData<MutableList<Message>>? = null

    /**
     * Every view field is nullable because findViewById returns null when the layout lacks that
     * id.
     */
    private var timeView: TextView?

    private var container: View?
    private val quotedMessageFrame: FrameLayout?
    private val quotedMessageColorView: View?
    private val quotedMessageNameTextView: AXEmojiTextView?
    private val quotedMessageTextView: AXEmojiTextView?
    private val quotedMessageThumbImageView: ImageView?
    private var sizeView: TextView?
    private var progressButton: DownloadButtonProgress?

    init {
        this.context = context
        timeView = itemView.findViewById(R.id.tv_time)
        container = itemView.findViewById(R.id.container)
        quotedMessageFrame = itemView.findViewById(R.id.quoted_message_frame)
        quotedMessageColorView = itemView.findViewById(R.id.quoted_color)
        quotedMessageNameTextView = itemView.findViewById(R.id.tv_quoted_name)
        quotedMessageTextView = itemView.findViewById(R.id.tv_quoted_text)
        quotedMessageThumbImageView = itemView.findViewById(R.id.quoted_thumb)
        sizeView = itemView.findViewById(R.id.tv_size)
        progressButton = itemView.findViewById(R.id.progress_button)
    }

    open fun bind(
        message: Message,
        user: User,
    ) {
        timeView?.text = message.getTimeText()
        sizeView?.text = message.getFileSize()

        if (quotedMessageFrame != null) {
            val parent = message.getParent()

            // Hiding matters because holders are reused, so a row that last showed a quote would
            // otherwise keep it.
            if (parent == null) {
                quotedMessageFrame.visibility = View.GONE
            } else {
                val quotedMessage = ChatMessage.toData(parent)
                // The quote always uses the received colour set, whoever sent either message.
                quotedMessageFrame.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.quoted_received_background_color
                    )
                )
                quotedMessageNameTextView?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.quoted_received_text_color
                    )
                )
                quotedMessageTextView?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorText
                    )
                )
                quotedMessageColorView?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.quoted_received_quoted_color
                    )
                )

                quotedMessageFrame.visibility = View.VISIBLE

                quotedMessageNameTextView?.text = getSenderName(quotedMessage, user)
                quotedMessageTextView?.text = MessageFormatter.getPreviewText(quotedMessage, false)

                updateQuotedIcon(quotedMessage)

                // The thumbnail source is chosen in order: the local file first, then the stored
                // thumb, and otherwise the thumbnail is hidden.
                if (quotedMessage.hasLocalFile()) {
                    quotedMessageThumbImageView!!.visibility = View.VISIBLE
                    Glide
                        .with(context)
                        .load(quotedMessage.localPath)
                        .into(quotedMessageThumbImageView)
                } else if (quotedMessage.getThumb() == null) {
                    quotedMessageThumbImageView?.setVisibility(View.GONE)
                } else {
                    quotedMessageThumbImageView?.setVisibility(View.VISIBLE)
                    if (quotedMessageThumbImageView != null) {
                        Glide
                            .with(context)
                            .load(quotedMessage.getThumb())
                            .into(quotedMessageThumbImageView)
                    }
                }

                // The click passes the replying message, not the quoted one, to onQuotedClick.
                quotedMessageFrame.setOnClickListener { view ->
                    listener?.onQuotedClick(
                        adapterPosition,
                        itemView,
                        message
                    )
                }
            }
        }

        // The upload icon is chosen only for a file type whose file source equals "local". Every
        // other message, including non-file types, gets the download icon.
        val downloadIcon =
            if (MessageTypes.isFileType(message.type) &&
                message.getFileSource() != null &&
                message.getFileSource() == "local"
            ) {
                R.drawable.ic_file_upload
            } else {
                R.drawable.ic_file_download
            }

        val idleIcon = AppCompatResources.getDrawable(context, downloadIcon)
        // The drawable is tinted white before use, and a missing resource throws here.
        ViewUtils.tintDrawable(idleIcon!!, context, R.color.white)
        progressButton?.setIdleIcon(idleIcon)
        // This also shows or hides the size view together with the button.
        setProgressState(progressButton, sizeView, message.getDownloadState())

        itemView.setOnClickListener { view ->
            listener?.onRootClick(adapterPosition, itemView, message)
        }

        container?.setOnClickListener { view ->
            listener?.onContainerClick(adapterPosition, itemView, message)
        }

        // Returning true consumes the long press, so no ordinary click follows it. The container
        // repeats this below because its own listener would otherwise take the touch.
        itemView.setOnLongClickListener { view ->
            listener?.onLongClick(adapterPosition, itemView, message)
            true
        }

        container?.setOnLongClickListener { view ->
            listener?.onLongClick(adapterPosition, itemView, message)
            true
        }

        progressButton?.setOnClickListener { view ->
            listener?.onDownloadClick(adapterPosition, itemView, message)
        }

        // The copy into a local value lets the smart cast hold, since lifecycleOwner is a mutable
        // property.
        val owner = lifecycleOwner
        if (owner != null) {
            // LiveData delivers the current value at once and then every change while the owner is
            // at least started.
            listLiveData?.observe(owner) { list ->
                setHighlighted(
                    itemView,
                    list.contains(message)
                )
            }

            // Progress is applied only in state 1 when the map has this message's id. For example,
            // the map {"m1" to 40} with message m1 in state 1 shows the button at 40.
            progressLiveData?.observe(owner) { progressMap ->
                if (progressMap.containsKey(message.getMessageId()) && message.getDownloadState() == 1) {
                    if (message.getDownloadState() == 1) {
                        val currentProgress = progressMap[message.getMessageId()]
                        if (currentProgress != null) {
                            progressButton?.visibility = View.VISIBLE
                            progressButton?.setCurrentProgress(currentProgress)
                        }
                    }
                }
            }
        }
    }

    /**
     * The name comes from the first matching case. The user's own messages get the "you" string.
     * In a group with a group id, the name comes from the matching member, or is empty if none is
     * found. Otherwise the chat user's name is used, or an empty string.
     */
    private fun getSenderName(
        message: Message,
        user: User?,
    ): String {
        var sender: String

        if (message.getFromId() == AppSession.uid) {
            sender = context.resources.getString(R.string.you)
        } else if (user?.isGroupBool() == true &&
            user.getGroup() != null &&
            user.getGroup()!!.getGroupId() != null
        ) {
            val groupUser = UserLists.findUserByUid(
                message.getFromId(),
                user.getGroup()!!.getMembers(),
            )
            sender = if (groupUser != null) groupUser.getProperUserName() else ""
        } else {
            sender = user?.getUserName() ?: ""
        }

        // Any non-null extra adds a suffix, so a name N becomes "N • " followed by the status
        // string.
        if (message.getExtra() != null) {
            sender = "$sender • ${MyApp.context().getString(R.string.status)}"
        }

        return sender
    }

    /**
     * This parameter shadows the container field; bind passes itemView, so the whole row is
     * coloured.
     */
    private fun setHighlighted(
        container: View,
        isHighlighted: Boolean,
    ) {
        val color = context.resources.getColor(R.color.item_selected_background_color)
        if (isHighlighted) container.setBackgroundColor(color) else container.setBackgroundColor(
            Color.TRANSPARENT
        )
    }

    /**
     * An icon is shown only for types that are not sent types and whose getTypeIconRes result is
     * not -1. mutate keeps the grey filter from changing other users of the same drawable.
     */
    private fun updateQuotedIcon(message: Message) {
        if (!MessageTypes.isSentType(message.type) && MessageFormatter.getTypeIconRes(message.type) != -1) {
            val iconDrawable =
                context.resources.getDrawable(MessageFormatter.getTypeIconRes(message.type))
            iconDrawable.mutate().setColorFilter(
                ContextCompat.getColor(context, R.color.grey),
                PorterDuff.Mode.SRC_IN,
            )
            quotedMessageTextView?.setCompoundDrawablesWithIntrinsicBounds(
                iconDrawable,
                null,
                null,
                null,
            )
        } else {
            // The icon is cleared because a reused holder could still carry a previous quote's
            // icon.
            quotedMessageTextView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    /** Transfer 1 (running) shows the button busy, 2 (done) hides it and the size; others show it idle. */
    private fun setProgressState(button: DownloadButtonProgress?, sizeView: TextView?, downloadState: Int) {
        // Without a button, the size view keeps its current visibility.
        button ?: return
        button.visibility = if (downloadState == 2) View.GONE else View.VISIBLE
        sizeView?.visibility = button.visibility
        if (downloadState == 1) button.setIndeterminate() else button.setIdle()
    }

    /**
     * This only stores the value; it takes effect at the next bind.
     */
    fun setProgressLiveData(progressLiveData: LiveData<Map<String, Int>>?) {
        this.progressLiveData = progressLiveData
    }

    /**
     * Like the progress setter, this must be called before bind for highlighting to be observed.
     */
    fun setListLiveData(listLiveData: LiveData<MutableList<Message>>?) {
        this.listLiveData = listLiveData
    }
}
