/*
 * Keeps track of Firebase value and child listeners by the string form of their reference, so each
 * path gets at most one listener per map. The add methods attach a listener only when its path is
 * not yet in the matching map. removeAll turns each stored path back into a reference through
 * getReferenceFromUrl, detaches its listener and empties all three maps.
 */
package app.chat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ListenerRegistry {

    /**
     * Raw maps from reference URL string to listener. The value map and the secondary map are
     * separate, so one path may carry one listener in each.
     */
    HashMap mapValueListeners = new HashMap();
    HashMap mapEventListeners = new HashMap();
    HashMap mapSecondaryValueListeners = new HashMap();

    FirebaseDatabase realtimeDatabase = FirebaseDatabase.getInstance();

    private DatabaseReference getPathReference(String path) {
        return realtimeDatabase.getReferenceFromUrl(path);
    }

    public void addValueListener(DatabaseReference databaseReference, ValueEventListener listener) {
        String path = databaseReference.toString();
        // A second listener for an already tracked path is neither attached nor stored; the first
        // one stays active.
        if (mapValueListeners.containsKey(path)) {
            return;
        }
        databaseReference.addValueEventListener(listener);
        mapValueListeners.put(path, listener);
    }

    public void addSecondaryValueListener(DatabaseReference databaseReference, ValueEventListener listener) {
        String path = databaseReference.toString();
        if (mapSecondaryValueListeners.containsKey(path)) {
            return;
        }
        databaseReference.addValueEventListener(listener);
        mapSecondaryValueListeners.put(path, listener);
    }

    public void removeAll() {
        //remove single listeners
        Iterator valueIterator = mapValueListeners.entrySet().iterator();
        while (valueIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) valueIterator.next();
            // The key is the URL from DatabaseReference.toString, so it resolves back to a
            // reference on this database instance.
            DatabaseReference databaseReference = getPathReference((String) pair.getKey());
            ValueEventListener databaseListener = (ValueEventListener) pair.getValue();
            databaseReference.removeEventListener(databaseListener);
            // Removing through the iterator keeps the loop valid while the map shrinks.
            valueIterator.remove();
        }

        Iterator secondaryIterator = mapSecondaryValueListeners.entrySet().iterator();
        while (secondaryIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) secondaryIterator.next();
            DatabaseReference databaseReference = getPathReference((String) pair.getKey());
            ValueEventListener databaseListener = (ValueEventListener) pair.getValue();
            databaseReference.removeEventListener(databaseListener);
            secondaryIterator.remove();
        }
        //remove child listeners
        Iterator childIterator = mapEventListeners.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) childIterator.next();
            DatabaseReference databaseReference = getPathReference((String) pair.getKey());
            ChildEventListener databaseListener = (ChildEventListener) pair.getValue();
            databaseReference.removeEventListener(databaseListener);
            childIterator.remove();
        }
    }


    public void removeValueListener(DatabaseReference databaseReference, ValueEventListener databaseListener) {
        databaseReference.removeEventListener(databaseListener);
        // Only the primary value map is cleared; a listener added through
        // addSecondaryValueListener stays in its map.
        mapValueListeners.remove(databaseReference.toString());
    }

}
