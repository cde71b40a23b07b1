/*
 * Writes presence and typing state to the realtime database, keyed by the signed-in user's uid.
 * Presence writes start at once and are held, so clear() can drop them. Typing writes are returned
 * as a Completable and happen only when the caller subscribes.
 */
package presence;

import app.chat.FirebaseRefs;
import app.observers.AppSession;
import com.google.firebase.database.DatabaseReference;

import durdinapps.rxfirebase2.RxFirebaseDatabase;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;

/** Writes the signed-in user's presence: "online", or the time last seen. */
public class PresenceUpdater {
    private final CompositeDisposable writes = new CompositeDisposable();

    public void updateState(Object state) {
        // Errors are ignored; the subscription is kept only so that clear() can dispose it.
        writes.add(RxFirebaseDatabase.setValue(FirebaseRefs.presence.child(AppSession.getUid()), state).subscribe(() -> { }, e -> { }));
    }

    /**
     * 1 typing, 2 recording, 0 neither, in the chat with uid: where its other side reads it,
     * typingStat/<me>/<uid> or the group's member states. A broadcast list has no other side.
     */
    public Completable setTypingState(String uid, int state, boolean isGroup, boolean isBroadcast) {
        if (isBroadcast) return Completable.complete();
        // For a group, uid is the group's id, and the state goes under that group's member status
        // for this user.
        DatabaseReference ref = isGroup ? FirebaseRefs.groupMemberStatusRef.child(uid).child(AppSession.getUid())
                : FirebaseRefs.mainRef.child("typingStat").child(AppSession.getUid()).child(uid);
        return RxFirebaseDatabase.setValue(ref, state);
    }

    /** Drops the writes still pending. */
    public void clear() {
        writes.clear();
    }
}
