/*
 * Gates the start of a call from an Activity. Both public entry points run the same checks in
 * order: network, any active call, then permissions. The first failing check shows a toast; if
 * none fails, a yes/no confirmation dialog appears. confirmAndStartCall's yes opens
 * CallingActivity at once with a conference type. confirmAndRequestCall's yes first asks
 * AppSession whether the callee is already in a call, shows a progress dialog while waiting, and
 * opens CallingActivity with a plain video or voice type only if the answer is no.
 */
package xyz.garvira.vxm.utils

import io.reactivex.disposables.CompositeDisposable
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.chat.UiUtils
import chat.CallActionType
import app.chat.NetworkUtils
import app.chat.Permissions
import io.reactivex.functions.Consumer
import call.CallType
import app.observers.AppSession
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.calling.CallingActivity

/**
 * The activity is used for toasts, dialogs and launching the call screen. The async in-call check
 * is added to the caller's CompositeDisposable, so disposing it drops a pending result.
 */
class CallDialogHelper(private var activity: Activity, private var fireManager: AppSession, private var disposables: CompositeDisposable) {

    fun getActivity(): Activity {
        return activity
    }

    /**
     * Video mode needs the media permissions, while voice needs only audio. Only one toast is
     * shown, for the first check that fails.
     */
    fun confirmAndStartCall(videoCallMode: Boolean, uid: String?) {
        if (!NetworkUtils.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        } else if (MyApp.isInCall()) {
            Toast.makeText(getActivity(), R.string.there_is_active_call_currently, Toast.LENGTH_SHORT).show()
        } else if (videoCallMode && !Permissions.hasMediaPermissions(getActivity())) {
            Toast.makeText(getActivity(), R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else if (!videoCallMode && !Permissions.hasAudioPermission(getActivity())) {
            Toast.makeText(getActivity(), R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else {
            AlertDialog.Builder(getActivity()).setMessage(
                    if (videoCallMode) R.string.video_call_confirmation else R.string.voice_call_confirmation).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes) { dialog, which -> startCallIntent(videoCallMode, uid, dialog, which) }.show()
        }
    }

    /**
     * The checks match confirmAndStartCall; only the yes handler differs.
     */
    fun confirmAndRequestCall(videoCallMode: Boolean, uid: String?) {
        if (!NetworkUtils.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        } else if (MyApp.isInCall()) {
            Toast.makeText(getActivity(), R.string.there_is_active_call_currently, Toast.LENGTH_SHORT).show()
        } else if (videoCallMode && !Permissions.hasMediaPermissions(getActivity())) {
            Toast.makeText(getActivity(), R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else if (!videoCallMode && !Permissions.hasAudioPermission(getActivity())) {
            Toast.makeText(getActivity(), R.string.missing_permissions, Toast.LENGTH_SHORT).show()
        } else {
            AlertDialog.Builder(getActivity()).setMessage(
                    if (videoCallMode) R.string.video_call_confirmation else R.string.voice_call_confirmation).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes) { dialog, which -> startCallAfterConfirm(uid, videoCallMode, dialog, which) }.show()
        }
    }

    /**
     * Runs on the dialog's yes; uid must be non-null here, since the force unwrap throws before
     * any request is made.
     */
    private fun startCallAfterConfirm(uid: String?, videoCallMode: Boolean, dialog: DialogInterface, which: Int) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(activity.resources.getString(R.string.loading))
        progressDialog.show()
        val inCallCheck = fireManager.isUserInCall(uid!!)
        // The progress dialog is dismissed first in both the result and the error callbacks, so it
        // leaves the screen however the check ends.
        disposables.add(inCallCheck.subscribe(Consumer { isCalling ->
            progressDialog.dismiss()
            if (isCalling) {
                UiUtils.showMessage(activity, activity.resources.getString(R.string.error_calling))
            } else {
                // For example, videoCallMode true sends CallType.VIDEO's code under "call-type";
                // false sends VOICE.
                val callType = if (videoCallMode) CallType.VIDEO else CallType.VOICE
                val intent = Intent(activity, CallingActivity::class.java)
                intent.putExtra("call-type", callType.code())
                intent.putExtra("call-direction", 1)
                intent.putExtra("uid", uid)
                intent.putExtra("call-id", AppSession.getCallId())
                intent.putExtra("call-action-type", CallActionType.START)
                activity.startActivity(intent)
            }
        }) {
            progressDialog.dismiss()
            UiUtils.showMessage(activity, activity.resources.getString(R.string.unknown_error))
        })
    }

    private fun startCallIntent(videoCallMode: Boolean, uid: String?, dialog: DialogInterface?, which: Int) {
        // Unlike startCallAfterConfirm, this path maps to the conference types and skips the
        // remote in-call check.
        val callType = if (videoCallMode) CallType.CONFERENCE_VIDEO else CallType.CONFERENCE_VOICE
        val intent = Intent(activity, CallingActivity::class.java)
        intent.putExtra("call-type", callType.code())
        intent.putExtra("call-direction", 1)
        intent.putExtra("uid", uid)
        intent.putExtra("call-id", AppSession.getCallId())
        intent.putExtra("call-action-type", CallActionType.START)
        activity.startActivity(intent)
    }

}
