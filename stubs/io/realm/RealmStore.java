// Part of the Realm Java stand-in (no Realm class): the objects of one Realm file, kept in memory per
// class, with write lock, undo copy for cancelTransaction, and the file format of writeCopyTo.
package io.realm;

import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    final Set<RealmResults<?>> listening = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** Set while the main looper tells the listeners of a change. */
    private boolean delivering;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> undoTables;
    private IdentityHashMap<RealmObject, Object[]> undoValues;
    private long schemaVersion;
    volatile long version;
    int open;

    RealmStore(RealmConfiguration config) {
        schemaVersion = config.getSchemaVersion();
        File file = new File(config.getPath());
        if (!file.exists()) return;
        try {
            long stored = read(file);
            if (stored > schemaVersion) throw new IllegalArgumentException("Provided schema version " + schemaVersion + " is less than last set version " + stored + ".");
            if (stored < schemaVersion && config.getMigration() != null) config.getMigration().migrate(new DynamicRealm(stored), stored, schemaVersion);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read Realm file " + file, e);
        }
    }

    // Reflection over the stored fields of a model class.

    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> t = k; t != null && t != RealmObject.class && t != Object.class; t = t.getSuperclass()) {
                for (Field f : t.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return out;
        });
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + c.getSimpleName());
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> c) {
        try {
            Constructor<E> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + c.getName(), e);
        }
    }

    /** The values at a field path such as "user.uid"; a list on the way gives one value per element. */
    static List<Object> values(Object o, String path) {
        List<Object> cur = Collections.singletonList(o);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object x : cur) {
                Object v = x == null ? null : get(field(x.getClass(), name), x);
                if (v instanceof List) next.addAll((List<?>) v);
                else next.add(v);
            }
            cur = next;
        }
        return cur;
    }

    static Object first(Object o, String path) {
        List<Object> v = values(o, path);
        return v.isEmpty() ? null : v.get(0);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    /** What an object holds, with the fields of the objects it links to, to see that it changed. */
    static List<Object> signature(Object o, int depth) {
        List<Object> out = new ArrayList<>();
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmObject) {
                out.add(System.identityHashCode(v));
                if (depth > 0) out.add(signature(v, depth - 1));
            } else if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object e : (List<?>) v) l.add(e instanceof RealmObject ? System.identityHashCode(e) : e);
                out.add(l);
            } else {
                out.add(v);
            }
        }
        return out;
    }

    // The objects.

    synchronized <E> List<E> all(Class<?> c) {
        List<E> out = new ArrayList<>();
        for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) {
            if (c == null || t.getKey() == c) for (RealmObject o : t.getValue()) out.add(cast(o));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <E> E cast(Object o) {
        return (E) o;
    }

    void checkWrite() {
        if (!lock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    synchronized <E> E put(E object, boolean update) {
        version++;
        return cast(put((RealmObject) object, update, new IdentityHashMap<>()));
    }

    /** Keeps o, or with an equal primary key updates the kept object from o; links are kept too. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private RealmObject put(RealmObject o, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (o.store == this && !o.deleted) return o;
        if (done.containsKey(o)) return done.get(o);
        RealmObject source = o.store != null && o.store != this ? copy(o) : o;
        List<RealmObject> table = tables.computeIfAbsent(o.getClass(), k -> new ArrayList<>());
        RealmObject target = source;
        Field pk = primaryKey(o.getClass());
        if (pk != null) {
            Object key = get(pk, source);
            for (RealmObject x : table) {
                if (!same(get(pk, x), key)) continue;
                // This throws IllegalArgumentException, whereas Realm's copyToRealm throws
                // RealmPrimaryKeyConstraintException with this message for a key that is already
                // stored.
                if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                target = x;
            }
        }
        done.put(o, target);
        for (Field f : fields(o.getClass())) {
            Object v = get(f, source);
            if (v instanceof RealmObject) v = put((RealmObject) v, update, done);
            else if (v instanceof List) {
                List l = (List) v;
                for (int i = 0; i < l.size(); i++) if (l.get(i) instanceof RealmObject) l.set(i, put((RealmObject) l.get(i), update, done));
            }
            set(f, target, v);
        }
        if (target == source) {
            table.add(source);
            source.store = this;
            source.deleted = false;
        }
        return target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RealmObject copy(RealmObject o) {
        RealmObject c = newInstance(o.getClass());
        for (Field f : fields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof List) {
                List l = v instanceof RealmList ? new RealmList() : new ArrayList();
                l.addAll((List) v);
                v = l;
            }
            set(f, c, v);
        }
        return c;
    }

    /** Removes the objects and every link to them. */
    synchronized void delete(Collection<? extends RealmObject> objects) {
        version++;
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : objects) {
            if (o.store != this || o.deleted) continue;
            List<RealmObject> table = tables.get(o.getClass());
            for (int i = 0; i < table.size(); i++) if (table.get(i) == o) table.remove(i--);
            o.deleted = true;
            gone.add(o);
        }
        if (gone.isEmpty()) return;
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject x : table) {
                for (Field f : fields(x.getClass())) {
                    Object v = get(f, x);
                    if (v instanceof RealmObject && gone.contains(v)) set(f, x, null);
                    else if (v instanceof List) ((List<?>) v).removeIf(gone::contains);
                }
            }
        }
    }

    // Transactions.

    void begin() {
        if (lock.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction.");
        lock.lock();
        synchronized (this) {
            undoTables = new LinkedHashMap<>();
            undoValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> t : tables.entrySet()) {
                undoTables.put(t.getKey(), new ArrayList<>(t.getValue()));
                for (RealmObject o : t.getValue()) {
                    List<Field> fs = fields(o.getClass());
                    Object[] vs = new Object[fs.size() * 2];
                    for (int i = 0; i < fs.size(); i++) {
                        vs[2 * i] = get(fs.get(i), o);
                        if (vs[2 * i] instanceof List) vs[2 * i + 1] = new ArrayList<>((List<?>) vs[2 * i]);
                    }
                    undoValues.put(o, vs);
                }
            }
        }
    }

    void commit() {
        checkWrite();
        synchronized (this) {
            version++;
            undoTables = null;
            undoValues = null;
        }
        lock.unlock();
        // The main thread's own write is told at once, so what it reads next is what its listeners
        // were told; another thread's write, or one made by a listener, is told on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper() && !delivering) deliver();
        else Realm.post(this::deliver);
    }

    private void deliver() {
        List<RealmResults<?>> rs;
        synchronized (listening) {
            rs = new ArrayList<>(listening);
        }
        delivering = true;
        try {
            for (RealmResults<?> r : rs) r.deliver();
        } finally {
            delivering = false;
        }
    }

    /** Puts back the objects and field values that begin() saw. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void cancel() {
        checkWrite();
        synchronized (this) {
            version++;
            for (List<RealmObject> table : tables.values()) for (RealmObject o : table) if (!undoValues.containsKey(o)) o.deleted = true;
            tables.clear();
            tables.putAll(undoTables);
            for (Map.Entry<RealmObject, Object[]> e : undoValues.entrySet()) {
                List<Field> fs = fields(e.getKey().getClass());
                Object[] vs = e.getValue();
                for (int i = 0; i < fs.size(); i++) {
                    if (vs[2 * i + 1] != null) {
                        ((List) vs[2 * i]).clear();
                        ((List) vs[2 * i]).addAll((List) vs[2 * i + 1]);
                    }
                    set(fs.get(i), e.getKey(), vs[2 * i]);
                }
                e.getKey().deleted = false;
            }
            undoTables = null;
            undoValues = null;
        }
        lock.unlock();
    }

    // The file: the schema version, then one record per object (class, field names, values), where
    // a link is a Ref to another record and a list is an ArrayList.

    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final int id;

        Ref(int id) {
            this.id = id;
        }
    }

    synchronized void write(File file) throws IOException {
        List<RealmObject> objects = all(null);
        IdentityHashMap<Object, Integer> ids = new IdentityHashMap<>();
        for (RealmObject o : objects) ids.put(o, ids.size());
        ArrayList<Object[]> records = new ArrayList<>();
        for (int n = 0; n < objects.size(); n++) {
            RealmObject o = objects.get(n);
            List<Field> fs = fields(o.getClass());
            String[] names = new String[fs.size()];
            Object[] vs = new Object[fs.size()];
            for (int i = 0; i < fs.size(); i++) {
                names[i] = fs.get(i).getName();
                Object v = get(fs.get(i), o);
                if (v instanceof List) {
                    ArrayList<Object> l = new ArrayList<>();
                    for (Object e : (List<?>) v) l.add(encode(e, ids, objects));
                    vs[i] = l;
                } else {
                    vs[i] = encode(v, ids, objects);
                }
            }
            records.add(new Object[]{o.getClass().getName(), names, vs});
        }
        // The copy is a Java object stream of the schema version and these records, not a Realm
        // database file, so Realm itself cannot open it; only read in this class decodes it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(schemaVersion);
            out.writeObject(records);
        }
    }

    private static Object encode(Object v, IdentityHashMap<Object, Integer> ids, List<RealmObject> objects) {
        if (!(v instanceof RealmObject)) return v;
        Integer id = ids.get(v);
        if (id == null) {
            id = ids.size();
            ids.put(v, id);
            objects.add((RealmObject) v);
        }
        return new Ref(id);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private long read(File file) throws IOException, ClassNotFoundException {
        long stored;
        List<Object[]> records;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            stored = in.readLong();
            records = (List<Object[]>) in.readObject();
        }
        List<RealmObject> objects = new ArrayList<>();
        for (Object[] r : records) objects.add((RealmObject) newInstance(Class.forName((String) r[0])));
        for (int n = 0; n < records.size(); n++) {
            RealmObject o = objects.get(n);
            String[] names = (String[]) records.get(n)[1];
            Object[] vs = (Object[]) records.get(n)[2];
            for (int i = 0; i < names.length; i++) {
                Field f;
                try {
                    f = field(o.getClass(), names[i]);
                } catch (IllegalArgumentException gone) {
                    continue;
                }
                Object v = vs[i];
                if (v instanceof List) {
                    List l = RealmList.class.isAssignableFrom(f.getType()) ? new RealmList() : new ArrayList();
                    for (Object e : (List<?>) v) l.add(e instanceof Ref ? objects.get(((Ref) e).id) : e);
                    v = l;
                } else if (v instanceof Ref) {
                    v = objects.get(((Ref) v).id);
                }
                set(f, o, v);
            }
            o.store = this;
            tables.computeIfAbsent(o.getClass(), k -> new ArrayList<>()).add(o);
        }
        return stored;
    }
}
