/*
 * Turns one Firebase call queue snapshot into an unanswered incoming FireCall, attaching the
 * caller's stored user. An entry without a string callId or uid gives null. Missing optional
 * fields get defaults, so a partly written entry still produces a call.
 */
package app.chat

import com.google.firebase.database.DataSnapshot
import xyz.garvira.vxm.model.realms.FireCall

/**
 * Reads an entry of the user's call queue: callId, uid (the caller, or the group), phone,
 * timestamp, video, type. It is an incoming call not yet answered (direction 4).
 */
object FireCallMapper {
    @JvmStatic
    fun fromSnapshot(snapshot: DataSnapshot): FireCall? {
        val callId = snapshot.child("callId").value as? String ?: return null
        val uid = snapshot.child("uid").value as? String ?: return null
        // Firebase can return numbers as Long or Double; reading through Number handles both, and
        // a missing time falls back to the current clock.
        val timestamp = (snapshot.child("timestamp").value as? Number)?.toLong() ?: System.currentTimeMillis()
        // A missing type is read as 0.
        val type = (snapshot.child("type").value as? Number)?.toInt() ?: 0
        // video counts only when the stored value is exactly boolean true; a missing phone stays
        // null.
        return FireCall(uid, RealmManager.getInstance().getUser(uid), 4, timestamp,
            snapshot.child("phone").value as? String, snapshot.child("video").value == true, type, callId)
    }
}
