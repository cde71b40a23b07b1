/*
 * Renders an audio message row and keeps it in step with playback. bind resets the seek bar and
 * play icon, fills size and duration from the message, then wires the play button and seek bar. If
 * a lifecycle owner and live data are both set, it also observes a map of playback states keyed by
 * message id. liveData is read only inside bind, so setLiveData has to run before bind to take
 * effect, while seekListener is looked up on every drag. updateProgress applies the matching
 * ProgressState, or falls back to the message's own duration when the map has no entry for it.
 */
package app.chat.holder

import ak.sh.ay.musicwave.MusicWave
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.chat.holder2.StatusMessageHolder
import callback.MediaListenerAware
import callback.SeekListener
import playback.ProgressState
import ui.ViewUtils
import app.chat.IconResolver
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

/**
 * Audio row that shows either a headset icon or a waveform. The choice follows the playback state
 * published for this message's id.
 */
class AudioMessageHolder(
    context: Context,
    itemView: View
) : StatusMessageHolder(context, itemView), MediaListenerAware {

    /**
     * Shown in place of headsetIcon only while the observed state reports playing.
     */
    private val waveView: MusicWave =
        itemView.findViewById(xyz.garvira.vxm.R.id.wave_view)
    private val playButton: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_play_btn)
    private val seekBar: SeekBar =
        itemView.findViewById(xyz.garvira.vxm.R.id.voice_seekbar)
    private val audioSizeText: TextView =
        itemView.findViewById(xyz.garvira.vxm.R.id.tv_audio_size)
    private val durationText: TextView =
        itemView.findViewById(xyz.garvira.vxm.R.id.tv_duration)
    private val headsetIcon: ImageView =
        itemView.findViewById(xyz.garvira.vxm.R.id.img_headset)

    /**
     * Set through setListener and read at each user drag, so it may be set before or after bind.
     */
    var seekListener: SeekListener? = null
        private set
    /**
     * Set through setLiveData and read only in bind.
     */
    var liveData: LiveData<*>? = null
        private set

    @Suppress("UNCHECKED_CAST")
    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Reset first because a recycled row may still show the previous message's progress and
        // icon; an observed state can overwrite both right after.
        seekBar.progress = 0
        playButton.setImageResource(IconResolver.getPlayIcon(false))

        // For type 2 the size line is hidden, and further down the play button is disabled.
        if (message.type != 2) {
            audioSizeText.visibility = View.VISIBLE
            audioSizeText.text = message.fileSize
        } else {
            audioSizeText.visibility = View.GONE
        }

        durationText.text = message.duration
        ViewUtils.setEnabled(
            playButton,
            message.type != 2,
            true
        )
        val owner = this.lifecycleOwner
        val live = this.liveData
        // Updates arrive only when both a lifecycle owner and live data are present. The unchecked
        // cast requires the live data to carry a map from message id to ProgressState.
        if (owner != null && live != null) {
            (live as LiveData<Map<String, ProgressState>>).observe(owner, Observer { states ->
                updateProgress(message, this@AudioMessageHolder, states)
            })
        }

        playButton.setOnClickListener { view ->
            onPlayClick(
                this@AudioMessageHolder,
                message,
                view
            )
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // updateProgress also sets the progress, which fires this callback with fromUser
                // false; this check keeps those updates from being sent back as seeks.
                if (fromUser) {
                    // Passes the bar's max along with progress, so progress 30 with max 120 marks
                    // a quarter of the bar.
                    seekListener?.onSeekTo(
                        message,
                        progress,
                        seekBar.max
                    )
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

    private fun onPlayClick(holder: AudioMessageHolder, message: Message, view: View) {
        // Reports the current adapter position and the bound message to the listener inherited
        // from the parent holder.
        holder.listener?.onItemClick(
            holder.adapterPosition,
            holder.itemView,
            message
        )
    }

    private fun updateProgress(
        message: Message,
        holder: AudioMessageHolder,
        map: Map<String, ProgressState>
    ) {
        if (map.containsKey(message.messageId)) {
            val state = map[message.messageId]
            if (state == null) return

            if (state.text != null) {
                holder.durationText.text = state.text
            }
            // A value of -1 in progress or max leaves that value alone: progress 40 with max -1
            // moves the thumb to 40 under the old max.
            if (state.progress != -1) {
                holder.seekBar.progress = state.progress
            }
            if (state.max != -1) {
                holder.seekBar.max = state.max
            }

            if (state.isPlaying) {
                holder.headsetIcon.visibility = View.GONE
                holder.waveView.visibility = View.VISIBLE
            } else {
                holder.headsetIcon.visibility = View.VISIBLE
                holder.waveView.visibility = View.GONE
            }

            // Without a waveform the visualizer keeps its last frame.
            if (state.waveform != null) {
                holder.waveView.updateVisualizer(state.waveform)
            }
            holder.playButton.setImageResource(IconResolver.getPlayIcon(state.isPlaying))
        } else {
            holder.durationText.text = message.duration
            holder.headsetIcon.visibility = View.VISIBLE
            holder.waveView.visibility = View.GONE
        }
    }
}
