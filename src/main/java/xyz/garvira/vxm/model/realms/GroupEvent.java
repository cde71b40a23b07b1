/*
 * Describes a group change as three parts and converts it to and from a chat message whose content
 * reads "start:type:end". toMessage builds the message without storing it, and createGroupEvent
 * stores what toMessage built through RealmManager. parse turns that content back into an event.
 * extractString turns the same content into readable text, and nameOf resolves each id to a
 * display name.
 */
package xyz.garvira.vxm.model.realms;

import java.io.Serializable;
import java.util.UUID;

import app.chat.RealmManager;
import io.realm.RealmObject;
import types.MessageTypes;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

/**
 * A change in a group: who did it (contextStart, a uid or phone number), what (eventType, below)
 * and to whom (contextEnd, may be null). It shows in the group's chat as a message whose content
 * is "start:type:end".
 */
public class GroupEvent extends RealmObject implements Serializable {
    /**
     * These numbers are what toMessage writes into the middle part of the content. They are also
     * the indexes into extractString's texts array, so a new code needs a string added at the same
     * position.
     */
    public static final int CREATED = 1, ADDED = 2, REMOVED = 3, LEFT = 4, PHOTO_CHANGED = 5, ADMIN = 6, JOINED = 7;
    private String contextStart;
    private int eventType;
    private String contextEnd;

    public GroupEvent() {
    }

    public GroupEvent(String contextStart, int eventType, String contextEnd) {
        this.contextStart = contextStart;
        this.eventType = eventType;
        this.contextEnd = contextEnd;
    }

    /** Stores the event as a message in the group's chat, under eventId or a new id. */
    public Message createGroupEvent(User group, String eventId) {
        Message message = toMessage(group.getUid(), eventId);
        RealmManager.getInstance().saveMessage(message);
        return message;
    }

    /** The event as a message of the group's chat, not stored. */
    public Message toMessage(String groupId, String eventId) {
        Message message = new Message();
        // With a null eventId a random UUID is used, so every call gives a new message. Passing a
        // fixed eventId lets two devices produce the same message id for one event.
        message.setMessageId(eventId != null ? eventId : UUID.randomUUID().toString());
        // Both chatId and receiverId are the group id, so the event is filed in the group's own
        // chat.
        message.setChatId(groupId);
        message.setReceiverId(groupId);
        message.setFromId(contextStart);
        message.setType(MessageTypes.GROUP_EVENT);
        message.setGroup(true);
        // A null contextEnd is written as an empty third part: for example (u1, LEFT, null)
        // becomes "u1:4:", which parse reads back as u1, 4, null.
        message.setContent(contextStart + ":" + eventType + ":" + (contextEnd == null ? "" : contextEnd));
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.setEncryptionType("none");
        return message;
    }

    /** The event a message's content "start:type:end" tells of. */
    public static GroupEvent parse(String content) {
        // The limit of -1 keeps a trailing empty part, so "u1:4:" still gives three parts. Fewer
        // parts, or a middle part that is not a number, makes this method throw.
        String[] parts = content.split(":", -1);
        return new GroupEvent(parts[0], Integer.parseInt(parts[1]), parts[2].isEmpty() ? null : parts[2]);
    }

    /** The text of an event message as the user selfId reads it. */
    public static String extractString(String content, String selfId) {
        String[] parts = content.split(":", -1);
        // Content that is not in the three-part form is shown as it is rather than failing.
        if (parts.length < 3) return content;
        // For example, with content "u1:2:u2" and selfId "u2", who becomes u1's display name and
        // whom becomes the "you_object" string, and both are then passed to group_event_added.
        String who = parts[0].equals(selfId) ? MyApp.context().getString(R.string.you) : nameOf(parts[0]);
        String whom = parts[2].equals(selfId) ? MyApp.context().getString(R.string.you_object) : nameOf(parts[2]);
        // Slot 0 is a placeholder so that each event code can index its own string directly. Codes
        // outside 1 to 7 fall through to the raw content.
        int[] texts = {0, R.string.group_event_created, R.string.group_event_added, R.string.group_event_removed,
                R.string.group_event_left, R.string.group_event_photo_changed, R.string.group_event_admin, R.string.group_event_joined};
        int type = Integer.parseInt(parts[1]);
        return type > 0 && type < texts.length ? MyApp.context().getString(texts[type], who, whom) : content;
    }

    /**
     * Looks up the id first as a uid and then as a phone number, and falls back to the raw id when
     * neither finds a stored user.
     */
    private static String nameOf(String uidOrPhone) {
        User user = RealmManager.getInstance().getUser(uidOrPhone);
        if (user == null) user = RealmManager.getInstance().fetchUserByPhone(uidOrPhone);
        return user == null ? uidOrPhone : user.getProperUserName();
    }

    public String getContextStart() { return contextStart; }
    public int getEventType() { return eventType; }
    public String getContextEnd() { return contextEnd; }
}
