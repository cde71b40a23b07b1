/*
 * Stores a fuller chat message record in Realm. Besides the fields ChatMessage has, it keeps
 * caption, extra, local path, timestamp, seen, pinned, liked, archived, priority, retry count and
 * a link to a parent ChatMessage. A record is built either empty or through the 26-argument
 * constructor, which fromData feeds from a Message. The class has no public setters, and getSender
 * is its only public getter, so every field except status is read and changed through its
 * realmGet$/realmSet$ accessors.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

public class ChatMessageRecord extends RealmObject {
    private String attachment;
    private String attachmentUrl;
    private String avatarUrl;
    private String caption;
    private String content;
    private String extra;
    private TagGroup group;
    private String localPath;
    private boolean muted;
    private String note;
    /**
     * Reference to a separate ChatMessage object, taken from Message.getParent() in fromData and
     * stored as is, not copied.
     */
    private ChatMessage parent;
    private Place2 place;
    private String recipient;
    private boolean isSeen;
    private String sender;
    private String senderName;
    /**
     * Package-private, and the only field without realmGet$/realmSet$ accessors: the constructor
     * assigns it directly, and this class offers no way to read it back.
     */
    int status;
    private String tag;
    private String thumbnail;
    /**
     * Kept as the String that Message.getTimestamp() returns; nothing here parses or orders it.
     */
    private String timestamp;
    private int type;
    private boolean archived;
    private boolean liked;
    private int priority;
    private boolean pinned;
    private int retryCount;

    /**
     * Starts note at "none", so a record built with no arguments has that text rather than null as
     * its note.
     */
    public ChatMessageRecord() {
        realmSet$note("none");
    }

    /**
     * Assigns every field from its argument. Note is first set to "none" and then overwritten by
     * the note argument, so the default does not survive: passing null for note leaves the note
     * null. The arguments are positional and fourteen of them are String, so swapping two of them
     * at a call site still compiles.
     */
    public ChatMessageRecord(String sender, String recipient, String avatarUrl, String thumbnail, int type, String content, String timestamp, String extra, int priority, String localPath, int retryCount, String tag, boolean archived, String senderName, String attachmentUrl, boolean pinned, String caption, String attachment, TagGroup group, Place2 place, boolean liked, boolean muted, boolean seen, int status, ChatMessage parent, String note) {
        realmSet$note("none");
        realmSet$sender(sender);
        realmSet$recipient(recipient);
        realmSet$avatarUrl(avatarUrl);
        realmSet$thumbnail(thumbnail);
        realmSet$type(type);
        realmSet$content(content);
        realmSet$timestamp(timestamp);
        realmSet$extra(extra);
        realmSet$priority(priority);
        realmSet$localPath(localPath);
        realmSet$retryCount(retryCount);
        realmSet$tag(tag);
        realmSet$archived(archived);
        realmSet$senderName(senderName);
        realmSet$attachmentUrl(attachmentUrl);
        realmSet$pinned(pinned);
        realmSet$caption(caption);
        realmSet$attachment(attachment);
        realmSet$group(group);
        realmSet$place(place);
        realmSet$liked(liked);
        realmSet$muted(muted);
        realmSet$isSeen(seen);
        // Status has no realmSet$ accessor, so it is the one value assigned straight to the field.
        this.status = status;
        realmSet$parent(parent);
        realmSet$note(note);
    }

    /**
     * Passes the Message's values in the constructor's exact parameter order, and the Message
     * names differ: for example, getFromId feeds sender, getThumb feeds thumbnail, getContact
     * feeds group and getLocation feeds place. A new field has to go in at the same position in
     * both the constructor and this call.
     */
    public static ChatMessageRecord fromData(Message message) {
        return new ChatMessageRecord(message.getFromId(), message.getReceiverId(), message.getAvatarUrl(), message.getThumb(), message.getType(), message.getContent(), message.getTimestamp(), message.getExtra(), message.getPriority(), message.getLocalPath(), message.getRetryCount(), message.getTag(), message.isArchived(), message.getSenderName(), message.getAttachmentUrl(), message.isPinned(), message.getCaption(), message.getAttachment(), message.getContact(), message.getLocation(), message.isLiked(), message.isMuted(), message.isSeen(), message.getStatus(), message.getParent(), message.getNote());
    }

    public boolean realmGet$muted() {
        return this.muted;
    }

    public void realmSet$muted(boolean muted) {
        this.muted = muted;
    }

    public String realmGet$senderName() {
        return this.senderName;
    }

    public void realmSet$note(String str) {
        this.note = str;
    }

    public void realmSet$recipient(String str) {
        this.recipient = str;
    }

    public ChatMessage realmGet$parent() {
        return this.parent;
    }

    public void realmSet$pinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean realmGet$liked() {
        return this.liked;
    }

    public boolean realmGet$archived() {
        return this.archived;
    }

    public void realmSet$retryCount(int i) {
        this.retryCount = i;
    }

    public void realmSet$caption(String str) {
        this.caption = str;
    }

    public boolean realmGet$pinned() {
        return this.pinned;
    }

    public String realmGet$caption() {
        return this.caption;
    }

    public void realmSet$parent(ChatMessage chatMessage) {
        this.parent = chatMessage;
    }

    public void realmSet$liked(boolean liked) {
        this.liked = liked;
    }

    public void realmSet$archived(boolean archived) {
        this.archived = archived;
    }

    public int realmGet$priority() {
        return this.priority;
    }

    public void realmSet$priority(int i) {
        this.priority = i;
    }

    public int realmGet$retryCount() {
        return this.retryCount;
    }

    public void realmSet$sender(String str) {
        this.sender = str;
    }

    /**
     * The only public getter in this class; like the getters in ChatMessage, it reads through
     * realmGet$sender.
     */
    public String getSender() {
        return realmGet$sender();
    }

    public String realmGet$sender() {
        return this.sender;
    }

    public String realmGet$attachment() {
        return this.attachment;
    }

    public String realmGet$thumbnail() {
        return this.thumbnail;
    }

    public Place2 realmGet$place() {
        return this.place;
    }

    public void realmSet$group(TagGroup tagGroup) {
        this.group = tagGroup;
    }

    public void realmSet$extra(String str) {
        this.extra = str;
    }

    public void realmSet$tag(String str) {
        this.tag = str;
    }

    public String realmGet$extra() {
        return this.extra;
    }

    public void realmSet$avatarUrl(String str) {
        this.avatarUrl = str;
    }

    public String realmGet$note() {
        return this.note;
    }

    public String realmGet$avatarUrl() {
        return this.avatarUrl;
    }

    public String realmGet$attachmentUrl() {
        return this.attachmentUrl;
    }

    public String realmGet$content() {
        return this.content;
    }

    public boolean realmGet$isSeen() {
        return this.isSeen;
    }

    public String realmGet$localPath() {
        return this.localPath;
    }

    public String realmGet$timestamp() {
        return this.timestamp;
    }

    public int realmGet$type() {
        return this.type;
    }

    public void realmSet$content(String str)          { this.content = str; }

    public void realmSet$isSeen(boolean isSeen)       { this.isSeen = isSeen; }

    public void realmSet$localPath(String str)        { this.localPath = str; }

    public void realmSet$timestamp(String str)        { this.timestamp = str; }

    public void realmSet$type(int i)                  { this.type = i; }

    public void realmSet$thumbnail(String str)        { this.thumbnail = str; }

    public void realmSet$attachment(String str)       { this.attachment = str; }

    public void realmSet$attachmentUrl(String str)    { this.attachmentUrl = str; }

    public String realmGet$tag() {return this.tag;}
    public String realmGet$recipient() {return this.recipient;}
    public void realmSet$place(Place2 place2) {this.place = place2;}

    public TagGroup realmGet$group() {return this.group;}

    public void realmSet$senderName(String str) {this.senderName = str;}
}
