/*
 * A closed set of updates the service posts to the call screen, so a when over them can be
 * exhaustive. They cover the call's state and end reason, local and remote users joining or
 * leaving, and the speaker, microphone and video toggles. They also cover remote video
 * availability and a running duration in seconds.
 */
package calling

import call.CallEndReason
import call.CallState
import timing.BuildVersion

/** What CallingService posts for the call screen to show. */
sealed class CallingViewState {
    class CallStateChanged(val state: CallState) : CallingViewState()
    object CallAnswered : CallingViewState()
    object CallEstablished : CallingViewState()
    class CallEnded(val reason: CallEndReason) : CallingViewState()
    class LocalUserJoined(val uid: Int) : CallingViewState()
    class RemoteUserLeft(val uid: Int) : CallingViewState()
    object SpeakerOn : CallingViewState()
    object SpeakerOff : CallingViewState()
    class MicMuted(val muted: Boolean) : CallingViewState()
    object VideoEnabled : CallingViewState()
    object LocalVideoOn : CallingViewState()
    object LocalVideoOff : CallingViewState()
    class RemoteVideoAvailable(val uid: Int) : CallingViewState()
    class RemoteVideoMuted(val uid: Int, val muted: Boolean) : CallingViewState()
    object NoRemoteVideo : CallingViewState()
    class DurationTick(val seconds: Long) : CallingViewState()
    class CallTimeUpdated(val minutes: BuildVersion) : CallingViewState()
}
