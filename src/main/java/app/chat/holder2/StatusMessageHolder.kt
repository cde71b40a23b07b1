/*
 * Adds a delivery-status icon to the message row. After the base bind fills the common views,
 * IconResolver maps the message status to a drawable, which is shown only if the layout has the
 * image view.
 */
package app.chat.holder2

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.chat.IconResolver
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

abstract class StatusMessageHolder(context: Context, itemView: View) :
    BaseMessageHolder(context, itemView) {
    private var statusImg: ImageView?

    init {
        this.statusImg = itemView.findViewById<ImageView?>(R.id.message_stat_img)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        this.statusImg?.setImageResource(IconResolver.getStatusIcon(message.getStatus()))
    }
}
