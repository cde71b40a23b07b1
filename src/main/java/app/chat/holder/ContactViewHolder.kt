/*
 * Shows a shared-contact chat message: after the inherited group-message binding, it puts the
 * message content in the name field and sends taps on the two buttons, with the message's contact,
 * to whatever ContactActionListener the host has assigned.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.chat.holder2.GroupMessageHolder
import listener.ContactActionListener
import listener.ContactHolderHost
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class ContactViewHolder(context: Context, itemView: View) : GroupMessageHolder(context, itemView), ContactHolderHost {

    /**
     * Assigned by the host through ContactHolderHost. Each click handler reads it at tap time, so
     * a listener set after bind still works, and while it is null the taps do nothing.
     */
    override var contactActions: ContactActionListener? = null
    private val contactInfoLayout = itemView.findViewById<RelativeLayout>(R.id.relative_contact_info)
    private val contactNameText = itemView.findViewById<TextView>(R.id.tv_contact_name)
    private val messageButton = itemView.findViewById<Button>(R.id.btn_message_contact)
    private val addButton = itemView.findViewById<Button>(R.id.btn_add_contact)


    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        contactNameText.text = message.content
        messageButton.setOnClickListener {
            contactActions?.onMessageContact(message.contact)
        }
        addButton.setOnClickListener {
            contactActions?.onAddContact(message.contact)
        }
    }
}
