/*
 * Renders a voice message row with the sender's avatar, duration, a status icon from
 * message.status, a play button and a seek bar. bind resets progress and the play icon, loads the
 * avatar, then wires the play and seek listeners. When a lifecycle owner and live data are both
 * set, it also observes a map of playback states keyed by message id. liveData is read only during
 * bind, so setLiveData must come first, while seekListener is read at each drag. updateProgress
 * copies text, progress, max and the playing icon from the matching ProgressState.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.chat.holder2.GroupMessageHolder
import callback.MediaListenerAware
import callback.SeekListener
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import playback.ProgressState
import ui.ViewUtils
import app.chat.IconResolver
import app.chat.UserLists
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

class VoiceMessageHolder(
    context: Context,
    itemView: View
) : GroupMessageHolder(context, itemView), MediaListenerAware {

    private val playButton: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_play_btn)
    private val seekBar: SeekBar =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_seekbar)
    private val avatarImage: CircleImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_circle_img)
    private val durationText: TextView =
        itemView.findViewById(xyz.garvira.vxm.R.id.tv_duration)
    private val statusIcon: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_message_stat)

    var seekListener: SeekListener? = null
        private set
    var liveData: LiveData<*>? = null
        private set

    @Suppress("UNCHECKED_CAST")
    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Reset first so a recycled row drops the last message's progress and icon before any
        // observed state arrives.
        seekBar.progress = 0
        playButton.setImageResource(IconResolver.getPlayIcon(false))
        loadAvatar(user, message.fromId, avatarImage)
        durationText.text = message.duration
        statusIcon.setImageResource(IconResolver.getStatusIcon(message.status))

        // Play is disabled for type 2 messages.
        ViewUtils.setEnabled(
            playButton,
            message.type != 2,
            true
        )

        // Progress is observed only when both a lifecycle owner and live data are set. The cast is
        // unchecked, so the live data must hold a map keyed by message id.
        val owner = this.lifecycleOwner
        val live = this.liveData
        if (owner != null && live != null) {
            (live as LiveData<Map<String, ProgressState>>).observe(owner, Observer { states ->
                updateProgress(message, this@VoiceMessageHolder, states)
            })
        }

        playButton.setOnClickListener { view ->
            onPlayClick(this@VoiceMessageHolder, message, view)
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips changes made by updateProgress, which sets progress without user input, so
                // they are not echoed back as seeks.
                if (fromUser) {
                    // The receiver gets progress against the bar's current max; 30 of 120 is a
                    // quarter of the bar.
                    seekListener?.onSeekTo(message, progress, seekBar.max)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun setListener(listener: SeekListener?) {
        this.seekListener = listener
    }

    override fun setLiveData(liveData: LiveData<*>?) {
        this.liveData = liveData
    }

    private fun onPlayClick(holder: VoiceMessageHolder, message: Message, view: View) {
        // Uses the parent's item listener with the current adapter position.
        holder.listener?.onItemClick(
            holder.adapterPosition,
            holder.itemView,
            message
        )
    }

    private fun updateProgress(
        message: Message,
        holder: VoiceMessageHolder,
        map: Map<String, ProgressState>
    ) {
        if (map.containsKey(message.messageId)) {
            val state = map[message.messageId]
            // If the id is present but its value is null, the row is left as it is.
            if (state == null) return

            if (state.text != null) {
                holder.durationText.text = state.text
            }
            // A value of -1 leaves progress or max unchanged: progress 15 with max 60 sets both,
            // while progress 15 with max -1 keeps the prior max.
            if (state.progress != -1) {
                holder.seekBar.progress = state.progress
            }
            if (state.max != -1) {
                holder.seekBar.max = state.max
            }

            holder.playButton.setImageResource(IconResolver.getPlayIcon(state.isPlaying))
        } else {
            // With no entry for this id, the duration falls back to the message's stored value.
            holder.durationText.text = message.duration
        }
    }

    // In a group chat the avatar of the sending member is shown instead of the chat's own.
    private fun loadAvatar(user: User, fromId: String, view: ImageView) {
        // A group with a null member list falls to the else branch and uses the chat's own
        // thumbnail.
        val target = if (user.isGroupBool && user.group.members != null) {
            // No matching member, or a member without a thumbnail, ends the method without
            // starting a Glide load.
            val member = UserLists.findUserByUid(fromId, user.group.members) ?: return
            if (member.thumbImg == null) return
            member
        } else {
            if (user.thumbImg == null) return
            user
        }

        Glide.with(context)
            .load(target.thumbImg)
            .into(view)
    }
}
