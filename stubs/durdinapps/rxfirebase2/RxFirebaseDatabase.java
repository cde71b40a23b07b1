// Stand-in for RxFirebase's RxFirebaseDatabase (durdinapps.rxfirebase2, not served): database
// listeners and writes as RxJava 2 sources.
package durdinapps.rxfirebase2;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import durdinapps.rxfirebase2.RxFirebaseChildEvent.EventType;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import java.util.Map;

public class RxFirebaseDatabase {
    public static Flowable<DataSnapshot> observeValueEvent(Query query) {
        return Flowable.create(emitter -> {
            ValueEventListener l = query.addValueEventListener(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot s) { emitter.onNext(s); }
                @Override public void onCancelled(DatabaseError e) { emitter.onError(e.toException()); }
            });
            emitter.setCancellable(() -> query.removeEventListener(l));
        }, BackpressureStrategy.BUFFER);
    }

    /** Completes empty when nothing is stored there. */
    public static Maybe<DataSnapshot> observeSingleValueEvent(Query query) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                if (s.exists()) emitter.onSuccess(s); else emitter.onComplete();
            }
            @Override public void onCancelled(DatabaseError e) { emitter.onError(e.toException()); }
        }));
    }

    public static Flowable<RxFirebaseChildEvent<DataSnapshot>> observeChildEvent(Query query) {
        return Flowable.create(emitter -> {
            ChildEventListener l = query.addChildEventListener(new ChildEventListener() {
                @Override public void onChildAdded(DataSnapshot s, String prev) { emit(s, prev, EventType.ADDED); }
                @Override public void onChildChanged(DataSnapshot s, String prev) { emit(s, prev, EventType.CHANGED); }
                @Override public void onChildRemoved(DataSnapshot s) { emit(s, null, EventType.REMOVED); }
                @Override public void onChildMoved(DataSnapshot s, String prev) { emit(s, prev, EventType.MOVED); }
                @Override public void onCancelled(DatabaseError e) { emitter.onError(e.toException()); }

                private void emit(DataSnapshot s, String prev, EventType type) {
                    emitter.onNext(new RxFirebaseChildEvent<>(s.getKey(), s, prev, type));
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(l));
        }, BackpressureStrategy.BUFFER);
    }

    public static Completable setValue(DatabaseReference ref, Object value) {
        return Completable.create(emitter -> ref.setValue(value)
                .addOnSuccessListener(v -> emitter.onComplete()).addOnFailureListener(emitter::onError));
    }

    public static Completable updateChildren(DatabaseReference ref, Map<String, Object> update) {
        return Completable.create(emitter -> ref.updateChildren(update)
                .addOnSuccessListener(v -> emitter.onComplete()).addOnFailureListener(emitter::onError));
    }
}
