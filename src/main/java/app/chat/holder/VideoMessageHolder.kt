/*
 * Binds a video message row: the duration text, a thumbnail loaded with Glide from message.thumb,
 * and a play button shown only for type 2. A click on that button goes to the inherited item
 * listener along with the adapter position.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.chat.holder2.GroupMessageHolder
import com.bumptech.glide.Glide
import app.chat.MediaStorage
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class VideoMessageHolder(
    context: Context,
    itemView: View
) : GroupMessageHolder(context, itemView) {

    private val thumbnail: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.thumb_img)
    private val playButton: ImageButton =
        itemView.findViewById(xyz.garvira.vxm.R.id.btn_play_video)
    private val durationText: TextView =
        itemView.findViewById(xyz.garvira.vxm.R.id.tv_media_duration)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        durationText.text = message.duration

        val localPath = message.localPath
        // Whether or not localPath names an existing file, the thumbnail comes from the message's
        // thumb.
        val request = if (localPath != null && MediaStorage.fileExists(localPath)) {
            Glide.with(context).load(message.thumb)
        } else {
            Glide.with(context).load(message.thumb)
        }
        // Glide cancels any earlier request on the same ImageView, so an old load from a recycled
        // row can't land here later.
        request.into(thumbnail)

        playButton.visibility =
            if (message.type == 2) View.VISIBLE else View.GONE
        // The listener is read when tapped, so setting it after bind still works.
        playButton?.setOnClickListener { view ->
            listener?.onItemClick(adapterPosition, itemView, message)
        }
    }
}
