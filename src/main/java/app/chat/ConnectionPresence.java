/*
 * Publishes the current user's online or offline state through a PresenceUpdater, driven by the
 * database's connection flag. The constructor builds the references and the listener, and it
 * registers an on-disconnect write under the user's presence node. goOnline posts the online state
 * and then attaches the listener. goOffline detaches the listener and then posts the offline
 * state. While the listener is attached, each change of the connection flag reposts the matching
 * state taken from an AppSession.
 */
package app.chat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.observers.AppSession;
import presence.PresenceUpdater;

public class ConnectionPresence {

    DatabaseReference infoConnectedRef;
    ValueEventListener connectedListener;
    DatabaseReference userRef;

    private PresenceUpdater presenceManager = new PresenceUpdater();
    private AppSession userStore;

    public ConnectionPresence() {

        initRefs();
        userStore = new AppSession();
    }

    private void initRefs() {
        userRef = FirebaseRefs.presence.child(AppSession.getUid());
        infoConnectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                Boolean connected = snapshot.getValue(Boolean.class);
                // True picks the session's online state and false the offline one; both are read
                // when the callback fires, not when the listener is built.
                if (connected) {
                    presenceManager.updateState(userStore.getOnlineState().getValue());
                } else {
                    presenceManager.updateState(userStore.getOfflineState().getValue());
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        // Registered once at construction: when the server sees this client drop, it writes its
        // own timestamp to the user's presence node, whether or not the listener is attached.
        userRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
    }

    public void stop() {
        presenceManager.clear();
    }

    /**
     * Detaching first keeps a later connection callback from overwriting the offline state posted
     * next.
     */
    public void goOffline() {
        infoConnectedRef.removeEventListener(connectedListener);
        presenceManager.updateState(userStore.getOfflineState().getValue());
    }

    /**
     * Posts online at once, then attaches the listener, which also fires with the current
     * connection flag and reposts the matching state.
     */
    public void goOnline() {
        presenceManager.updateState(userStore.getOnlineState().getValue());
        infoConnectedRef.addValueEventListener(connectedListener);

    }
}
