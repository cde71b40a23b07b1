/*
 * Builds a hidden row of six equally weighted image buttons. Each button keeps its resource id,
 * icon and an accessibility description read from string resources. The caller shows the row with
 * open and hides it with close, and isOpen reads the same visibility flag. A tap on any button
 * first hides the row, then passes that button's id to the listener last set through
 * setOnAttachmentClick, if one is set.
 */
package xyz.garvira.vxm.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import xyz.garvira.vxm.R

/** A row of attachment choices (gallery, camera, document, audio, location, contact), shown when opened; a tap reports the choice's id. */
class AttachmentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun interface OnAttachmentClick {
        fun onClick(id: Int)
    }

    private var listener: OnAttachmentClick? = null

    init {
        visibility = View.GONE
        for ((id, icon, name) in listOf(
            Triple(R.id.attachment_gallery, R.drawable.ic_photo, R.string.gallery),
            Triple(R.id.attachment_camera, R.drawable.ic_camera, R.string.camera),
            Triple(R.id.attachment_document, R.drawable.ic_file, R.string.document),
            Triple(R.id.attachment_audio, R.drawable.ic_headset, R.string.audio),
            Triple(R.id.attachment_location, R.drawable.ic_location, R.string.location),
            Triple(R.id.attachment_contact, R.drawable.ic_person, R.string.contact)
        )) addView(ImageButton(context).apply {
            this.id = id
            setImageResource(icon)
            contentDescription = context.getString(name)
            // The row is closed before the listener runs, so a listener that reopens it leaves it
            // open.
            setOnClickListener { close(this); listener?.onClick(id) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun isOpen() = visibility == View.VISIBLE

    /** Shows the choices; anchor is the button that opened them. */
    fun open(anchor: View) {
        visibility = View.VISIBLE
    }

    fun close(anchor: View) {
        visibility = View.GONE
    }

    fun setOnAttachmentClick(listener: OnAttachmentClick) {
        this.listener = listener
    }
}
