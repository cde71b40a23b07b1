package app.chat.holder2

import android.content.Context
import android.view.View
import android.widget.TextView
import app.chat.UserLists
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

/**
 * Adds a sender-name label, which is shown only when the bound user is a group.
 */
abstract class GroupMessageHolder(context: Context, itemView: View) :
    BaseMessageHolder(context, itemView) {
        private var senderNameView: TextView?

    init {
        senderNameView = itemView.findViewById(R.id.tv_username_group)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        if (user.isGroupBool()) {
            val senderName = senderNameView

            senderName?.let {
                senderName.visibility =
                    View.VISIBLE

                val member = UserLists.findUserByUid(
                    message.getFromId(),
                    user.getGroup().getMembers()
                )
                // A known member's name is preferred. If that member's name is null, or no member
                // is found, the name stored on the message is shown.
                if (member != null) {
                    senderName.text = member.getUserName() ?: message.getSenderName()
                } else {
                    senderName.text = message.getSenderName()
                }
            }
        }
    }
}
