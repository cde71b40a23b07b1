/*
 * Mutable holder; reset returns both fields to their unset values, 0 and null.
 */
package call

/** This device's place in the running call: its RTC uid and the channel it joined. */
class CallSessionInfo {
    var uid = 0
    var channelName: String? = null

    fun reset() {
        uid = 0
        channelName = null
    }
}
