/*
 * Wraps two server reads as Rx streams for the chat screen: resolving a username to a user stored
 * on this device through the usernames index, and getting the server's clock by a write-then-read
 * on the user's own node.
 */
package xyz.garvira.vxm.activities.main.messaging;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.Locale;

import app.chat.FirebaseRefs;
import app.observers.AppSession;
import durdinapps.rxfirebase2.RxFirebaseDatabase;
import io.reactivex.Maybe;
import io.reactivex.Single;
import xyz.garvira.vxm.model.realms.User;

/** The chat screen's lookups on the server. */
class ChatRepository {

    /** The user holding a username, stored on this device; empty when no one holds it. */
    Maybe<User> findUser(String username) {
        // The key is trimmed and lowercased with the root locale, so " Bob " and "bob" hit the
        // same index entry. A missing entry completes empty through the filter. An existing one
        // holds a uid, which AppSession.getUser turns into the stored user.
        return RxFirebaseDatabase.observeSingleValueEvent(FirebaseRefs.usernames.child(username.trim().toLowerCase(Locale.ROOT)))
                .filter(DataSnapshot::exists)
                .flatMap(snapshot -> AppSession.getUser(snapshot.getValue(String.class)));
    }

    /** The server's time: written by the server to the user's node, then read back. */
    Single<Long> fetchTimestamp() {
        DatabaseReference ref = FirebaseRefs.serverTime.child(AppSession.getUid());
        // The server replaces TIMESTAMP with its own clock, so reading the node after the write
        // finishes gives server time rather than device time. toSingle turns an empty read into an
        // error.
        return RxFirebaseDatabase.setValue(ref, ServerValue.TIMESTAMP)
                .andThen(RxFirebaseDatabase.observeSingleValueEvent(ref).toSingle())
                .map(snapshot -> snapshot.getValue(Long.class));
    }
}
