/*
 * Binds a received image message in a group chat by choosing what Glide loads into the image view,
 * after the base holder's bind has run. The source depends on message.localPath. With no path, or
 * a path whose file is gone, message.thumb is loaded. With an existing file, that file is loaded,
 * or a lock drawable when MessengerUtils.fileEncryptionEnabled is set. Each load is wrapped in a
 * catch that prints the error, so a failed Glide call doesn't escape bind.
 */
package app.chat.holder

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.decrypt.MessengerUtils
import app.chat.holder2.GroupMessageHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import java.io.File
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class ReceivedImageViewHolder(context: Context, itemView: View) : GroupMessageHolder(context, itemView) {
    private val imageView = itemView.findViewById<ImageView>(R.id.img_msg)

    private fun logDebug(message: String) {
    }

    override fun bind(message: Message, user: User) {
        // super.bind runs first, so the shared group-message parts are set before the image source
        // is chosen.
        super.bind(message, user)
        // Without a local path, the image always comes from its thumb.
        if (message.localPath == null) {
            try {
                logDebug("glide a")
                Glide.with(context).load(message.thumb).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (File(message.localPath!!).exists()) {
            // This branch runs only when a file exists at localPath. A deleted file falls through
            // to the thumb branch below.
            try {
                logDebug("glide c ->" + message.localPath)
                val builder: RequestBuilder<Drawable>
                // With file encryption on, the local file is not loaded and a lock drawable is
                // shown instead.
                if (MessengerUtils.fileEncryptionEnabled) {
                    logDebug("FAILED TO DECODE IMAGE BECAUSE IT WAS ENCRYPTED! (this is to be expected) SO LETS SHOW THE PAD LOCK INSTEAD")
                    builder = Glide.with(context).load(R.drawable.lock)
                } else {
                    builder = Glide.with(context).load(Uri.fromFile(File(message.localPath!!)))
                }
                builder.into(imageView)
            } catch (e: IllegalArgumentException) {
                logDebug("glide c fails")
                e.printStackTrace()
            }
            // The transition name is set only when the local file exists.
            ViewCompat.setTransitionName(imageView, message.messageId)
        } else {
            // A path is set but its file no longer exists, so the thumb is shown as in the first
            // branch.
            try {
                logDebug("glide b")
                Glide.with(context).load(message.thumb).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
