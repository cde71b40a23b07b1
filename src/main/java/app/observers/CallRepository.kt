/*
 * Writes and watches call signalling in the Realtime Database as Completables and Observables of
 * value events. Each offer carries the server time through ServerValue.TIMESTAMP. A one-to-one end
 * is written under the other side's id, and the other side learns of it by watching callEnded
 * under its own uid. A group call counts as ended only when a value event finds its node absent.
 * Every path that names the acting user uses AppSession.uid, so all calls need a signed-in user.
 */
package app.observers

import app.chat.FirebaseRefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ServerValue
import db.observeValueEvents
import db.setDatabaseValue
import db.updateDatabaseChildren
import io.reactivex.Completable
import io.reactivex.Observable
import xyz.garvira.vxm.model.realms.FireCall

/**
 * Calls in the database: the offer in each callee's userCalls queue, calls/<callId>/answered, the end a
 * side tells the other in callEnded, and groupCalls/<groupId>/<callId>/users with each member's RTC uid.
 */
class CallRepository {

    /** Offers the call to the user it is for: userCalls/<uid>/<callId>. */
    fun createCall(call: FireCall, uid: String, rtcUid: Int): Completable =
        FirebaseRefs.userCalls.child(uid).child(call.callId).setDatabaseValue(offer(call, null))

    /** Offers the call to the group's other members, with this user in it. */
    fun createGroupCall(call: FireCall, groupId: String, rtcUid: Int): Completable {
        // One map of paths becomes one multi-path update, so all offers and my RTC uid land
        // together or fail together.
        val updates = HashMap<String, Any?>()
        // Members come from the call user's group, skipping me. A call with no group or no members
        // writes only my own entry.
        call.user.group?.members?.filter { it.uid != AppSession.uid }
            ?.forEach { updates["userCalls/${it.uid}/${call.callId}"] = offer(call, groupId) }
        // The caller's own RTC uid is listed under users, the same entry a joining member writes
        // through setCallAnswered.
        updates["groupCalls/$groupId/${call.callId}/users/${AppSession.uid}"] = rtcUid
        return FirebaseRefs.mainRef.updateDatabaseChildren(updates)
    }

    /** What FireCallMapper reads: uid is the caller's, or the group's for a group call. */
    private fun offer(call: FireCall, groupId: String?) = mapOf("callId" to call.callId, "uid" to (groupId ?: AppSession.uid),
        "phone" to AppSession.phone, "type" to call.type, "video" to call.isVideo, "timestamp" to ServerValue.TIMESTAMP)

    /**
     * The answer is stored per answering user, keyed by my uid.
     */
    fun setCallAnswered(callId: String, uid: String, answered: Boolean): Completable =
        FirebaseRefs.calls.child(callId).child("answered").child(AppSession.uid).setDatabaseValue(answered)

    /**
     * Joining a group call means adding my RTC uid to its users.
     */
    fun setCallAnswered(callId: String, groupId: String, rtcUid: Int): Completable =
        FirebaseRefs.groupCalls.child(groupId).child(callId).child("users").child(AppSession.uid).setDatabaseValue(rtcUid)

    /** The other side's end of the call (see endCall); the snapshot exists once it ended. */
    fun listenForCallEnd(callId: String, uid: String, outgoing: Boolean): Observable<DataSnapshot> =
        FirebaseRefs.callEnded.child(AppSession.uid).child(callId).observeValueEvents().toObservable()

    /** Emits once the group call is gone. */
    fun listenForGroupCallEnd(callId: String, groupId: String): Observable<DataSnapshot> =
        FirebaseRefs.groupCalls.child(groupId).child(callId).observeValueEvents().toObservable().filter { !it.exists() }

    /** callEnded/<otherId>/<callId> = {by: my uid, incoming: whether the call came to me}. */
    fun endCall(callId: String, otherId: String, isIncoming: Boolean): Completable =
        FirebaseRefs.callEnded.child(otherId).child(callId)
            .setDatabaseValue(mapOf("by" to AppSession.uid, "incoming" to isIncoming))

    /** callEnded/<groupId>/<callId>/<my uid> = true: this member declined the group call. */
    fun declineGroupCall(callId: String, groupId: String): Completable =
        FirebaseRefs.callEnded.child(groupId).child(callId).child(AppSession.uid).setDatabaseValue(true)
}
