/*
 * Contracts for audio message rows: a row receives a seek listener and the playback LiveData, and
 * reports each drag with the progress and its maximum.
 */
package callback

import androidx.lifecycle.LiveData
import xyz.garvira.vxm.model.realms.Message

/** Where an audio row's seek bar drags go: the position out of max. */
interface SeekListener {
    fun onSeekTo(message: Message, progress: Int, max: Int)
}

/** An audio row that shows playback (a map of message id to ProgressState) and reports seeks. */
interface MediaListenerAware {
    fun setListener(listener: SeekListener?)
    fun setLiveData(liveData: LiveData<*>?)
}
