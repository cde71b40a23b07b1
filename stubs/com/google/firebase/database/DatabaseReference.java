// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the local tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime, pushCount;

    DatabaseReference(String path) { super(path); }

    /**
     * The new path is not checked for characters Firebase forbids in keys, such as . # $ [ ], for
     * which Firebase throws DatabaseException.
     */
    public DatabaseReference child(String path) { return new DatabaseReference(FirebaseDatabase.clean(this.path + "/" + path)); }

    /** A child with a new key: unique, and later keys sort after earlier ones. */
    public DatabaseReference push() {
        long time, count;
        synchronized (DatabaseReference.class) {
            time = Math.max(System.currentTimeMillis(), lastPushTime);
            pushCount = time == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = time;
            count = pushCount;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) (time >>> (6 * i)) & 63));
        // Firebase push keys follow the 8 time characters with 12 random ones that are incremented
        // within one millisecond; here 4 counter characters and then 8 random ones follow.
        for (int i = 3; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) (count >>> (6 * i)) & 63));
        for (int i = 0; i < 8; i++) key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        return child(key.toString());
    }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    public DatabaseReference getRoot() { return new DatabaseReference(""); }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    /** Each key may be a path below this reference; all are written in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        FirebaseDatabase.write(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() { return setValue(null); }

    public OnDisconnect onDisconnect() { return new OnDisconnect(path); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(FirebaseDatabase.URL);
        for (String s : FirebaseDatabase.segments(path))
            b.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
        return b.toString();
    }
}
