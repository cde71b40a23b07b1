package app.functions

import com.google.firebase.functions.FirebaseFunctions
import db.awaitTask
import xyz.garvira.vxm.model.realms.FireCall

object GroupCallPermission {
    /**
     * Checks if a participant can join a group call by invoking a cloud function.
     * Calls that are not group calls, or whose direction is 1, are allowed without asking.
     * @param call the call to join
     * @return true if the user can join the call, false otherwise
     */
    suspend fun canJoinGroupCall(call: FireCall): Boolean {
        if (!call.isGroupCall() || call.getDirection() == 1) return true
        // For a group call, the call's user uid is sent as the groupId.
        val data = mapOf("callId" to call.getCallId(), "groupId" to call.user.uid)
        val fn = FirebaseFunctions.getInstance().getHttpsCallable("canJoinGroupCall")
        // A missing or non-Boolean result counts as not allowed.
        return awaitTask(fn.call(data)).data as? Boolean ?: false
    }
}
