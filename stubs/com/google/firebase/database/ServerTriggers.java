// Stand-in for the backend's database triggers (functions the server runs when a client writes a
// node): what the server does with the requests and group messages the app writes.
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
        if (value instanceof Map && s.length == 3 && s[0].equals("groups")) fanOut(path, s, (Map<?, ?>) value);
        if (value == null || s.length != 4 || !s[0].equals("deleteRequests") || !s[1].equals("users")) return;
        Map<String, Object> entry = new HashMap<>();
        entry.put("messageId", s[3]);
        Map<String, Object> writes = new HashMap<>();
        writes.put("deletedMessages/" + s[2] + "/" + s[3], entry);
        writes.put(path, null);
        FirebaseDatabase.write("", writes);
    }

    /**
     * groups/<groupId>/<messageId> (a message to a group): each member of groupInfo/<groupId>/members but
     * the sender gets it in userMessages/<uid>/<messageId>; a sender who is no member reaches no one.
     */
    private static void fanOut(String path, String[] s, Map<?, ?> message) {
        Object members = FirebaseDatabase.get("groupInfo/" + s[1] + "/members");
        Object from = message.get("fromId");
        Map<String, Object> writes = new HashMap<>();
        if (members instanceof Map && ((Map<?, ?>) members).containsKey(from))
            for (Object uid : ((Map<?, ?>) members).keySet()) if (!uid.equals(from)) writes.put("userMessages/" + uid + "/" + s[2], message);
        writes.put(path, null);
        FirebaseDatabase.write("", writes);
    }
}
