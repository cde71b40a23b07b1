/*
 * Chat is a Realm-persisted record of one conversation: its id, last message and timestamp, unread
 * count with the id of the first unread message, mute flag, notification id, a linked user and a
 * member list. Each public getter and setter goes through a realmGet$ or realmSet$ accessor, so a
 * managed proxy subclass that overrides those accessors can serve stored values while an unmanaged
 * instance uses the plain fields. Identity for equals and hashCode is the chat id alone.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;

import app.chat.DateFormatter;

public class Chat extends RealmObject {
    /**
     * Realm primary key, so each stored chat has a distinct chatId; it is also the only field
     * equals and hashCode compare.
     */
    @PrimaryKey
    private String chatId;
    /**
     * Id of the first unread message, paired with unreadCount; the constructor starts it as an
     * empty string rather than null.
     */
    private String firstUnreadMessageId;
    private Message lastMessage;
    private String lastMessageTimestamp;
    /**
     * Raw RealmList, so elements returned through getMembers come back as Object and must be cast
     * by the caller.
     */
    private RealmList members;
    private boolean muted;
    private int notificationId;
    private int unreadCount;
    private User user;

    public Chat() {
        // Context is injected before realmSet$firstUnreadMessageId so the default value goes
        // through a proxy's overridden accessor.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$firstUnreadMessageId("");
    }

    @Override
    public boolean equals(Object obj) {
        // Two chats are equal when their chat ids match, whatever their counts, messages or mute
        // state; for example, chats with id "c1" and unread counts 0 and 5 are equal. The
        // argument's id is read through getChatId, so a proxy argument answers from its stored
        // values.
        return (obj instanceof Chat) && ((Chat) obj).getChatId().equals(realmGet$chatId());
    }

    @Override
    public int hashCode() {
        // From chatId alone, as equals, so equal chats hash alike.
        return realmGet$chatId() != null ? realmGet$chatId().hashCode() : 0;
    }

    public RealmList getMembers() {
        return realmGet$members();
    }

    public String getChatId() {
        return realmGet$chatId();
    }

    public int getUnreadCount() {
        return realmGet$unreadCount();
    }

    public String getFirstUnreadMessageId() {
        return realmGet$firstUnreadMessageId();
    }

    public Message getLastMessage() {
        return realmGet$lastMessage();
    }

    public String getLastMessageTimestamp() {
        return realmGet$lastMessageTimestamp();
    }

    public String getFormattedLastMessageTimestamp() {
        // Passes the raw timestamp string to DateFormatter; the stored value returned by
        // getLastMessageTimestamp is left unchanged.
        return DateFormatter.formatTimestampString(realmGet$lastMessageTimestamp());
    }

    public int getNotificationId() {
        return realmGet$notificationId();
    }

    public void setChatId(String chatId) {
        realmSet$chatId(chatId);
    }

    public void setUnreadCount(int unreadCount) {
        realmSet$unreadCount(unreadCount);
    }

    public void setFirstUnreadMessageId(String messageId) {
        realmSet$firstUnreadMessageId(messageId);
    }

    public void setLastMessage(Message lastMessage) {
        realmSet$lastMessage(lastMessage);
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        realmSet$lastMessageTimestamp(lastMessageTimestamp);
    }

    public void setNotificationId(int notificationId) {
        realmSet$notificationId(notificationId);
    }

    public boolean isMuted() {
        return realmGet$muted();
    }

    public void setMuted(boolean muted) {
        realmSet$muted(muted);
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    // Field accessors
    public int realmGet$unreadCount() {
        // Plain field accessors for an unmanaged chat; every public getter and setter above
        // reaches the fields only through these methods.
        return this.unreadCount;
    }

    public void realmSet$unreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String realmGet$chatId() {
        return this.chatId;
    }

    public void realmSet$chatId(String chatId) {
        this.chatId = chatId;
    }

    public String realmGet$firstUnreadMessageId() {
        return this.firstUnreadMessageId;
    }

    public void realmSet$firstUnreadMessageId(String firstUnreadMessageId) {
        this.firstUnreadMessageId = firstUnreadMessageId;
    }

    public String realmGet$lastMessageTimestamp() {
        return this.lastMessageTimestamp;
    }

    public void realmSet$lastMessageTimestamp(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public int realmGet$notificationId() {
        return this.notificationId;
    }

    public void realmSet$notificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public Message realmGet$lastMessage() {
        return this.lastMessage;
    }

    public void realmSet$lastMessage(Message message) {
        this.lastMessage = message;
    }

    public RealmList realmGet$members() {
        return this.members;
    }

    public void realmSet$members(RealmList members) {
        this.members = members;
    }

    public boolean realmGet$muted() {
        return this.muted;
    }

    public void realmSet$muted(boolean muted) {
        this.muted = muted;
    }

    public User realmGet$user() {
        return this.user;
    }

    public void realmSet$user(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // One-line summary that leaves out members and lastMessage; the user part uses
        // User.toString, or the text null when no user is linked.
        return "Chat{chatId='" + realmGet$chatId() + '\'' + ", lastMessageTimestamp='" + realmGet$lastMessageTimestamp() + '\'' + ", isMuted=" + realmGet$muted() + ", unReadCount=" + realmGet$unreadCount() + ", firstUnreadMessageId='" + realmGet$firstUnreadMessageId() + '\'' + ", notificationId='" + realmGet$notificationId() + '\'' + ", user=" + realmGet$user() + '}';
    }
}
