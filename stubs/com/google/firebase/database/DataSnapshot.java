// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of a place in the tree.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /** Objects are read by field name; a field isX takes the key x, as its getter isX() writes it. */
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(f -> {
        String n = f.getName();
        return n.length() > 2 && n.startsWith("is") && Character.isUpperCase(n.charAt(2))
                ? Character.toLowerCase(n.charAt(2)) + n.substring(3) : n;
    }).create();
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() { return ref.getKey(); }

    public DatabaseReference getRef() { return ref; }

    public boolean exists() { return value != null; }

    public DataSnapshot child(String path) { return new DataSnapshot(ref.child(path), FirebaseDatabase.at(value, path)); }

    public boolean hasChild(String path) { return child(path).exists(); }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    /** A String, Long, Double, Boolean, Map or List (children keyed 0, 1, 2...), or null. */
    public Object getValue() { return plain(value); }

    public <T> T getValue(Class<T> type) {
        Object v = getValue();
        if (v == null || type.isInstance(v)) return type.cast(v);
        // Conversion goes through Gson by field name, not Firebase's mapper of public getters,
        // setters and fields, so annotations such as PropertyName and Exclude are not honoured.
        return GSON.fromJson(GSON.toJsonTree(v), type);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        long max = -1;
        for (Object k : m.keySet()) {
            Long i = FirebaseDatabase.index((String) k);
            max = i == null || max == -2 ? -2 : Math.max(max, i);
        }
        if (max >= 0 && max < 2L * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }
}
