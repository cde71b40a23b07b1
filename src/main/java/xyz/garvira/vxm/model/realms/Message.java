/*
 * Holds one chat message as a Realm object and moves it three ways. Parcel passes part of it
 * between Android components, toMap builds the field map sent to the database for receivers, and
 * getters and setters cover local state such as delivery, download and flags. Identity is the pair
 * messageId and chatId, and equals, hashCode and indexOfMessage all rely on messageId. Values
 * derived from the type or timestamp come from MessageTypes and DateFormatter.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.DateFormatter;
import io.realm.RealmList;
import io.realm.RealmObject;
import types.MessageTypes;

/**
 * A chat message. The copies of one broadcast message share messageId, one per receiver's chat, so
 * a message is found by messageId and chatId. status is the delivery state (0 pending, 1 sent,
 * 2 received, 3 read); downloadState the file transfer (1 running, 2 done, 3 failed, 4 cancelled).
 */
public class Message extends RealmObject implements Parcelable {
    /**
     * Rebuilds a Message through the protected Parcel constructor, which must read fields in
     * exactly the order writeToParcel writes them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private String messageId;
    private String chatId;
    private String fromId;
    private String receiverId;
    private int type;
    private String content;
    /**
     * partialText is sent by toMap, while contentSplit is not and stays a local flag.
     */
    private String partialText;
    private boolean contentSplit;
    /**
     * A string holding epoch milliseconds. getTimeText parses it with Long.parseLong, so anything
     * non-numeric other than null makes that call throw.
     */
    private String timestamp;
    private int status;
    private int downloadState;
    private String fileSource;
    private String localPath;
    private String localUri;
    private String thumb;
    private String duration;
    private String fileSize;
    private Place2 location;
    private TagGroup contact;
    private ChatMessage parent;
    /** The id of the message this one replies to, by which the receiver finds its own copy to quote. */
    private String quotedId;
    private String extra;
    private String senderName;
    private String encryptionType;
    private boolean aesOnly;
    private RealmList<CallActionType> callActions;
    private boolean group;
    private boolean broadcast;
    private boolean forwarded;
    private boolean listened;
    private boolean seen;
    private String attachment;
    private String attachmentUrl;
    private String avatarUrl;
    private String tag;
    private String note;
    private String caption;
    private boolean muted;
    private boolean archived;
    private boolean pinned;
    private boolean liked;
    private int priority;
    private int retryCount;

    public Message() {
    }

    /**
     * Only the fields written by writeToParcel come back. localUri, partialText, quotedId,
     * encryptionType, callActions, parent and the flags after forwarded keep their defaults in the
     * rebuilt message.
     */
    protected Message(Parcel in) {
        messageId = in.readString(); chatId = in.readString(); fromId = in.readString(); receiverId = in.readString();
        type = in.readInt(); content = in.readString(); timestamp = in.readString(); status = in.readInt();
        downloadState = in.readInt(); fileSource = in.readString(); localPath = in.readString(); thumb = in.readString();
        duration = in.readString(); fileSize = in.readString(); extra = in.readString(); senderName = in.readString();
        location = in.readParcelable(Place2.class.getClassLoader());
        contact = in.readParcelable(TagGroup.class.getClassLoader());
        // The three flags travel as one boolean array in the order group, broadcast, forwarded,
        // which must match the array built in writeToParcel.
        boolean[] flags = in.createBooleanArray();
        group = flags[0]; broadcast = flags[1]; forwarded = flags[2];
    }

    /**
     * The write order here is the contract with the Parcel constructor, so adding a field means
     * adding it at the same position in both places.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId); dest.writeString(chatId); dest.writeString(fromId); dest.writeString(receiverId);
        dest.writeInt(type); dest.writeString(content); dest.writeString(timestamp); dest.writeInt(status);
        dest.writeInt(downloadState); dest.writeString(fileSource); dest.writeString(localPath); dest.writeString(thumb);
        dest.writeString(duration); dest.writeString(fileSize); dest.writeString(extra); dest.writeString(senderName);
        dest.writeParcelable(location, flags);
        dest.writeParcelable(contact, flags);
        dest.writeBooleanArray(new boolean[]{group, broadcast, forwarded});
    }

    public int describeContents() {
        return 0;
    }

    /** Where a message id sits in a list of messages, or -1. */
    public static int indexOfMessage(String messageId, List<Message> messages) {
        for (int i = 0; i < messages.size(); i++) if (messages.get(i).getMessageId().equals(messageId)) return i;
        return -1;
    }

    /** The fields a receiver reads, as sent to the database. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("messageId", messageId);
        map.put("fromId", fromId);
        map.put("receiverId", receiverId);
        map.put("type", type);
        map.put("content", content);
        map.put("partialText", partialText);
        map.put("timestamp", timestamp);
        map.put("thumb", thumb);
        map.put("duration", duration);
        map.put("fileSize", fileSize);
        map.put("extra", extra);
        map.put("encryptionType", encryptionType);
        map.put("isGroup", group);
        map.put("isBroadcast", broadcast);
        map.put("forwarded", forwarded);
        // quotedId and the nested objects are added only when present, while the plain fields
        // above are put even when null.
        if (quotedId != null) map.put("quotedId", quotedId);
        if (location != null) map.put("location", location.toMap(true));
        // The contact is flattened: TagGroup's group name goes under "name" and its description
        // under "numbers".
        if (contact != null) {
            Map<String, Object> c = new HashMap<>();
            c.put("name", contact.getGroupName());
            c.put("numbers", contact.getDescription());
            map.put("contact", c);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && messageId != null && messageId.equals(((Message) o).messageId)
                && (chatId == null ? ((Message) o).chatId == null : chatId.equals(((Message) o).chatId));
    }

    @Override
    public int hashCode() {
        // Only messageId is hashed, which stays consistent with equals. Broadcast copies with the
        // same id but different chatIds share a hash bucket yet are not equal.
        return messageId == null ? 0 : messageId.hashCode();
    }

    public boolean isImage() { return MessageTypes.isImage(type); }
    public boolean isVideo() { return MessageTypes.isVideo(type); }
    public boolean isVoice() { return MessageTypes.isVoice(type); }
    /**
     * Checks the disk on every call, so the answer changes if the file is deleted after localPath
     * was set.
     */
    public boolean hasLocalFile() { return localPath != null && new File(localPath).exists(); }
    /**
     * A null timestamp gives empty text, and any other value is parsed as milliseconds and
     * formatted by DateFormatter.
     */
    public CharSequence getTimeText() { return timestamp == null ? "" : DateFormatter.formatTime(Long.parseLong(timestamp)); }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getChatId() { return chatId; }
    public void setChatId(String chatId) { this.chatId = chatId; }
    public String getFromId() { return fromId; }
    public void setFromId(String fromId) { this.fromId = fromId; }
    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String receiverId) { this.receiverId = receiverId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getPartialText() { return partialText; }
    public void setPartialText(String partialText) { this.partialText = partialText; }
    public boolean isContentSplit() { return contentSplit; }
    public void setContentSplit(boolean contentSplit) { this.contentSplit = contentSplit; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getDownloadState() { return downloadState; }
    public void setDownloadState(int downloadState) { this.downloadState = downloadState; }
    public String getFileSource() { return fileSource; }
    public void setFileSource(String fileSource) { this.fileSource = fileSource; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public String getLocalUri() { return localUri; }
    public void setLocalUri(String localUri) { this.localUri = localUri; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public Place2 getLocation() { return location; }
    public void setLocation(Place2 location) { this.location = location; }
    public TagGroup getContact() { return contact; }
    public void setContact(TagGroup contact) { this.contact = contact; }
    public ChatMessage getParent() { return parent; }
    public void setParent(ChatMessage parent) { this.parent = parent; }
    public String getQuotedId() { return quotedId; }
    public void setQuotedId(String quotedId) { this.quotedId = quotedId; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getEncryptionType() { return encryptionType; }
    public void setEncryptionType(String encryptionType) { this.encryptionType = encryptionType; }
    public boolean isAesOnly() { return aesOnly; }
    public void setAesOnly(boolean aesOnly) { this.aesOnly = aesOnly; }
    public RealmList<CallActionType> getCallActions() { return callActions; }
    public void setCallActions(RealmList<CallActionType> callActions) { this.callActions = callActions; }
    public boolean isGroup() { return group; }
    public void setGroup(boolean group) { this.group = group; }
    public boolean isBroadcast() { return broadcast; }
    public void setBroadcast(boolean broadcast) { this.broadcast = broadcast; }
    public boolean isForwarded() { return forwarded; }
    public void setForwarded(boolean forwarded) { this.forwarded = forwarded; }
    public boolean isListened() { return listened; }
    public void setListened(boolean listened) { this.listened = listened; }
    public boolean isSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }
    public String getAttachment() { return attachment; }
    public void setAttachment(String attachment) { this.attachment = attachment; }
    public String getAttachmentUrl() { return attachmentUrl; }
    public void setAttachmentUrl(String attachmentUrl) { this.attachmentUrl = attachmentUrl; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getCaption() { return caption; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isArchived() { return archived; }
    public boolean isPinned() { return pinned; }
    public boolean isLiked() { return liked; }
    public int getPriority() { return priority; }
    public int getRetryCount() { return retryCount; }
}
