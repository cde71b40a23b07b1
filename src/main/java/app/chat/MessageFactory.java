/*
 * Creates the user's outgoing messages and saves each to Realm before returning it. newMessage
 * fills the fields every message shares: ids, sender, time, chat kind, the group's other members
 * as recipients, and the encryption type. forwardMessage copies another message's content onto a
 * new one. Builder collects text, a quote, a file, a place or contacts, and its build and
 * buildList methods copy any file into the app's folders, add size, thumbnail and duration, then
 * save. A null from build means nothing was saved.
 */
package app.chat;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.crypto.EncryptionTypeResolver;
import app.observers.AppSession;
import hb.ContactGroup;
import io.realm.RealmList;
import types.MessageTypes;
import xyz.garvira.vxm.model.realms.CallActionType;
import xyz.garvira.vxm.model.realms.ChatMessage;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.PhoneNumber;
import xyz.garvira.vxm.model.realms.Place2;
import xyz.garvira.vxm.model.realms.RealmGroup;
import xyz.garvira.vxm.model.realms.Tag;
import xyz.garvira.vxm.model.realms.TagGroup;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.placespicker.Place;
import xyz.garvira.vxm.utils.MyApp;

/** Builds the user's outgoing messages and stores them in their chat, pending (status 0). */
public abstract class MessageFactory {

    /** A new pending message from me to a contact, group or broadcast list. */
    private static Message newMessage(User user, int type, String myUid) {
        Message message = new Message();
        // A random UUID gives each message its own id, including each of several built from one
        // Builder.
        message.setMessageId(UUID.randomUUID().toString());
        // chatId and receiverId are both the peer's uid, be it a contact, a group or a broadcast
        // list.
        message.setChatId(user.getUid());
        message.setReceiverId(user.getUid());
        message.setFromId(myUid);
        message.setType(type);
        // Stored as a string of ms since the epoch, the form DateFormatter.formatTimestampString
        // reads.
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.setGroup(user.isGroupBool());
        message.setBroadcast(user.isBroadcastBool());
        // Made on this device: its job sends it (and uploads its file, unless forwarded).
        message.setFileSource("local");
        User stored = RealmManager.getInstance().getUser(user.getUid());
        // The stored user's group is used first, and the group on the passed user only when that
        // user isn't stored.
        RealmGroup group = stored == null ? user.getGroup() : stored.getGroup();
        if (group != null) {
            RealmList<CallActionType> recipients = new RealmList<>();
            // Each member except the sender becomes one recipient entry; a one-to-one chat has no
            // group and gets no entries.
            for (User member : group.getMembers()) if (!member.getUid().equals(myUid)) recipients.add(new CallActionType(member.getUid()));
            message.setCallActions(recipients);
        }
        // Resolved here, before any content or file is added, so the choice can rest only on the
        // fields set above.
        message.setEncryptionType(EncryptionTypeResolver.INSTANCE.resolveEncryptionType(message));
        return message;
    }

    /** The message sent again to user, as mine; its file is not uploaded again. */
    public static Message forwardMessage(Message original, User user, String myUid) {
        // The original's type is turned into its sent form, so a received message goes out as one
        // of mine.
        Message message = newMessage(user, MessageTypes.toSentType(original.getType()), myUid);
        message.setContent(original.getContent());
        message.setLocalPath(original.getLocalPath());
        message.setThumb(original.getThumb());
        message.setDuration(original.getDuration());
        message.setFileSize(original.getFileSize());
        message.setLocation(original.getLocation());
        message.setContact(original.getContact());
        // Only content, file and place fields are copied; the quote is not carried into the
        // forward.
        message.setForwarded(true);
        RealmManager.getInstance().saveMessage(message);
        return message;
    }

    public static class Builder {
        private final User user;
        private final int type;
        private Message quotedMessage;
        private String text;
        private String path;
        private String extra;
        private String duration;
        /**
         * Copying is on by default; turn it off for files that should be used where they are.
         */
        private boolean copyLocal = true;
        private boolean newPhoto;
        private Context context;
        private Place place;
        private List<ContactGroup> contacts;

        public Builder(User user, int type) {
            this.user = user;
            this.type = type;
        }

        public Builder setQuotedMessage(Message quotedMessage) { this.quotedMessage = quotedMessage; return this; }
        public Builder setText(String text) { this.text = text; return this; }
        public Builder setPath(String path) { this.path = path; return this; }
        public Builder setExtra(String extra) { this.extra = extra; return this; }
        public Builder setDuration(String duration) { this.duration = duration; return this; }
        /** Whether the file is copied into the app's folder first (the default; always for a content Uri). */
        public Builder setCopyLocal(boolean copyLocal) { this.copyLocal = copyLocal; return this; }
        /** A photo just taken is in the app's folder already. */
        public Builder setNewPhoto(boolean newPhoto) { this.newPhoto = newPhoto; return this; }
        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setPlace(Place place) { this.place = place; return this; }
        public Builder setContacts(List<ContactGroup> contacts) { this.contacts = contacts; return this; }

        private Message message() {
            Message message = newMessage(user, type, AppSession.getUid());
            if (quotedMessage != null) {
                // The quoted message is kept as a snapshot and also by id, so a quote can be shown
                // even if the message it points to changes.
                message.setParent(ChatMessage.fromData(quotedMessage));
                message.setQuotedId(quotedMessage.getMessageId());
            }
            // Text, extra and duration may be null; buildList later replaces the text with the
            // contact's name.
            message.setContent(text);
            message.setExtra(extra);
            message.setDuration(duration);
            return message;
        }

        /** The stored message, or null when its file can't be copied. */
        public Message build() {
            // The Builder's values are read on each call, so calling build twice makes two
            // separate messages.
            Message message = message();
            if (place != null) {
                message.setLocation(new Place2(place.getLatLng().latitude, place.getLatLng().longitude, place.getAddress(), place.getName()));
            }
            if (path != null) {
                // && binds before ||: a content Uri is always copied, and a file path is copied
                // only when copyLocal is on and it isn't a new photo. For example, a new photo
                // with copyLocal on is used where it is.
                String localPath = copyLocal && !newPhoto || path.startsWith("content:") ? copyToAppFolder(path) : path;
                // A failed copy returns before the save, so no message is stored for it.
                if (localPath == null) return null;
                File file = new File(localPath);
                message.setLocalPath(localPath);
                message.setFileSource("local");
                // The size is formatted short in the device's locale, for example "1.2 MB"; a
                // missing file gives length 0.
                message.setFileSize(Formatter.formatShortFileSize(MyApp.context(), file.length()));
                if (MessageTypes.isImage(type) || MessageTypes.isVideo(type)) {
                    // Only images and videos get a thumbnail; a video's comes from a frame.
                    message.setThumb(BitmapUtils.fromImagePath(localPath, MessageTypes.isVideo(type)));
                }
                // A duration the caller passes is kept; otherwise it is measured from the file for
                // video, voice and type 9.
                if (duration == null && (MessageTypes.isVideo(type) || type == 9 || MessageTypes.isVoice(type))) {
                    Context c = context == null ? MyApp.context() : context;
                    message.setDuration(StringUtils.formatDuration(StringUtils.getMediaDuration(c, localPath)));
                }
            }
            RealmManager.getInstance().saveMessage(message);
            return message;
        }

        /** One stored message per contact, holding its name and numbers. */
        public List<Message> buildList() {
            // With no contacts set, the result is null rather than an empty list.
            if (contacts == null) return null;
            List<Message> messages = new ArrayList<>();
            for (ContactGroup contact : contacts) {
                // Null entries are skipped, so the list can be shorter than the input.
                if (contact == null) continue;
                ArrayList<Tag> numbers = new ArrayList<>();
                // Each phone number becomes a tag in the contact card the message carries.
                for (PhoneNumber number : contact.getItems()) numbers.add(new Tag(number.getNumber()));
                // Each contact gets a fresh message from message(), with its own id and the same
                // quote.
                Message message = message();
                message.setContent(contact.getTitle());
                message.setContact(new TagGroup(contact.getTitle(), numbers, null));
                RealmManager.getInstance().saveMessage(message);
                messages.add(message);
            }
            return messages;
        }

        private String copyToAppFolder(String source) {
            // Type 13 keeps the source's file name in the document folder, type 9 keeps its
            // extension, and other types get a new media file for their type.
            File target = type == 13 ? MediaStorage.getDocumentFile(13, StringUtils.getFileName(MyApp.context(), source))
                    : type == 9 ? MediaStorage.createMediaFile(9, StringUtils.getFileExtension(source))
                    : MediaStorage.getMediaFileForType(type);
            // Storage that can't give a target turns into a failed build.
            if (target == null) return null;
            // mkdirs does nothing when the folder already exists.
            target.getParentFile().mkdirs();
            // A content Uri is read through the content resolver and a plain path directly;
            // try-with-resources closes the stream either way.
            try (InputStream in = source.startsWith("content:")
                    ? MyApp.context().getContentResolver().openInputStream(Uri.parse(source)) : new FileInputStream(source)) {
                // REPLACE_EXISTING overwrites a file already at the target.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return target.getPath();
            } catch (IOException | SecurityException e) {
                // A read failure or a denied Uri permission gives null, which build reports as no
                // message.
                return null;
            }
        }
    }
}
