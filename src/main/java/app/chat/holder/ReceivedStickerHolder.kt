package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.chat.holder2.GroupMessageHolder
import com.bumptech.glide.Glide
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

/**
 * Shows a received sticker from its local file, with a spinner standing in until that file path is
 * known.
 */
class ReceivedStickerHolder(
    context: Context,
    itemView: View
) : GroupMessageHolder(context, itemView) {

    private val stickerImage: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.img_received_sticker)
    private val progressBar: ProgressBar =
        itemView.findViewById(xyz.garvira.vxm.R.id.progress_received_sticker)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        val localPath = message.localPath
        // The spinner stays visible until the sticker is available locally.
        progressBar.visibility =
            if (localPath == null || localPath.isEmpty()) View.VISIBLE else View.GONE

        // Glide is only asked to load when the path is non-empty; a null or empty path clears the
        // sticker and any load still running for the message the row showed before.
        if (localPath != null && localPath.isNotEmpty()) {
            Glide.with(itemView.context)
                .load(message.localPath)
                .into(stickerImage)
        } else {
            Glide.with(itemView.context).clear(stickerImage)
        }
    }
}
