package presence;

import app.chat.FirebaseRefs;
import app.observers.AppSession;
import durdinapps.rxfirebase2.RxFirebaseDatabase;
import io.reactivex.disposables.CompositeDisposable;

/** Writes the signed-in user's presence: "online", or the time last seen. */
public class PresenceUpdater {
    private final CompositeDisposable writes = new CompositeDisposable();

    public void updateState(Object state) {
        writes.add(RxFirebaseDatabase.setValue(FirebaseRefs.presence.child(AppSession.getUid()), state).subscribe(() -> { }, e -> { }));
    }

    /** Drops the writes still pending. */
    public void clear() {
        writes.clear();
    }
}
