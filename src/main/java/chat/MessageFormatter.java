/*
 * Builds the short text and icon that stand for a message outside its own bubble. getPreviewText
 * prefers the message's own words: its content, extra, location name or rendered group event.
 * Otherwise it falls back to getTypeText. Every lookup works on the type normalised by
 * MessageTypes.toSentType.
 */
package chat;

import app.observers.AppSession;
import types.MessageTypes;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.GroupEvent;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.utils.MyApp;

/** How a message reads in a preview (a quote, a chat list row): its text, else its kind. */
public abstract class MessageFormatter {

    /** The preview; only its first line unless full. */
    public static CharSequence getPreviewText(Message message, boolean full) {
        // Normalised once here; getTypeText normalises again, which leaves the result unchanged
        // only if toSentType maps its own results to themselves.
        int type = MessageTypes.toSentType(message.getType());
        String text;
        if (type == MessageTypes.GROUP_EVENT) {
            text = GroupEvent.extractString(message.getContent(), AppSession.getUid());
        } else if (type == 1 || type == 16) {
            text = message.getContent();
        } else if ((type == 9 || type == 13) && message.getExtra() != null) {
            text = message.getExtra();
        } else if (type == 18 && message.getLocation() != null && message.getLocation().getName() != null) {
            text = message.getLocation().getName();
        } else {
            text = getTypeText(type);
        }
        // Content, extra or a group event string can be null, and each previews as empty.
        if (text == null) return "";
        int end = text.indexOf('\n');
        // For example, "Hi\nthere" previews as "Hi" unless full is set.
        return full || end < 0 ? text : text.substring(0, end);
    }

    /** The name of a message type: Photo, Video, ...; a text status reads as Status. */
    public static String getTypeText(int type) {
        return MyApp.context().getString(typeName(MessageTypes.toSentType(type)));
    }

    /**
     * Unlisted types, including type 16, read as unsupported.
     */
    private static int typeName(int sentType) {
        switch (sentType) {
            case 1: return R.string.status;
            case 2: return R.string.photo;
            case 5: return R.string.video;
            case 9: return R.string.audio;
            case 11: return R.string.voice_message;
            case 13: return R.string.file;
            case 18: return R.string.location;
            case 33: return R.string.sticker;
            default: return R.string.unsupported_message;
        }
    }

    /** The icon of a media type, -1 for text and events. */
    public static int getTypeIconRes(int type) {
        switch (MessageTypes.toSentType(type)) {
            // Stickers share the photo icon.
            case 2: case 33: return R.drawable.ic_photo;
            case 5: return R.drawable.ic_videocam;
            case 9: return R.drawable.ic_headset;
            case 11: return R.drawable.ic_mic;
            case 13: return R.drawable.ic_file;
            case 16: return R.drawable.ic_person;
            case 18: return R.drawable.ic_location;
            default: return -1;
        }
    }
}
