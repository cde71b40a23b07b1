// Stand-in for Realm Java's io.realm.RealmResults: live query results that re-run after each write
// and call their change listeners on the main looper after each commit (at once after the main
// thread's own write). Results with listeners, read on the main thread outside a write, advance
// only when their change notice is delivered.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> query;
    private final List<Object> listeners = new ArrayList<>();
    private List<E> data = Collections.emptyList();
    private long version = -1;
    private boolean loaded;
    private List<E> notified;
    private List<List<Object>> notifiedValues;

    RealmResults(Realm realm, Class<E> clazz, Supplier<List<E>> query, boolean async) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
        loaded = !async;
        if (async) Realm.post(() -> {
            loaded = true;
            remember();
            for (Object l : new ArrayList<>(listeners)) call(l, new OrderedCollectionChangeSet());
        });
    }

    private void sync() {
        long v = realm.store.version;
        if (loaded && v != version) {
            data = query.get();
            version = v;
        }
    }

    /** What a read sees: on the main thread, a listened result stays as last notified until the next notice. */
    private List<E> current() {
        if (notified != null && !listeners.isEmpty() && Looper.myLooper() == Looper.getMainLooper() && !realm.isInTransaction()) return notified;
        sync();
        return data;
    }

    private List<List<Object>> values() {
        List<List<Object>> out = new ArrayList<>();
        for (E o : data) out.add(RealmStore.signature(o, 1));
        return out;
    }

    private void remember() {
        sync();
        notified = new ArrayList<>(data);
        notifiedValues = values();
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, this);
    }

    public RealmResults<E> sort(String field) {
        return where().sort(field).findAll();
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        return where().sort(field, sortOrder).findAll();
    }

    public boolean deleteAllFromRealm() {
        realm.store.checkWrite();
        if (isEmpty()) return false;
        List<RealmObject> objects = new ArrayList<>();
        for (E o : data) objects.add((RealmObject) o);
        realm.store.delete(objects);
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        unlisten(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        unlisten(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.store.listening.remove(this);
    }

    private void listen(Object listener) {
        // Only null is refused here, whereas Realm also throws IllegalStateException when a
        // listener is added on a closed Realm or on a thread without a Looper.
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (listeners.isEmpty() && loaded) remember();
        listeners.add(listener);
        realm.store.listening.add(this);
    }

    private void unlisten(Object listener) {
        // Removal accepts null and any thread here without complaint, whereas Realm throws
        // IllegalArgumentException for a null listener and makes the same Realm and thread checks
        // as when adding.
        listeners.remove(listener);
        if (listeners.isEmpty()) realm.store.listening.remove(this);
    }

    /** Called on the main looper after a commit: tells the listeners what changed since last time. */
    void deliver() {
        if (!loaded || listeners.isEmpty()) return;
        List<E> before = notified;
        List<List<Object>> beforeValues = notifiedValues;
        remember();
        OrderedCollectionChangeSet changes = new OrderedCollectionChangeSet(before, beforeValues, notified, notifiedValues);
        if (!changes.isEmpty()) for (Object l : new ArrayList<>(listeners)) call(l, changes);
    }

    @SuppressWarnings("unchecked")
    private void call(Object listener, OrderedCollectionChangeSet changes) {
        if (listener instanceof RealmChangeListener) ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
        else ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changes);
    }
}
