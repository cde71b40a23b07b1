package events

/** The media transfer of message mid has ended; its row shows its new state. */
class StartEvent(val mid: String)
