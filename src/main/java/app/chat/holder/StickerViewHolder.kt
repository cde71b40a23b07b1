/*
 * Binds a sticker message row: a progress bar stays visible while the message has no local sticker
 * path, meaning null or empty. Once a path is set, the bar is hidden and Glide loads the sticker
 * from that path string.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.chat.holder2.StatusMessageHolder
import com.bumptech.glide.Glide
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class StickerViewHolder(context: Context, itemView: View) :
    StatusMessageHolder(context, itemView) {
    private val stickerView: ImageView
    private val stickerProgress: ProgressBar

    init {
        stickerView = itemView.findViewById(R.id.img_sent_sticker)
        stickerProgress = itemView.findViewById(R.id.progress_sent_sticker)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Visible exactly when the load below is skipped, so this condition and the one below must
        // stay mirror images of each other.
        stickerProgress.visibility =
            if (null == message.localPath || 0 == message.localPath!!.length) View.VISIBLE else View.GONE
        // Glide loads from the path string only when it is non-empty; otherwise the sticker of the
        // message the row showed before is cleared.
        if (null != message.localPath && 0 != message.localPath!!.length) {
            Glide.with(itemView.context)
                .load(message.localPath)
                .into(stickerView)
        } else {
            Glide.with(itemView.context).clear(stickerView)
        }
    }
}
