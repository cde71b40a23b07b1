/*
 * Binds a text message row, showing message.content in an emoji-capable text view after the
 * parent's bind runs.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import app.chat.holder2.GroupMessageHolder
import com.aghajari.emojiview.view.AXEmojiTextView
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class TextMessageHolder(
    context: Context,
    itemView: View
) : GroupMessageHolder(context, itemView) {

    private val textView: AXEmojiTextView =
        itemView.findViewById(xyz.garvira.vxm.R.id.tv_message_content)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Set on every bind, replacing the previous message's text.
        textView.text = message.content
    }
}
