/*
 * Binds a video-style message row: the thumb is loaded into an image view, and a duration label is
 * shown only for messages whose type is 2. Tapping play reports the row's position, view and
 * message to the inherited listener.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.chat.holder2.StatusMessageHolder
import com.bumptech.glide.Glide
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class VideoMessageViewHolder(context: Context, itemView: View) :
    StatusMessageHolder(context, itemView) {
    private val thumbView: ImageView = itemView.findViewById(R.id.thumb_img)
    private val playButton: ImageButton
    private val durationView: TextView
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        if (message.type != 2) {
            durationView.visibility = View.GONE
        } else {
            durationView.visibility = View.VISIBLE
            durationView.text = message.duration
        }
        Glide.with(context).load(message.thumb).into(thumbView)
        if (null != playButton) {
            // The click lambda captures the message from this bind; each rebind replaces the
            // listener, so a recycled row reports its new message.
            playButton.setOnClickListener { view -> onPlayClicked(message, view) }
        }
    }

    private fun onPlayClicked(message: Message, view: View) {
        // Copied into a local so the null check and the call use the same value.
        val listener = listener
        if (listener != null) {
            // adapterPosition is read at click time, so it reflects the row's current place in the
            // adapter.
            listener.onItemClick(adapterPosition, itemView, message)
        }
    }

    /**
     * Assigns the two views declared without initializers; this block runs during construction, so
     * both are set before any bind.
     */
    init {
        playButton = itemView.findViewById(R.id.btn_play_video)
        durationView = itemView.findViewById(R.id.tv_media_duration)
    }
}
