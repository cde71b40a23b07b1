/*
 * Binds an image message row: after the base status binding, it chooses what Glide loads into the
 * image view from the state of the message's local file. With no local path, or a path whose file
 * is gone, the thumb is loaded. With an existing file, the lock drawable is shown when
 * MessengerUtils.fileEncryptionEnabled is set; otherwise the file itself is shown, and the view
 * takes the message id as its transition name.
 */
package app.chat.holder

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.chat.holder2.StatusMessageHolder
import app.decrypt.MessengerUtils
import com.bumptech.glide.Glide
import java.io.File
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class ImageMessageViewHolder(context: Context, itemView: View) :
    StatusMessageHolder(context, itemView) {
    private val imageView: ImageView = itemView.findViewById(R.id.img_msg)

    private fun logStep(step: String) {}

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        if (message.localPath == null) {
            try {
                logStep("glide a")
                Glide.with(context).load(message.thumb)
                    .into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (!File(message.localPath).exists()) {
            try {
                logStep("glide b")
                Glide.with(context).load(message.thumb)
                    .into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                logStep("glide c")
                // With file encryption on, the stored file is not decoded; the lock drawable
                // stands in for the image.
                if (MessengerUtils.fileEncryptionEnabled) {
                    logStep("FAILED TO DECODE IMAGE BECAUSE IT WAS ENCRYPTED! SO LETS SHOW THE PAD LOCK INSTEAD")
                    Glide.with(context).load(R.drawable.lock).into(imageView)
                } else {
                    Glide.with(context).load(
                        Uri.fromFile(
                            File(message.localPath)
                        )
                    ).into(imageView)
                }
                // The message id as transition name lets a shared-element transition find this
                // image; it is set only on the local-file branch.
                ViewCompat.setTransitionName(imageView, message.messageId)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }
}
