/*
 * Stores one status of a user as a Realm object keyed by statusId. It holds the media thumb and
 * paths, or a linked TextStatus for text, and a list of who has seen it. The three constructors
 * chain into the seven-argument one. statusToMessage turns a status into a Message so that a reply
 * can quote it.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A status (story) of a user: type 1 image, 2 video or audio, 3 text. thumbImg is a Base64 thumb,
 * content the uploaded file's path, localPath the file on this device.
 */
public class Status extends RealmObject {
    @PrimaryKey
    private String statusId;
    private String userId;
    private long timestamp;
    private String thumbImg;
    private String content;
    private String localPath;
    private int type;
    private long duration;
    private TextStatus textStatus;
    /**
     * Starts empty, and getSeenCount is simply its size.
     */
    private RealmList<String> seenBy = new RealmList<>();
    private boolean seen;
    private boolean seenCountSent;

    public Status() {
    }

    public Status(String statusId, String userId, long timestamp, String thumbImg, String content, String localPath, int type) {
        this.statusId = statusId;
        this.userId = userId;
        this.timestamp = timestamp;
        this.thumbImg = thumbImg;
        this.content = content;
        this.localPath = localPath;
        this.type = type;
    }

    public Status(String statusId, String userId, long timestamp, String thumbImg, String content, String localPath, int type, long duration) {
        this(statusId, userId, timestamp, thumbImg, content, localPath, type);
        this.duration = duration;
    }

    /**
     * A text status has no thumb, content or local file, so those fields are passed as null and
     * the text lives in textStatus.
     */
    public Status(String statusId, String userId, long timestamp, TextStatus textStatus, int type) {
        this(statusId, userId, timestamp, null, null, null, type);
        this.textStatus = textStatus;
    }

    /** The status as the quoted message of a reply sent to contactUid; extra holds the status id. */
    public static Message statusToMessage(Status status, String contactUid) {
        Message message = new Message();
        message.setMessageId(status.statusId);
        message.setChatId(contactUid);
        message.setFromId(status.userId);
        // The status type decides the message type: 1 becomes 2, 2 becomes 5, and 3 or any other
        // value becomes 1.
        message.setType(status.type == 1 ? 2 : status.type == 2 ? 5 : 1);
        // content is filled only for a text status and is null for media, where thumb carries the
        // preview.
        message.setContent(status.textStatus == null ? null : status.textStatus.getText());
        message.setThumb(status.thumbImg);
        // The long timestamp is stored as a string of milliseconds, which Message.getTimeText
        // parses back.
        message.setTimestamp(String.valueOf(status.timestamp));
        message.setExtra(status.statusId);
        return message;
    }

    public int getSeenCount() { return seenBy.size(); }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getTimestamp() { return timestamp; }
    public String getThumbImg() { return thumbImg; }
    public String getContent() { return content; }
    public String getLocalPath() { return localPath; }
    public int getType() { return type; }
    public long getDuration() { return duration; }
    public TextStatus getTextStatus() { return textStatus; }
    public void setTextStatus(TextStatus textStatus) { this.textStatus = textStatus; }
    public RealmList<String> getSeenBy() { return seenBy; }
    public boolean isSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }
    public boolean isSeenCountSent() { return seenCountSent; }
    public void setSeenCountSent(boolean seenCountSent) { this.seenCountSent = seenCountSent; }
}
