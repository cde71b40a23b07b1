/*
 * Holds one chat message as a Realm object and converts it to and from the Message type: fromData
 * copies a Message's values in, and toData builds a new Message from them. Every stored field has
 * a realmGet$/realmSet$ pair that reads or writes it, and the public get and set methods only
 * delegate to that pair, so the conversions use the same accessors as any other caller. Place and
 * group are kept as references to other Realm objects, Place2 and TagGroup, not as flattened
 * values.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

public class ChatMessage extends RealmObject {
    private String attachment;
    private String attachmentUrl;
    private String avatarUrl;
    private String content;
    private String note;
    /**
     * Location of the message; fromData takes it from Message.getLocation() and toData hands it
     * back through setLocation.
     */
    private Place2 place;
    private String recipient;
    private String sender;
    private String senderName;
    /**
     * Like type below, a plain int with no range check in this class: whatever Message.getStatus()
     * returns is stored and returned unchanged.
     */
    private int status;
    private String tag;
    private String thumbnail;
    private int type;
    private boolean muted;
    /**
     * Group the message belongs to; it is filled from Message.getContact() and written back with
     * setContact, so group here and contact on Message are the same value.
     */
    private TagGroup group;

    public ChatMessage() {
    }

    /**
     * Builds a new ChatMessage by copying all fifteen fields from the Message through the public
     * setters. Several names differ between the types: contact becomes group, receiverId becomes
     * recipient, location becomes place, fromId becomes sender and thumb becomes thumbnail. Each
     * setter only assigns, so the new object holds the same Place2 and TagGroup instances that the
     * Message returned, not copies.
     */
    public static ChatMessage fromData(Message message) {
        ChatMessage mMessage = new ChatMessage();
        mMessage.setGroup(message.getContact());
        mMessage.setContent(message.getContent());
        mMessage.setAttachment(message.getAttachment());
        mMessage.setRecipient(message.getReceiverId());
        mMessage.setAvatarUrl(message.getAvatarUrl());
        mMessage.setPlace(message.getLocation());
        mMessage.setSenderName(message.getSenderName());
        mMessage.setSender(message.getFromId());
        mMessage.setAttachmentUrl(message.getAttachmentUrl());
        mMessage.setType(message.getType());
        mMessage.setThumbnail(message.getThumb());
        mMessage.setTag(message.getTag());
        mMessage.setMuted(message.isMuted());
        mMessage.setStatus(message.getStatus());
        mMessage.setNote(message.getNote());
        return mMessage;
    }

    /**
     * Reverse of fromData: writes the same fifteen values into a new Message under the
     * Message-side names. Values such as timestamp or caption, which ChatMessageRecord reads from
     * a Message, are not stored here, so they are absent from the result.
     */
    public static Message toData(ChatMessage mMessage) {
        Message message = new Message();
        message.setContact(mMessage.getGroup());
        message.setContent(mMessage.getContent());
        message.setAttachment(mMessage.getAttachment());
        message.setReceiverId(mMessage.getRecipient());
        message.setAvatarUrl(mMessage.getAvatarUrl());
        message.setLocation(mMessage.getPlace());
        message.setSenderName(mMessage.getSenderName());
        message.setFromId(mMessage.getSender());
        message.setAttachmentUrl(mMessage.getAttachmentUrl());
        message.setType(mMessage.getType());
        message.setThumb(mMessage.getThumbnail());
        message.setTag(mMessage.getTag());
        // This class has no public getter for muted, so the flag is read through its Realm
        // accessor directly.
        message.setMuted(mMessage.realmGet$muted());
        message.setStatus(mMessage.getStatus());
        message.setNote(mMessage.getNote());
        return message;
    }

    /**
     * Each realmGet$/realmSet$ method reads or writes exactly one field. The public getters and
     * setters further down route through these, so a change to how a field is stored only needs to
     * be made here.
     */
    public boolean realmGet$muted() {
        return this.muted;
    }

    public void realmSet$muted(boolean muted) {
        this.muted = muted;
    }

    public String realmGet$senderName() {
        return this.senderName;
    }

    public void realmSet$note(String note) {
        this.note = note;
    }

    public void realmSet$recipient(String recipient) {
        this.recipient = recipient;
    }

    public void realmSet$sender(String sender) {
        this.sender = sender;
    }

    public void realmSet$status(int status) {
        this.status = status;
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

    public void realmSet$tag(String tag) {
        this.tag = tag;
    }

    public void realmSet$avatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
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

    public int realmGet$status() {
        return this.status;
    }

    public int realmGet$type() {
        return this.type;
    }

    public void realmSet$content(String str)           {this.content = str;}

    public void realmSet$type(int i)                   {this.type = i;}

    public void realmSet$thumbnail(String str)         {this.thumbnail = str;}

    public void realmSet$attachment(String str)        {this.attachment = str;}

    public void realmSet$attachmentUrl(String str)     {this.attachmentUrl = str;}

    public String realmGet$tag() {return this.tag;}

    public String realmGet$recipient() {return this.recipient;}

    public void realmSet$place(Place2 place2) {this.place = place2;}

    public TagGroup realmGet$group() {return this.group;}

    public void realmSet$senderName(String str) {this.senderName = str;}

    /**
     * Each public getter returns the value of its realmGet$ accessor; muted is the one field
     * without such a getter.
     */
    public TagGroup getGroup() {
        return realmGet$group();
    }

    public String getNote() {
        return realmGet$note();
    }

    public String getAttachment() {
        return realmGet$attachment();
    }

    public String getContent() {
        return realmGet$content();
    }

    public int getType() {
        return realmGet$type();
    }

    public String getRecipient() {
        return realmGet$recipient();
    }

    public String getAvatarUrl() {
        return realmGet$avatarUrl();
    }

    public Place2 getPlace() {
        return realmGet$place();
    }

    public String getSenderName() {
        return realmGet$senderName();
    }

    public String getSender() {
        return realmGet$sender();
    }

    public String getTag() {
        return realmGet$tag();
    }

    public int getStatus() {
        return realmGet$status();
    }

    public String getAttachmentUrl() {
        return realmGet$attachmentUrl();
    }

    public String getThumbnail() {
        return realmGet$thumbnail();
    }

    /**
     * Each public setter forwards to the matching realmSet$ accessor and does no validation, so
     * null strings are stored as given.
     */
    public void setSender(String str)                  {realmSet$sender(str);}

    public void setTag(String str)                     {realmSet$tag(str);}

    public void setStatus(int status)               {realmSet$status(status);}

    public void setAttachmentUrl(String str)           {realmSet$attachmentUrl(str);}

    public void setThumbnail(String str)               {realmSet$thumbnail(str);}

    public void setMuted(boolean muted)                {realmSet$muted(muted);}

    public void setContent(String str)                 {realmSet$content(str);}

    public void setType(int i)                         {realmSet$type(i);}

    public void setGroup(TagGroup tagGroup)            {realmSet$group(tagGroup);}

    public void setNote(String str)                    {realmSet$note(str);}

    public void setAttachment(String str)              {realmSet$attachment(str);}

    public void setRecipient(String str)               {realmSet$recipient(str);}

    public void setAvatarUrl(String str)               {realmSet$avatarUrl(str);}

    public void setPlace(Place2 place2)                {realmSet$place(place2);}

    public void setSenderName(String str)              {realmSet$senderName(str);}

}
