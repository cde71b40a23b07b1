/*
 * Commands the call screen sends the service. Most carry nothing and act as toggles or lifecycle
 * signals, while Connect, WindowFocus and AddRemote carry the call, the focus state, or a remote
 * uid with the surface to render into.
 */
package calling

import android.view.SurfaceView
import xyz.garvira.vxm.model.realms.FireCall

/** What the call screen asks of CallingService. */
sealed class CallAction {
    /** Starts the call; outgoing is true on the answering side. */
    class Connect(val fireCall: FireCall, val outgoing: Boolean) : CallAction()
    object Answer : CallAction()
    object Reject : CallAction()
    object Hangup : CallAction()
    object Finish : CallAction()
    object Speaker : CallAction()
    object Microphone : CallAction()
    object Video : CallAction()
    object FlipCamera : CallAction()
    object VolumeKey : CallAction()
    object Resume : CallAction()
    object Pause : CallAction()
    object SyncState : CallAction()
    class WindowFocus(val enabled: Boolean) : CallAction()
    class AddRemote(val uid: Int, val view: SurfaceView) : CallAction()
}
