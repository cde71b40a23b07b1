package playback

/** Playback of one audio message: -1 progress or max and null text keep what the row shows. */
data class ProgressState(
    val text: String? = null,
    val progress: Int = -1,
    val max: Int = -1,
    val isPlaying: Boolean = false,
    val waveform: ByteArray? = null,
)
