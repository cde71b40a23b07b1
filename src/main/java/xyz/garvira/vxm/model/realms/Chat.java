package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;

import app.chat.DateFormatter;

public class Chat extends RealmObject {
    @PrimaryKey
    private String chatId;
    private String firstUnreadMessageId;
    private Message lastMessage;
    private String lastMessageTimestamp;
    private RealmList members;
    private boolean muted;
    private int notificationId;
    private int unreadCount;
    private User user;

    public Chat() {
        // Context is injected before K0 so the default value goes through a proxy's overridden
        // accessor.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // First-unread id starts as an empty string rather than null on a freshly built chat.
        K0("");
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only chatId. A null or non-Chat argument gives false; a Chat whose id is
        // null throws NullPointerException.
        return (obj instanceof Chat) && ((Chat) obj).getChatId().equals(n());
    }

    @Override
    public int hashCode() {
        // From chatId alone, as equals, so equal chats hash alike.
        return n() != null ? n().hashCode() : 0;
    }

    public RealmList getMembers() {
        return J0();
    }

    public String getChatId() {
        return n();
    }

    public int getUnreadCount() {
        return e0();
    }

    public String getFirstUnreadMessageId() {
        return r0();
    }

    public Message getLastMessage() {
        return e1();
    }

    public String getLastMessageTimestamp() {
        return h0();
    }

    public String getFormattedLastMessageTimestamp() {
        // Formats the stored string; getLastMessageTimestamp returns it unformatted.
        return DateFormatter.formatTimestampString(h0());
    }

    public int getNotificationId() {
        return G0();
    }

    public void setChatId(String chatId) {
        l(chatId);
    }

    /**
     * No range check; any int, including a negative one, is stored.
     */
    public void setUnreadCount(int unreadCount) {
        q1(unreadCount);
    }

    public void setFirstUnreadMessageId(String messageId) {
        // Writes the same field the constructor defaults to an empty string.
        K0(messageId);
    }

    public void setLastMessage(Message lastMessage) {
        t1(lastMessage);
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        g0(lastMessageTimestamp);
    }

    public void setNotificationId(int notificationId) {
        N1(notificationId);
    }

    public boolean isMuted() {
        return J1();
    }

    public void setMuted(boolean muted) {
        A0(muted);
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    // Field accessors
    public int e0() {
        return this.unreadCount;
    }

    public void q1(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String n() {
        return this.chatId;
    }

    public void l(String chatId) {
        this.chatId = chatId;
    }

    public String r0() {
        return this.firstUnreadMessageId;
    }

    public void K0(String firstUnreadMessageId) {
        this.firstUnreadMessageId = firstUnreadMessageId;
    }

    public String h0() {
        return this.lastMessageTimestamp;
    }

    public void g0(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public int G0() {
        return this.notificationId;
    }

    public void N1(int notificationId) {
        this.notificationId = notificationId;
    }

    public Message e1() {
        return this.lastMessage;
    }

    public void t1(Message message) {
        this.lastMessage = message;
    }

    public RealmList J0() {
        return this.members;
    }

    public void F0(RealmList members) {
        this.members = members;
    }

    public boolean J1() {
        return this.muted;
    }

    public void A0(boolean muted) {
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
        // Leaves out lastMessage and members; user is rendered through its own toString, and
        // notificationId is quoted although it is an int.
        return "Chat{chatId='" + n() + '\'' + ", lastMessageTimestamp='" + h0() + '\'' + ", isMuted=" + J1() + ", unReadCount=" + e0() + ", firstUnreadMessageId='" + r0() + '\'' + ", notificationId='" + G0() + '\'' + ", user=" + realmGet$user() + '}';
    }
}
