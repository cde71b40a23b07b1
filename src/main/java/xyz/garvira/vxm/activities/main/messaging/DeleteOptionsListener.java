package xyz.garvira.vxm.activities.main.messaging;

import android.widget.Toast;

import dialogs.ConfirmDialog;

import types.MessageTypes;

import java.util.List;

import app.chat.DateFormatter;
import app.chat.FirebaseRefs;
import app.chat.RealmManager;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.utils.MessageMediaManager;

/**
 * Handles the delete mode picked in the confirm dialog for the selected messages.
 */
class DeleteOptionsListener implements ConfirmDialog.OnDeleteOptionListener {
    final ChatActivity chatActivity;
    final List<Message> messages;

    DeleteOptionsListener(ChatActivity chatActivity, List<Message> messages) {
        this.chatActivity = chatActivity;
        this.messages = messages;
    }

    private void showDeleteError(Throwable throwable) {
        Toast.makeText(chatActivity, R.string.error, Toast.LENGTH_SHORT).show();
    }

    /**
     * timestamp comes from fetchTimestamp. m.getTimestamp() must be a numeric string, or parseLong
     * throws NumberFormatException. If the time has expired, only an error toast is shown and
     * nothing is deleted.
     */
    private void deleteIfAllowed(final Message m, boolean deleteFiles, Long timestamp) {
        if (DateFormatter.hasExpired(timestamp, Long.parseLong(m.getTimestamp()))) {
            Toast.makeText(chatActivity, R.string.error, Toast.LENGTH_SHORT).show();
        } else {
            FirebaseRefs.getMessageRef(m.getMessageId(),
                    chatActivity.chat.isGroupBool(),
                    chatActivity.chat.isBroadcastBool(),
                    chatActivity.chat.getUid())
                    // Add a flag for deleted received
                    .setValue(Boolean.TRUE)
                    .addOnSuccessListener(new DeleteSuccessListener(this, m, deleteFiles));
        }
    }

    @Override
    public void onDeleteOption(final int deleteMode, final boolean deleteFiles) {
        // Modes other than 0 and 2 return before clearSelection, so the selection stays as it was.
        switch (deleteMode) {
            default:
                return;

            // Local only: no remote call is made. Media is removed first, then the Realm row, with
            // deleteFiles passed through as received.
            case 0:
                // Delete just for me
                for (Message m : messages) {

                    if (m.getDownloadState() == 1) {
                        if (MessageTypes.isImage(m.getType())) {
                            // Delete image stored locally
                            MessageMediaManager.deleteMedia(m.getMessageId());
                        } else {
                            // Delete media file stored locally
                            MessageMediaManager.deleteMedia(m.getMessageId());
                        }
                    }

                    ChatActivity.log("delete for me clicked deleteMessageFromRealm");
                    RealmManager.getInstance().deleteMessage(m.getChatId(), m.getMessageId(), deleteFiles);

                }
                // The adapter is touched once, after the whole loop.
                ChatActivity.getChatAdapter(chatActivity).refresh();
                break;

            // One timestamp fetch per message, each tracked in the activity's disposables.
            // Deletion happens later in the callbacks.
            case 2:
                ChatActivity.log("delete for every one");
                for (Message m : messages) {
                    // Fetch the timestamp first and check whether the delete timer has expired
                    chatActivity.getDisposables().add(chatActivity.repository.fetchTimestamp()
                            .subscribe(
                                    // Success response
                                    (timestamp) -> deleteIfAllowed(m, deleteFiles, timestamp),

                                    // Error response
                                    this::showDeleteError));
                }
                break;
        }

        // Reached only for modes 0 and 2. In mode 2 it runs before any asynchronous delete has
        // finished.
        chatActivity.clearSelection();

    }


}
