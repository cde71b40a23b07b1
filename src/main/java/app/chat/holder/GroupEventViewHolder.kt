/*
 * Shows a group event row as one line of text built by GroupEvent.extractString from the message
 * content and the current session uid.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.observers.AppSession
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class GroupEventViewHolder(context: Context, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    private val textView: TextView

    init {
        textView = itemView.findViewById(R.id.tv_group_event)
    }

    /**
     * AppSession.uid is read at each bind, so the text follows whichever session is current when
     * the row is bound.
     */
    fun bindGroupEvent(message: Message, user: User) {
        textView.text = GroupEvent.extractString(message.content, AppSession.uid)
    }
}
