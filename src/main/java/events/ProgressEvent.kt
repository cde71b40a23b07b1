package events

/** A media transfer of message mid is at progress percent. */
class ProgressEvent(val mid: String, val progress: Int)
