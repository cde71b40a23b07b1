/*
 * liveData maps message ids to playback ProgressState, and a seek reports the position and max
 * together. Both properties are nullable, so a row must cope with either being unset.
 */
package listener

import androidx.lifecycle.LiveData
import playback.ProgressState
import xyz.garvira.vxm.model.realms.Message

/** Where an audio row's seek bar drags go: the position out of max. */
interface SeekListener {
    fun onSeek(message: Message, progress: Int, max: Int)
}

/** An audio row that shows playback by message id and reports seeks. */
interface MediaListenerAware {
    var liveData: LiveData<MutableMap<String, ProgressState>>?
    var seekListener: SeekListener?
}
