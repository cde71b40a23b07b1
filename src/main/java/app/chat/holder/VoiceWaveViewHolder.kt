/*
 * Binds a voice message shown with a file size, a duration, a seek bar and a waveform view that
 * replaces a headset icon while the clip plays. bind first resets the views to a stopped state. It
 * then observes a LiveData map of ProgressState keyed by message id, which moves the seek bar,
 * updates the duration and swaps the headset and wave views. Play taps go to the inherited item
 * listener and user seeks go to seekListener; the host sets both through MediaListenerAware.
 */
package app.chat.holder

import ak.sh.ay.musicwave.MusicWave
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import app.chat.IconResolver
import app.chat.holder2.GroupMessageHolder
import listener.MediaListenerAware
import listener.SeekListener
import playback.ProgressState
import ui.ViewUtils
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User

//voice
class VoiceWaveViewHolder(context: Context, itemView: View) : GroupMessageHolder(context, itemView), MediaListenerAware {
    override var liveData: LiveData<MutableMap<String, ProgressState>>? = null
    override var seekListener: SeekListener? = null
    private val waveView = itemView.findViewById<MusicWave>(R.id.wave_view)
    private val playButton = itemView.findViewById<ImageView>(R.id.voice_play_btn)
    private val seekBar = itemView.findViewById<SeekBar>(R.id.voice_seekbar)
    private val audioSizeText = itemView.findViewById<TextView>(R.id.tv_audio_size)
    private val durationText = itemView.findViewById<TextView>(R.id.tv_duration)
    private val headsetIcon = itemView.findViewById<ImageView>(R.id.img_headset)


    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // The bar starts at zero with the not-playing icon, so a reused row does not carry over
        // another message's progress before the observer reports.
        seekBar.progress = 0
        playButton.setImageResource(IconResolver.getPlayIcon(false))
        // Type 2 hides the size label, and below it also disables the play button.
        if (message.type != 2) {
            audioSizeText.visibility = View.VISIBLE
            audioSizeText.text = message.fileSize
        } else {
            audioSizeText.visibility = View.GONE
        }
        durationText.text = message.duration
        ViewUtils.setEnabled(playButton, message.type != 2, true)

        lifecycleOwner?.let { owner ->
            liveData?.observe(owner) { state ->
                if (state.containsKey(message.messageId)) {
                    val progressState = state[message.messageId]
                    progressState?.let {
                        if (it.text != null) {
                            durationText.text = it.text
                        }
                        // A value of -1 leaves the current progress or max untouched; any other
                        // value from the state is applied as is.
                        if (it.progress != -1) {
                            seekBar.progress = it.progress
                        }
                        if (it.max != -1) {
                            seekBar.max = it.max
                        }
                        // Both branches set both views, so after each update exactly one of the
                        // headset icon and the wave view is visible.
                        if (it.isPlaying) {
                            headsetIcon.visibility = View.GONE
                            waveView.visibility = View.VISIBLE
                        } else {
                            headsetIcon.visibility = View.VISIBLE
                            waveView.visibility = View.GONE
                        }
                        // A null waveform leaves the last frame drawn by the visualiser in place.
                        if (it.waveform != null) {
                            waveView.updateVisualizer(it.waveform)
                        }
                        playButton.setImageResource(IconResolver.getPlayIcon(it.isPlaying))
                    }
                } else {
                    durationText.text = message.duration
                    headsetIcon.visibility = View.VISIBLE
                    waveView.visibility = View.GONE
                }
            }
        }
        playButton.setOnClickListener {
            listener?.onItemClick(adapterPosition, itemView, message)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser filters out progress set by the observer, so only drags reach
                // seekListener. It receives the progress and the current max, for example 40 of
                // 120.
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
