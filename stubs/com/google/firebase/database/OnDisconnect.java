// Stand-in for Firebase Realtime Database's OnDisconnect: an in-process client never disconnects,
// so the write is only recorded.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OnDisconnect {
    static final Map<String, Object> PENDING = Collections.synchronizedMap(new HashMap<>());
    private final String path;

    OnDisconnect(String path) { this.path = path; }

    public Task<Void> setValue(Object value) {
        PENDING.put(path, value);
        return Tasks.forResult(null);
    }
}
