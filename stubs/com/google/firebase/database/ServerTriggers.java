// Stand-in for the backend's database triggers (functions the server runs when a client writes a
// node): what the server does with the requests the app writes.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

final class ServerTriggers {
    private ServerTriggers() {
    }

    /**
     * deleteRequests/users/<receiverUid>/<messageId> (a sender deleting a message for everyone):
     * the receiver's queue deletedMessages/<receiverUid>/<messageId> gets {messageId}; the request goes.
     */
    static void onWrite(String path, Object value) {
        String[] s = FirebaseDatabase.segments(path);
        if (value == null || s.length != 4 || !s[0].equals("deleteRequests") || !s[1].equals("users")) return;
        Map<String, Object> entry = new HashMap<>();
        entry.put("messageId", s[3]);
        Map<String, Object> writes = new HashMap<>();
        writes.put("deletedMessages/" + s[2] + "/" + s[3], entry);
        writes.put(path, null);
        FirebaseDatabase.write("", writes);
    }
}
