/*
 * Every method reaches the calling thread's default Realm afresh, and the single instance holds no
 * state, so all state lives in the database. Writes funnel through write as one synchronous
 * transaction each; many setters read an object first and change it inside that transaction,
 * quietly skipping it when it is not stored. Message updates by id reach every copy sharing that
 * id, while the forms taking a chat id touch one copy. saveMessage, deleteMessage, addUnread and
 * clearUnread keep each chat's last message, its timestamp and the unread count in step with its
 * messages.
 */
package app.chat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.observers.AppSession;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import types.MessageTypes;
import xyz.garvira.vxm.model.realms.Chat;
import xyz.garvira.vxm.model.realms.EventRecord;
import xyz.garvira.vxm.model.realms.FireCall;
import xyz.garvira.vxm.model.realms.JobRecord;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.Preference2;
import xyz.garvira.vxm.model.realms.RealmGroup;
import xyz.garvira.vxm.model.realms.Setting;
import xyz.garvira.vxm.model.realms.Status;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.model.realms.UserStatuses;

/**
 * The app's local database: users, chats and their messages, calls, statuses, and the records of
 * pending jobs. Lists it returns are live query results.
 */
public class RealmManager {
    private static RealmManager instance;

    /**
     * Synchronized so two threads asking at once still share one instance.
     */
    public static synchronized RealmManager getInstance() {
        if (instance == null) instance = new RealmManager();
        return instance;
    }

    private static Realm realm() {
        // Gives the calling thread's instance; objects read through it are confined to that
        // thread.
        return Realm.getDefaultInstance();
    }

    private static void write(Realm.Transaction transaction) {
        // executeTransaction blocks until the change commits, and cancels the whole transaction if
        // the lambda throws, so no partial write is kept.
        realm().executeTransaction(transaction);
    }

    public void saveObjectToRealm(RealmObject object) {
        // copyToRealmOrUpdate needs a class with a primary key: it inserts a new object or
        // overwrites the stored one with the same key.
        write(r -> r.copyToRealmOrUpdate(object));
    }

    // Users.

    public User getUser(String uid) {
        return uid == null ? null : realm().where(User.class).equalTo("uid", uid).findFirst();
    }

    public User fetchUserByPhone(String phone) {
        return realm().where(User.class).equalTo("phone", phone).findFirst();
    }

    public RealmResults<User> getAllUsers() {
        return realm().where(User.class).equalTo("userDeleted", false).notEqualTo("uid", AppSession.getUid()).sort("userName").findAll();
    }

    /** The users found in the device's contacts. */
    public RealmResults<User> getContactUsers() {
        return realm().where(User.class).equalTo("userDeleted", false).equalTo("storedInContacts", true).sort("userName").findAll();
    }

    public RealmResults<User> getUsers(List<String> uids) {
        // The result is not sorted, and a uid with no stored user is simply absent.
        return realm().where(User.class).in("uid", uids.toArray(new String[0])).findAll();
    }

    /** Users whose name or phone contains query; groups and broadcasts only with includeGroups. */
    public RealmResults<User> searchUsers(String query, boolean includeGroups) {
        // The group keeps name-or-phone as one condition alongside the other filters; the name
        // match ignores case and the phone match does not, so "ann" finds "Anna".
        RealmQuery<User> q = realm().where(User.class).equalTo("userDeleted", false).notEqualTo("uid", AppSession.getUid()).beginGroup()
                .contains("userName", query, Case.INSENSITIVE).or().contains("phone", query).endGroup();
        // Without includeGroups only plain users remain: group and broadcast entries are dropped.
        if (!includeGroups) q = q.equalTo("groupBool", false).equalTo("broadcastBool", false);
        return q.sort("userName").findAll();
    }

    public void saveUser(User user) {
        saveObjectToRealm(user);
    }

    /** Takes a fetched user's profile into the stored one, under the name given. */
    public void updateExistingUser(User fetched, User existing, String name, boolean storedInContacts) {
        // existing must be a stored (managed) object, since it is changed inside the transaction;
        // the name comes from the caller, not from fetched.
        write(r -> {
            existing.setUserName(name);
            existing.setPhone(fetched.getPhone());
            existing.setStatus(fetched.getStatus());
            existing.setPhoto(fetched.getPhoto());
            existing.setThumbImg(fetched.getThumbImg());
            existing.setAppVer(fetched.getAppVer());
            existing.setStoredInContacts(storedInContacts);
        });
    }

    public void saveUserImage(String uid, String photo, String thumbImg) {
        User user = getUser(uid);
        if (user != null) write(r -> {
            user.setPhoto(photo);
            user.setThumbImg(thumbImg);
            // Records when the image was fetched, in epoch milliseconds.
            user.setLastTimeFetchedImage(System.currentTimeMillis());
        });
    }

    public void setUserDeleted(String uid, boolean deleted) {
        User user = getUser(uid);
        if (user != null) write(r -> user.setUserDeleted(deleted));
    }

    // Messages.

    private static RealmQuery<Message> messages(String messageId) {
        return realm().where(Message.class).equalTo("messageId", messageId);
    }

    private static void updateMessages(String messageId, Consumer<Message> change) {
        write(r -> {
            // Every stored message with this id is changed, which covers each per-receiver copy of
            // a broadcast as well.
            for (Message m : messages(messageId).findAll()) change.accept(m);
        });
    }

    /** Stores a message and makes it the last message of its chat, unless a later one is, creating the chat if needed. */
    public void saveMessage(Message message) {
        write(r -> {
            // The chat is looked up or created inside the same transaction, so the message and its
            // chat update commit together.
            Message saved = r.copyToRealm(message);
            Chat chat = findChat(message.getChatId());
            if (chat == null) {
                chat = new Chat();
                chat.setChatId(message.getChatId());
                // The chat's user is the stored user whose uid equals the chat id; when none is
                // stored the chat has no user.
                chat.setUser(getUser(message.getChatId()));
                chat = r.copyToRealmOrUpdate(chat);
            }
            Message last = chat.getLastMessage();
            // An older message is still stored but does not replace a later last message: with a
            // last message at "200", one at "150" leaves the chat as it was, while "200" or later
            // takes its place.
            if (last != null && sentBefore(saved, last)) return;
            chat.setLastMessage(saved);
            chat.setLastMessageTimestamp(saved.getTimestamp());
        });
    }

    /** Messages that arrive together are stored in no order: their times tell which was sent first. */
    private static boolean sentBefore(Message a, Message b) {
        // Timestamps are parsed as decimal longs, so both must be numeric text; a null or
        // non-numeric timestamp throws NumberFormatException and, inside a transaction, cancels
        // it.
        return Long.parseLong(a.getTimestamp()) < Long.parseLong(b.getTimestamp());
    }

    public Message getMessage(String messageId) {
        return messages(messageId).findFirst();
    }

    public Message getMessage(String messageId, String chatId) {
        // Broadcast copies share a message id, so the chat id picks the one copy in that chat.
        return messages(messageId).equalTo("chatId", chatId).findFirst();
    }

    public RealmResults<Message> getMessages(String chatId) {
        // Sorted by the timestamp field, oldest first; deleteMessage takes the last of this list
        // as the chat's new last message.
        return realm().where(Message.class).equalTo("chatId", chatId).sort("timestamp").findAll();
    }

    /** The chat's images and videos that are on this device. */
    public RealmResults<Message> getMediaMessages(String chatId) {
        // Needs a non-null localPath, so a media message whose file was removed by
        // deleteMessageMedia drops out.
        return realm().where(Message.class).equalTo("chatId", chatId).isNotNull("localPath").beginGroup()
                .equalTo("type", 2).or().equalTo("type", 4).or().equalTo("type", 5).or().equalTo("type", 6).endGroup()
                .sort("timestamp").findAll();
    }

    /** The user's own messages not yet sent. */
    public RealmResults<Message> getPendingMessages() {
        // Status 0 marks not yet sent; group events never count as pending, even at status 0.
        return realm().where(Message.class).equalTo("fromId", AppSession.getUid()).equalTo("status", 0)
                .notEqualTo("type", MessageTypes.GROUP_EVENT).findAll();
    }

    /** The copies of a broadcast message, one per receiver. */
    public RealmResults<Message> getBroadcastMessages(String messageId) {
        return messages(messageId).findAll();
    }

    /** A copy that the database does not manage, with copies of the objects it links to. */
    public Message copyMessage(Message message) {
        try {
            // Reflection failures, such as a class without a no-argument constructor, are rethrown
            // unchecked.
            return detach(message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a chat read from elsewhere (a backup), linking the kept copy of its last message, not a second one. */
    public void saveChat(Chat chat) {
        try {
            Chat copy = detach(chat);
            Message last = chat.getLastMessage();
            // If no message with that id and chat is stored, the chat is kept with no last
            // message.
            copy.setLastMessage(last == null ? null : getMessage(last.getMessageId(), last.getChatId()));
            saveObjectToRealm(copy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> E detach(E object) throws ReflectiveOperationException {
        // Values that are not database objects, such as strings, numbers and null, go into the
        // copy unchanged.
        if (!(object instanceof RealmObject)) return object;
        E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
        // Walks the class and its superclasses up to RealmObject, so inherited fields are copied
        // too, and skips static fields.
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(object);
                // Any list field becomes a new RealmList whose elements are detached in turn; a
                // list of strings keeps the same strings.
                if (v instanceof List) {
                    List list = new RealmList();
                    for (Object e : (List) v) list.add(detach(e));
                    v = list;
                }
                // Linked objects are copied recursively the same way, so the copy links to copies,
                // never to stored objects.
                f.set(copy, detach(v));
            }
        }
        return copy;
    }

    /** Removes a message, with its file if deleteMedia; the chat then ends with its previous message. */
    public void deleteMessage(String chatId, String messageId, boolean deleteMedia) {
        Message message = getMessage(messageId, chatId);
        if (message == null) return;
        // The file goes first, outside the transaction, so it is deleted even if the database
        // write later fails.
        if (deleteMedia) MediaStorage.deleteFile(message.getLocalPath());
        write(r -> {
            message.deleteFromRealm();
            Chat chat = findChat(chatId);
            RealmResults<Message> left = getMessages(chatId);
            // Deleting the last message leaves the chat's link null, and the latest remaining
            // message by timestamp then takes its place; if none remain, the chat keeps no last
            // message.
            if (chat != null && chat.getLastMessage() == null && !left.isEmpty()) {
                chat.setLastMessage(left.last());
                chat.setLastMessageTimestamp(left.last().getTimestamp());
            }
        });
    }

    /** Deletes the message's file from this device. */
    public void deleteMessageMedia(String messageId) {
        Message message = getMessage(messageId);
        // Nothing happens without a stored message or a local file path.
        if (message == null || message.getLocalPath() == null) return;
        MediaStorage.deleteFile(message.getLocalPath());
        // Clears localPath on every copy with this id, not only the one whose path was used.
        updateMessages(messageId, m -> m.setLocalPath(null));
    }

    public void saveContent(String messageId, String content) {
        updateMessages(messageId, m -> m.setContent(content));
    }

    public void saveLocalUri(String messageId, String uri) {
        updateMessages(messageId, m -> m.setLocalUri(uri));
    }

    public void saveVideoThumb(String messageId, String receiverId, String thumb) {
        updateMessages(messageId, m -> m.setThumb(thumb));
    }

    public void updateTransferStat(String messageId, int stat) {
        updateMessages(messageId, m -> m.setDownloadState(stat));
    }

    public void updateDownloadUploadStat(String messageId, int stat, String localPath) {
        // Download state and path change in one transaction, so readers never see one without the
        // other.
        updateMessages(messageId, m -> {
            m.setDownloadState(stat);
            m.setLocalPath(localPath);
        });
    }

    public void updateMessageStatus(String messageId, int status) {
        updateMessages(messageId, m -> m.setStatus(status));
    }

    public void updateMessageStatus(String messageId, String chatId, int status) {
        Message message = getMessage(messageId, chatId);
        // Unlike the one-argument form, this changes only the copy in the given chat.
        if (message != null) write(r -> message.setStatus(status));
    }

    public void setVoiceMessageListened(String messageId, String chatId) {
        Message message = getMessage(messageId, chatId);
        if (message != null) write(r -> message.setListened(true));
    }

    // Chats.

    public RealmResults<Chat> getChats() {
        return realm().where(Chat.class).sort("lastMessageTimestamp", Sort.DESCENDING).findAll();
    }

    public Chat findChat(String chatId) {
        return realm().where(Chat.class).equalTo("chatId", chatId).findFirst();
    }

    /** Removes a chat and its messages. */
    public void deleteChat(String chatId) {
        write(r -> {
            // Messages are deleted before the chat in the same transaction, so neither outlives
            // the other.
            getMessages(chatId).deleteAllFromRealm();
            Chat chat = findChat(chatId);
            if (chat != null) chat.deleteFromRealm();
        });
    }

    /** Counts a received message unread; the first unread one (the oldest) is where the chat opens. */
    public void addUnread(String chatId, String messageId) {
        Chat chat = findChat(chatId);
        if (chat == null) return;
        // The current first unread message is read before the transaction; it is null when there
        // is none or it was deleted.
        Message first = getMessage(chat.getFirstUnreadMessageId(), chatId);
        write(r -> {
            // The new message becomes the first unread when the count is 0, when the old first is
            // gone, or when it was sent earlier: with the first at "100", a new message at "90"
            // takes its place and one at "120" does not.
            if (chat.getUnreadCount() == 0 || first == null || sentBefore(getMessage(messageId, chatId), first)) chat.setFirstUnreadMessageId(messageId);
            chat.setUnreadCount(chat.getUnreadCount() + 1);
        });
    }

    public void setChatMuted(String chatId, boolean muted) {
        Chat chat = findChat(chatId);
        if (chat != null) write(r -> chat.setMuted(muted));
    }

    /** After leaving a group its chat stays, inactive. */
    public void exitGroup(String groupId) {
        RealmGroup group = realm().where(RealmGroup.class).equalTo("groupId", groupId).findFirst();
        if (group != null) write(r -> group.setActive(false));
    }

    public void saveGroupLink(String groupId, String link) {
        RealmGroup group = realm().where(RealmGroup.class).equalTo("groupId", groupId).findFirst();
        if (group != null) write(r -> group.setLink(link));
    }

    /** The chat is read: nothing in it is unread. */
    public void clearUnread(String chatId) {
        Chat chat = findChat(chatId);
        // An already read chat is left alone, with no transaction.
        if (chat != null && chat.getUnreadCount() != 0) write(r -> {
            chat.setUnreadCount(0);
            chat.setFirstUnreadMessageId(null);
        });
    }

    // Pending work: job records, and what JobSync schedules again after a restart.

    /** Gives the record the job id it keeps for its record id and kind (a new one the first time). */
    public void saveJobRecord(JobRecord record) {
        write(r -> {
            // Records are matched on both the record id and the voice flag, so the same id can
            // hold two jobs, one of each kind.
            JobRecord old = jobRecords(record.getRecordId(), record.isVoice()).findFirst();
            if (old != null) {
                // An existing record only lends its job id to the passed record, which is not
                // stored again.
                record.setJobId(old.getJobId());
                return;
            }
            int max = 0;
            for (JobRecord j : r.where(JobRecord.class).findAll()) max = Math.max(max, j.getJobId());
            // The new id is one above the highest stored: ids 3 and 7 give 8, and an empty table
            // gives 1. Removing the highest id lets it come back.
            record.setJobId(max + 1);
            r.copyToRealm(record);
        });
    }

    private static RealmQuery<JobRecord> jobRecords(String recordId, boolean voice) {
        return realm().where(JobRecord.class).equalTo("recordId", recordId).equalTo("voice", voice);
    }

    /** The job id of a record, or -1. */
    public int findJobId(String recordId, boolean voice) {
        JobRecord record = jobRecords(recordId, voice).findFirst();
        return record == null ? -1 : record.getJobId();
    }

    public void removeJobRecord(String recordId, boolean voice) {
        write(r -> jobRecords(recordId, voice).findAll().deleteAllFromRealm());
    }

    /** The system runs a stopped job again under its id, so its record stays. */
    public void onJobStopped(int jobId, boolean voice) {
    }

    public RealmResults<Preference2> getPreferences() {
        return realm().where(Preference2.class).findAll();
    }

    public RealmResults<Setting> getSettings() {
        return realm().where(Setting.class).findAll();
    }

    public RealmResults<EventRecord> getEvents() {
        return realm().where(EventRecord.class).findAll();
    }

    /** The group is up to date, so its pending group jobs are done. */
    public void onGroupSynced(String groupId) {
        // Event records whose title equals the group id are the ones removed.
        write(r -> r.where(EventRecord.class).equalTo("title", groupId).findAll().deleteAllFromRealm());
    }

    // Calls.

    public FireCall getFireCall(String callId) {
        return realm().where(FireCall.class).equalTo("callId", callId).findFirst();
    }

    public void saveFireCall(FireCall call) {
        saveObjectToRealm(call);
    }

    public void setCallAnswered(String callId) {
        FireCall call = getFireCall(callId);
        // A call id with no stored call is ignored, as in the other call setters.
        if (call != null) write(r -> call.setDirection(2));
    }

    public void setCallDuration(String callId, int seconds) {
        FireCall call = getFireCall(callId);
        if (call != null) write(r -> call.setDuration(seconds));
    }

    /** Links a call to its stored user. */
    public void linkUserCall(String uid, String callId) {
        FireCall call = getFireCall(callId);
        User user = getUser(uid);
        // Both the call and the user must be stored; otherwise nothing is linked.
        if (call != null && user != null) write(r -> call.setUser(user));
    }

    /** The call log, newest first. */
    public RealmResults<FireCall> getAllCalls() {
        return realm().where(FireCall.class).sort("timestamp", Sort.DESCENDING).findAll();
    }

    public void deleteCalls(List<FireCall> calls) {
        write(r -> {
            // Loops over a copy of the list, so deleting calls that are also in a live results
            // list does not shift the loop.
            for (FireCall call : new ArrayList<>(calls)) call.deleteFromRealm();
        });
    }

    public List<FireCall> searchCalls(String query) {
        // A call matches on its linked user's name, ignoring case, or on its phone; a call with no
        // linked user can match only by phone.
        return realm().where(FireCall.class).contains("user.userName", query, Case.INSENSITIVE).or()
                .contains("phone", query).sort("timestamp", Sort.DESCENDING).findAll();
    }

    // Statuses.

    public void saveStatus(Status status) {
        saveStatus(status.getUserId(), status);
    }

    /** Stores a status under its user's statuses, which then count as not all seen. */
    public void saveStatus(String uid, Status status) {
        write(r -> {
            r.copyToRealmOrUpdate(status);
            UserStatuses statuses = getUserStatuses(uid);
            // The first status of a user creates that user's entry, linked to the stored user when
            // there is one.
            if (statuses == null) statuses = r.copyToRealm(new UserStatuses(uid, getUser(uid)));
            // The entry keeps the newest time: an entry at 500 stays at 500 when a status at 300
            // is saved.
            statuses.setLastStatusTimestamp(Math.max(statuses.getLastStatusTimestamp(), status.getTimestamp()));
            statuses.setAreAllSeen(false);
        });
    }

    /** Keeps, of other users' statuses, those with the ids the server still lists. */
    public void saveStatuses(List<String> statusIds) {
        write(r -> {
            List<Status> gone = new ArrayList<>();
            // The user's own statuses are never removed here; an empty statusIds removes all of
            // the others'.
            for (Status s : r.where(Status.class).notEqualTo("userId", AppSession.getUid()).findAll()) {
                if (!statusIds.contains(s.getStatusId())) gone.add(s);
            }
            // Deletion waits until the loop has finished, so the results being walked do not
            // change underneath it.
            for (Status s : gone) s.deleteFromRealm();
            dropEmptyStatuses(r);
        });
    }

    /** Drops a status here, and its user's entry once none is left. */
    public void deleteStatus(String statusId) {
        write(r -> {
            r.where(Status.class).equalTo("statusId", statusId).findAll().deleteAllFromRealm();
            dropEmptyStatuses(r);
        });
    }

    private void dropEmptyStatuses(Realm r) {
        List<UserStatuses> empty = new ArrayList<>();
        for (UserStatuses u : r.where(UserStatuses.class).findAll()) {
            // A user's entry is kept only while at least one status with that user id remains.
            if (r.where(Status.class).equalTo("userId", u.getUserId()).count() == 0) empty.add(u);
        }
        for (UserStatuses u : empty) u.deleteFromRealm();
    }

    /** Other users' statuses of the last day, newest first. */
    public RealmResults<UserStatuses> getAllStatuses() {
        return recentStatuses().sort("lastStatusTimestamp", Sort.DESCENDING).findAll();
    }

    private RealmQuery<UserStatuses> recentStatuses() {
        return realm().where(UserStatuses.class).notEqualTo("userId", AppSession.getUid())
                .greaterThan("lastStatusTimestamp", DateFormatter.getTimestamp());
    }

    /** The users a status was seen by, as its poster's app heard. */
    public void setSeenBy(String statusId, List<String> uids) {
        Status status = getStatusById(statusId);
        if (status != null) write(r -> {
            // The list is replaced, not merged: ids from an earlier call that are missing now are
            // dropped.
            status.getSeenBy().clear();
            status.getSeenBy().addAll(uids);
        });
    }

    public void setSeenCountSent(String statusId) {
        Status status = getStatusById(statusId);
        if (status != null) write(r -> status.setSeenCountSent(true));
    }

    public Status getStatusById(String statusId) {
        return realm().where(Status.class).equalTo("statusId", statusId).findFirst();
    }

    public RealmResults<Status> getStatusesById(String statusId) {
        return realm().where(Status.class).equalTo("statusId", statusId).findAll();
    }

    public UserStatuses getUserStatuses(String uid) {
        return realm().where(UserStatuses.class).equalTo("userId", uid).findFirst();
    }

    public void setStatusSeen(String statusId) {
        Status status = getStatusById(statusId);
        if (status != null) write(r -> status.setSeen(true));
    }

    public void setAllStatusesSeen(String uid) {
        write(r -> {
            for (Status s : r.where(Status.class).equalTo("userId", uid).findAll()) s.setSeen(true);
            UserStatuses statuses = getUserStatuses(uid);
            if (statuses != null) statuses.setAreAllSeen(true);
        });
    }

    public List<UserStatuses> searchStatuses(String query) {
        // Applies the same recency and own-user filter as getAllStatuses, then matches on the
        // user's name, ignoring case.
        return recentStatuses().contains("user.userName", query, Case.INSENSITIVE)
                .sort("lastStatusTimestamp", Sort.DESCENDING).findAll();
    }
}
