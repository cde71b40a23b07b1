/*
 * Receives the channel join, remote users joining and leaving, the first decoded remote video, and
 * generic numbered RTC events with their data.
 */
package call

/** The RTC engine's channel events, as MyApp hands them to the calling service. */
interface CallEventListener {
    fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)
    fun onUserJoined(uid: Int)
    fun onUserOffline(uid: Int, reason: Int)
    fun onRemoteVideoDecoded(uid: Int, elapsed: Int)

    /** 6: a remote user's video muted (uid, muted); 19: connection state changed (state, reason). */
    fun onRtcEvent(type: Int, data: Array<Any>)
}
