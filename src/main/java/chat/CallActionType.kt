/*
 * Integer constants for call actions, with 0 meaning none, kept as plain ints so intent extras can
 * carry them.
 */
package chat

/** What a call screen or the calling service is started for, as the "call-action-type" extra. */
object CallActionType {
    const val NONE = 0
    const val START = 1
    const val ANSWER = 2
    const val HANGUP = 3
    const val REJECT = 4
    const val END = 5
    const val INCOMING = 6
}
