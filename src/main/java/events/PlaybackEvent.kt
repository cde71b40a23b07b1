package events

/** AudioService's playback of message id: position and duration in ms, and whether it plays. */
class PlaybackEvent(val id: String, val position: Int, val duration: Int, val isPlaying: Boolean)
