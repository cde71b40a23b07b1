/*
 * Holds the app's Firebase database and storage references as static fields, all created from the
 * root references when the class is first loaded. So the default Firebase app must be initialized
 * before anything touches this class, or getInstance throws. Creating a child reference is local
 * and reads nothing from the server. The helpers choose a node by chat kind or status type and
 * append the ids, so callers build paths the same way everywhere.
 */
package app.chat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import app.observers.AppSession;

/** The database and storage references the app uses; each node is named as its member. */
public abstract class FirebaseRefs {

    /** Longest text message, in encoded bytes. */
    public static final int MAX_MESSAGE_BYTES = 8192;
    /** Encrypted content longer than this is sent in two halves. */
    public static final int CONTENT_SPLIT_LENGTH = 4096;

    /**
     * Root of the database; every reference below is a child of it.
     */
    public static final DatabaseReference mainRef = FirebaseDatabase.getInstance().getReference();
    public static final DatabaseReference usersRef = mainRef.child("users");
    public static final DatabaseReference deletedUsers = mainRef.child("deletedUsers");
    public static final DatabaseReference uidByPhone = mainRef.child("uidByPhone");
    /** username -> the uid that holds it */
    public static final DatabaseReference usernames = mainRef.child("usernames");
    public static final DatabaseReference contacts = mainRef.child("contacts");
    public static final DatabaseReference pkPwd = mainRef.child("pkPwd");
    /** Each app's version is kept on its user's node, as the User field appVer. */
    public static final DatabaseReference versions = usersRef;
    public static final DatabaseReference updateRef = mainRef.child("update");
    public static final DatabaseReference playPlans = mainRef.child("playPlans");
    public static final DatabaseReference presence = mainRef.child("presence");
    public static final DatabaseReference desktopUsers = mainRef.child("desktopUsers");
    // Queues of <uid>: each user reads and empties its own
    public static final DatabaseReference userMessages = mainRef.child("userMessages");
    /**
     * Like every child here, only a path is built; no data is read when the class loads.
     */
    public static final DatabaseReference unSyncedDesktopMessages = mainRef.child("unSyncedDesktopMessages");
    public static final DatabaseReference deletedMessages = mainRef.child("deletedMessages");
    public static final DatabaseReference newGroups = mainRef.child("newGroups");
    public static final DatabaseReference userCalls = mainRef.child("userCalls");
    /** Queues of <uid>: calls the other side ended, by call id. */
    public static final DatabaseReference callEnded = mainRef.child("callEnded");
    // calls/<callId>/answered, groupCalls/<groupId>/<callId>/users, userInCall/<uid> (see CallRepository)
    public static final DatabaseReference calls = mainRef.child("calls");
    public static final DatabaseReference groupCalls = mainRef.child("groupCalls");
    public static final DatabaseReference userInCall = mainRef.child("userInCall");
    public static final DatabaseReference hasDeletedOldMessages = mainRef.child("hasDeletedOldMessages");
    public static final DatabaseReference messages = mainRef.child("messages");
    public static final DatabaseReference groups = mainRef.child("groups");
    /** A group's name, photo, owner, members and admins, by group id. */
    public static final DatabaseReference groupInfo = mainRef.child("groupInfo");
    public static final DatabaseReference broadcasts = mainRef.child("broadcasts");
    public static final DatabaseReference requests = mainRef.child("requests");
    public static final DatabaseReference deleteRequests = mainRef.child("deleteRequests");
    public static final DatabaseReference messageStat = mainRef.child("messageStat");
    public static final DatabaseReference voiceMessageStat = mainRef.child("voiceMessageStat");
    public static final DatabaseReference groupMemberStatusRef = mainRef.child("groupMemberStatus");
    public static final DatabaseReference inviteLinksRef = mainRef.child("inviteLinks");
    public static final DatabaseReference groupLinksRef = mainRef.child("groupLinks");
    public static final DatabaseReference statusRef = mainRef.child("statuses");
    public static final DatabaseReference textStatusRef = mainRef.child("textStatuses");
    /** <posterUid>/<statusId>/<viewerUid> = when the viewer saw it */
    public static final DatabaseReference statusSeenRef = mainRef.child("statusSeen");
    /** <uid>: where a user's app reads the server's clock */
    public static final DatabaseReference serverTime = mainRef.child("serverTime");

    /**
     * Root of storage; each media kind below gets its own folder under it.
     */
    public static final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
    public static final StorageReference imageRef = storageRef.child("image");
    public static final StorageReference videoRef = storageRef.child("video");
    public static final StorageReference voiceRef = storageRef.child("voice");
    public static final StorageReference fileRef = storageRef.child("file");
    public static final StorageReference audioRef = storageRef.child("audio");
    public static final StorageReference profilePhotoRef = storageRef.child("profile");
    /**
     * Status media uploads go here, in their own folder apart from message media.
     */
    public static final StorageReference statusStorageRef = storageRef.child("status");

    /** Where a message to this receiver (a user, group or broadcast) is written. */
    public static DatabaseReference getMessagesRef(boolean isGroup, boolean isBroadcast, String receiverId) {
        // Group wins when both flags are set. For example, isGroup true with receiver "g1" gives
        // groups/g1, only isBroadcast gives broadcasts/g1, and neither gives userMessages/g1.
        return (isGroup ? groups : isBroadcast ? broadcasts : userMessages).child(receiverId);
    }

    /** The flag asking to delete a sent message for everyone in its chat. */
    public static DatabaseReference getMessageRef(String messageId, boolean isGroup, boolean isBroadcast, String chatUid) {
        // For example, a direct chat gives deleteRequests/users/<chatUid>/<messageId>; group again
        // wins over broadcast.
        return deleteRequests.child(isGroup ? "groups" : isBroadcast ? "broadcasts" : "users").child(chatUid).child(messageId);
    }

    /** The current user's statuses of a type (1 media, 2 audio, 3 text). */
    public static DatabaseReference getStatusRef(int type) {
        // Only type 3 goes to textStatuses; every other value, including an unknown one, goes to
        // statuses. The uid is read at call time, so a user must be signed in.
        return (type == 3 ? textStatusRef : statusRef).child(AppSession.getUid());
    }
}
