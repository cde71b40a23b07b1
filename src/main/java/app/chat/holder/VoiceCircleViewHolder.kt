/*
 * Binds a voice message shown with a round avatar, a seek bar, a duration and a status icon. bind
 * resets the playback views, loads the avatar, and then observes a LiveData map of ProgressState
 * keyed by message id, which drives the seek bar, duration and play icon while playback runs
 * elsewhere. Play taps go to the inherited item listener. User drags on the seek bar go to
 * seekListener together with the bar's max. The host assigns liveData and seekListener through
 * MediaListenerAware.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import app.chat.IconResolver
import app.chat.UserLists
import app.chat.holder2.StatusMessageHolder
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import listener.MediaListenerAware
import listener.SeekListener
import types.MessageTypes
import playback.ProgressState
import ui.ViewUtils
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class VoiceCircleViewHolder(context: Context, itemView: View, private val myThumbImg: String) : StatusMessageHolder(context, itemView), MediaListenerAware {

    override var liveData: LiveData<MutableMap<String, ProgressState>>? = null
    override var seekListener: SeekListener? = null
    private val playButton = itemView.findViewById<ImageView>(R.id.voice_play_btn)
    private val seekBar = itemView.findViewById<SeekBar>(R.id.voice_seekbar)
    private val circleImage = itemView.findViewById<CircleImageView>(R.id.voice_circle_img)
    private val durationText = itemView.findViewById<TextView>(R.id.tv_duration)
    private val statusIcon = itemView.findViewById<ImageView>(R.id.voice_message_stat)


    /**
     * Picks the avatar source. Outgoing messages use myThumbImg. In a group with a member list,
     * the sender is looked up by fromId. In other chats, the chat user's own thumbnail is used. If
     * none of these is present, no image is loaded.
     */
    private fun loadThumbnail(chatUser: User, fromId: String, isOutgoing: Boolean, imageView: ImageView) {
        if (isOutgoing) {
            Glide.with(context).load(myThumbImg).into(imageView)
        } else if (chatUser.isGroupBool && chatUser.group.members != null) {
            val sender = UserLists.findUserByUid(fromId, chatUser.group.members)
            if (sender != null && sender.thumbImg != null) {
                Glide.with(context).load(sender.thumbImg).into(imageView)
            }
        } else if (chatUser.thumbImg != null) {
            Glide.with(context).load(chatUser.thumbImg).into(imageView)
        }
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // The bar and icon are reset to the stopped state before observing, so a reused holder
        // shows no progress from another message until the LiveData reports for this one.
        seekBar.progress = 0
        playButton.setImageResource(IconResolver.getPlayIcon(false))
        loadThumbnail(user, message.fromId, MessageTypes.isSentType(message.type), circleImage)
        durationText.text = message.duration
        statusIcon.setImageResource(IconResolver.getStatusIcon(message.status))
        // Type 2 disables the play button, as in the received twin.
        ViewUtils.setEnabled(playButton, message.type != 2, true)

        lifecycleOwner?.let { owner ->
            liveData?.observe(owner) { state ->
                if (state.containsKey(message.messageId)) {
                    val progressState = state[message.messageId]
                    progressState?.let {
                        if (it.text != null) {
                            durationText.text = it.text
                        }
                        // A value of -1 means the field is not reported, and the bar keeps its
                        // current value. For example, progress 30 with max -1 moves the thumb to
                        // 30 against the existing max.
                        if (it.progress != -1) {
                            seekBar.progress = it.progress
                        }
                        if (it.max != -1) {
                            seekBar.max = it.max
                        }
                        playButton.setImageResource(IconResolver.getPlayIcon(it.isPlaying))
                    }
                } else {
                    durationText.text = message.duration
                }
            }
        }

        playButton.setOnClickListener {
            listener?.onItemClick(adapterPosition, itemView, message)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by the observer above also triggers this callback, with fromUser
                // false, and is ignored here. As a result, only real drags turn into seek
                // requests.
                if (fromUser) {
                    seekListener?.onSeek(message, progress, seekBar.max)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }
}
