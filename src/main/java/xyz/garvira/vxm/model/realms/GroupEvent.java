package xyz.garvira.vxm.model.realms;

import java.io.Serializable;
import java.util.UUID;

import app.chat.RealmManager;
import io.realm.RealmObject;
import types.MessageTypes;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

/**
 * A change in a group: who did it (contextStart, a uid or phone number), what (eventType: 4 left,
 * 5 changed the group photo) and to whom (contextEnd, may be null). It shows in the group's chat
 * as a message whose content is "start:type:end".
 */
public class GroupEvent extends RealmObject implements Serializable {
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
        Message message = new Message();
        message.setMessageId(eventId != null ? eventId : UUID.randomUUID().toString());
        message.setChatId(group.getUid());
        message.setReceiverId(group.getUid());
        message.setFromId(contextStart);
        message.setType(MessageTypes.GROUP_EVENT);
        message.setGroup(true);
        message.setContent(contextStart + ":" + eventType + ":" + (contextEnd == null ? "" : contextEnd));
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        RealmManager.getInstance().saveMessage(message);
        return message;
    }

    /** The text of an event message as the user selfId reads it. */
    public static String extractString(String content, String selfId) {
        String[] parts = content.split(":", -1);
        if (parts.length < 3) return content;
        String who = parts[0].equals(selfId) ? MyApp.context().getString(R.string.you) : nameOf(parts[0]);
        switch (Integer.parseInt(parts[1])) {
            case 4:
                return MyApp.context().getString(R.string.group_event_left, who);
            case 5:
                return MyApp.context().getString(R.string.group_event_photo_changed, who);
            default:
                return content;
        }
    }

    private static String nameOf(String uidOrPhone) {
        User user = RealmManager.getInstance().getUser(uidOrPhone);
        if (user == null) user = RealmManager.getInstance().fetchUserByPhone(uidOrPhone);
        return user == null ? uidOrPhone : user.getProperUserName();
    }

    public String getContextStart() { return contextStart; }
    public int getEventType() { return eventType; }
    public String getContextEnd() { return contextEnd; }
}
