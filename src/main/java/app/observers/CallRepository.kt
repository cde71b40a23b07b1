package app.observers

import app.chat.FirebaseRefs
import db.setDatabaseValue
import io.reactivex.Completable

/** What a call's end tells the other side, through the database. */
class CallRepository {

    /** callEnded/<otherId>/<callId> = {by: my uid, incoming: whether the call came to me}. */
    fun endCall(callId: String, otherId: String, isIncoming: Boolean): Completable =
        FirebaseRefs.callEnded.child(otherId).child(callId)
            .setDatabaseValue(mapOf("by" to AppSession.uid, "incoming" to isIncoming))

    /** callEnded/<groupId>/<callId>/<my uid> = true: this member declined the group call. */
    fun declineGroupCall(callId: String, groupId: String): Completable =
        FirebaseRefs.callEnded.child(groupId).child(callId).child(AppSession.uid).setDatabaseValue(true)
}
