/*
 * Binds a contact message row: the name comes from message.content, and a button click hands
 * message.contact to the ContactActionListener given through setListener. The listener is read at
 * click time, so it can be set before or after bind.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.chat.holder2.StatusMessageHolder
import callback.ContactActionListener
import callback.ContactHolderHost
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class ContactMessageHolder(
    context: Context,
    itemView: View
) : StatusMessageHolder(context, itemView), ContactHolderHost {

    private val nameText: TextView = itemView.findViewById(xyz.garvira.vxm.R.id.tv_contact_name)
    private val messageButton: Button =
        itemView.findViewById(xyz.garvira.vxm.R.id.btn_message_contact)

    var contactListener: ContactActionListener? = null
        private set

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        nameText.text = message.content
        // Replacing the click listener on each bind ties the button to the message now shown, not
        // a previous one.
        messageButton.setOnClickListener { view ->
            onMessageClick(this@ContactMessageHolder, message, view)
        }
    }

    override fun setListener(listener: ContactActionListener?) {
        this.contactListener = listener
    }

    private fun onMessageClick(holder: ContactMessageHolder, message: Message, view: View) {
        holder.contactListener?.onContactClick(message.contact)
    }
}
