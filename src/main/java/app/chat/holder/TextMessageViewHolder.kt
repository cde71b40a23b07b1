/*
 * Binds a plain text message row: after the base status binding, the message content is set as the
 * text of an AXEmojiTextView.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import app.chat.holder2.StatusMessageHolder
import com.aghajari.emojiview.view.AXEmojiTextView
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class TextMessageViewHolder(context: Context, itemView: View) :
    StatusMessageHolder(context, itemView) {
    private val contentView: AXEmojiTextView = itemView.findViewById(R.id.tv_message_content)
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        contentView.text = message.content
    }
}
