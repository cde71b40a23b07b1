// Stand-in for Firebase Realtime Database's Query: ordering, ranges and limits over the local tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    /** null: by key; otherwise the child path whose value orders the children. */
    private String orderBy;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int first, last;

    Query(String path) { this.path = path; }

    public DatabaseReference getRef() { return new DatabaseReference(path); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { FirebaseDatabase.removeListener(listener); }

    public void removeEventListener(ChildEventListener listener) { FirebaseDatabase.removeListener(listener); }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getRef(), result(FirebaseDatabase.get(path))));
    }

    /**
     * Ordering a second time replaces the earlier order here, while Firebase throws when orderBy
     * is called more than once on one query.
     */
    public Query orderByChild(String child) { Query q = copy(); q.orderBy = FirebaseDatabase.clean(child); return q; }

    public Query orderByKey() { Query q = copy(); q.orderBy = null; return q; }

    public Query startAt(String value) { return range(value, true, false); }
    public Query startAt(double value) { return range(value, true, false); }
    public Query startAt(boolean value) { return range(value, true, false); }
    public Query endAt(String value) { return range(value, false, true); }
    public Query endAt(double value) { return range(value, false, true); }
    public Query endAt(boolean value) { return range(value, false, true); }
    public Query equalTo(String value) { return range(value, true, true); }
    public Query equalTo(double value) { return range(value, true, true); }
    public Query equalTo(boolean value) { return range(value, true, true); }

    /**
     * A limit of zero or less means no limit here, and first and last limits can be combined,
     * while Firebase throws in both cases.
     */
    public Query limitToFirst(int limit) { Query q = copy(); q.first = limit; return q; }

    public Query limitToLast(int limit) { Query q = copy(); q.last = limit; return q; }

    private Query range(Object value, boolean asStart, boolean asEnd) {
        Query q = copy();
        // A second startAt, endAt or equalTo overwrites the bound here, while Firebase throws
        // IllegalArgumentException once a bound is set.
        if (asStart) { q.hasStart = true; q.start = FirebaseDatabase.normalize(value); }
        if (asEnd) { q.hasEnd = true; q.end = FirebaseDatabase.normalize(value); }
        return q;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy; q.hasStart = hasStart; q.hasEnd = hasEnd;
        q.start = start; q.end = end; q.first = first; q.last = last;
        return q;
    }

    /** The part of node this query selects, its children in query order. */
    Object result(Object node) {
        if (!(node instanceof Map) || orderBy == null && !hasStart && !hasEnd && first == 0 && last == 0) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> c = (Map.Entry<String, Object>) e;
            Object v = sortValue(c);
            if ((!hasStart || compare(v, start) >= 0) && (!hasEnd || compare(v, end) <= 0)) children.add(c);
        }
        if (orderBy != null) children.sort((a, b) -> {
            int c = compare(sortValue(a), sortValue(b));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        int from = last > 0 ? Math.max(0, children.size() - last) : 0;
        int to = first > 0 ? Math.min(children.size(), from + first) : children.size();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> c : children.subList(from, to)) out.put(c.getKey(), c.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : FirebaseDatabase.at(child.getValue(), orderBy);
    }

    /** Order of values: nothing, false, true, numbers, strings, objects. */
    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
