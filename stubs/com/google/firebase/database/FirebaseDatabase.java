// Stand-in for Firebase Realtime Database (com.google.firebase.database): one JSON tree kept in
// this process and shared by every user of the app; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final String URL = "https://local.firebaseio.com";
    /** Keys that are whole numbers sort first, by value, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = index(a), y = index(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object UNSET = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    /** Never changed in place: each write copies the maps along its path. */
    private static Object root = seed();

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(clean(path)); }

    public DatabaseReference getReferenceFromUrl(String url) {
        if (!url.startsWith(URL)) throw new DatabaseException("Invalid URL for this database: " + url);
        return new DatabaseReference(clean(URLDecoder.decode(url.substring(URL.length()), StandardCharsets.UTF_8)));
    }

    /** For tests: empties the tree and drops every listener. */
    public static synchronized void resetForTests() {
        registrations.clear();
        OnDisconnect.PENDING.clear();
        root = seed();
    }

    private static Object seed() {
        // .info/connected is true from the start and never changes, while Firebase reports false
        // until it connects and again when the connection is lost.
        return put(null, new String[]{".info", "connected"}, 0, true);
    }

    static Long index(String key) {
        if (key.isEmpty() || key.length() > 18 || !key.chars().allMatch(Character::isDigit)) return null;
        return key.length() > 1 && key.charAt(0) == '0' ? null : Long.parseLong(key);
    }

    static String clean(String path) {
        StringBuilder b = new StringBuilder();
        for (String s : path.split("/")) if (!s.isEmpty()) b.append(b.length() == 0 ? "" : "/").append(s);
        return b.toString();
    }

    static String[] segments(String path) { return path.isEmpty() ? new String[0] : path.split("/"); }

    static Object at(Object node, String path) {
        for (String s : segments(clean(path))) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    static synchronized Object get(String path) { return at(root, path); }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] seg, int i, Object value) {
        if (i == seg.length) return value;
        TreeMap<String, Object> m = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object child = put(m.get(seg[i]), seg, i + 1, value);
        if (child == null) m.remove(seg[i]); else m.put(seg[i], child);
        return m.isEmpty() ? null : m;
    }

    /** Sets each path (under base) to its value in one step, then tells the listeners. */
    static void write(String base, Map<String, ?> values) {
        List<Object[]> normalized = new ArrayList<>();
        for (Map.Entry<String, ?> e : values.entrySet())
            normalized.add(new Object[]{clean(base + "/" + e.getKey()), normalize(e.getValue())});
        List<Runnable> events = new ArrayList<>();
        // No security rules are checked, so every write succeeds and no listener ever gets
        // onCancelled, while Firebase's server may reject a write or cancel a listener.
        synchronized (FirebaseDatabase.class) {
            // Paths are written in turn, so when one key lies below another, the later write wins;
            // Firebase's updateChildren throws for such overlapping paths.
            for (Object[] w : normalized) root = put(root, segments((String) w[0]), 0, w[1]);
            for (Registration r : registrations) r.compare(events);
        }
        post(events);
        for (Object[] w : normalized) ServerTriggers.onWrite((String) w[0], w[1]);
    }

    static void addListener(Query query, Object listener, boolean once) {
        List<Runnable> events = new ArrayList<>();
        synchronized (FirebaseDatabase.class) {
            Registration r = new Registration(query, listener);
            if (!once) registrations.add(r);
            r.compare(events);
        }
        post(events);
    }

    static synchronized void removeListener(Object listener) {
        registrations.removeIf(r -> {
            if (r.listener != listener) return false;
            r.removed = true;
            return true;
        });
    }

    private static void post(List<Runnable> events) {
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable r : events) main.post(r);
    }

    /** Turns a written value into tree form: maps, strings, booleans, Long and Double; null for nothing. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            boolean whole = v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
            return whole ? (Object) ((Number) v).longValue() : d == Math.rint(d) && Math.abs(d) < 1e18 ? (Object) (long) d : d;
        }
        // Characters are stored as strings here, while Firebase rejects them.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<String, Object> m = new TreeMap<>(KEYS);
        if (v instanceof Map) {
            if (((Map<?, ?>) v).containsKey(".sv")) return System.currentTimeMillis();
            // Keys that are not strings are turned into strings here, while Firebase rejects maps
            // with such keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection || v instanceof Object[]) {
            int i = 0;
            for (Object o : v instanceof Collection ? (Collection<Object>) v : Arrays.asList((Object[]) v)) m.put(String.valueOf(i++), o);
        } else {
            try {
                for (Method g : v.getClass().getMethods()) {
                    String n = g.getName();
                    int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                    if (p == 0 || n.length() == p || !Character.isUpperCase(n.charAt(p)) || g.getParameterCount() != 0 || Modifier.isStatic(g.getModifiers())
                            || g.getDeclaringClass() == Object.class) continue;
                    m.put(Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), g.invoke(v));
                }
                for (Field f : v.getClass().getFields())
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) m.put(f.getName(), f.get(v));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't write " + v.getClass().getName() + ": " + e);
            }
        }
        Object node = null;
        for (Map.Entry<String, Object> e : m.entrySet())
            node = put(node, new String[]{e.getKey()}, 0, normalize(e.getValue()));
        return node;
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean removed;
        Object last;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
            last = listener instanceof ValueEventListener ? UNSET : null;
        }

        /** Adds the events for what changed in this query's result since it was last seen. */
        void compare(List<Runnable> events) {
            Object now = query.result(at(root, query.path));
            Object before = last;
            last = now;
            DatabaseReference ref = query.getRef();
            if (listener instanceof ValueEventListener) {
                if (before != UNSET && Objects.equals(before, now)) return;
                DataSnapshot s = new DataSnapshot(ref, now);
                events.add(() -> { if (!removed) ((ValueEventListener) listener).onDataChange(s); });
                return;
            }
            // onChildMoved is never called here, while Firebase calls it when a child's place in
            // an ordered query changes; such a child gets only onChildChanged, and only if its
            // value changed.
            ChildEventListener l = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Map.of();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Map.of();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (cur.containsKey(e.getKey())) continue;
                DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                events.add(() -> { if (!removed) l.onChildRemoved(s); });
            }
            String prev = null;
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                String key = (String) e.getKey(), p = prev;
                prev = key;
                if (Objects.equals(old.get(key), e.getValue())) continue;
                boolean added = !old.containsKey(key);
                DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue());
                events.add(() -> {
                    if (removed) return;
                    if (added) l.onChildAdded(s, p); else l.onChildChanged(s, p);
                });
            }
        }
    }
}
