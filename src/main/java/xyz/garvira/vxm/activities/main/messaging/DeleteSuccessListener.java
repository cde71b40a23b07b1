/*
 * Finishes a delete-for-everyone once the remote message flag write has succeeded, by removing the
 * message's local copies. A message with download state 1 first has its media file deleted. The
 * media record is removed next, and the Realm message row last, with deleteFiles passed through as
 * chosen in the delete dialog.
 */
package xyz.garvira.vxm.activities.main.messaging;

import com.google.android.gms.tasks.OnSuccessListener;

import types.MessageTypes;

import app.chat.RealmManager;

import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.utils.MessageMediaManager;

class DeleteSuccessListener implements OnSuccessListener<Void> {
    final DeleteOptionsListener outer;
    final Message message;
    final boolean deleteFiles;

    DeleteSuccessListener(final DeleteOptionsListener outer,
                          final Message message,
                          final boolean deleteFiles) {
        this.outer = outer;
        this.message = message;
        this.deleteFiles = deleteFiles;
    }

    @Override
    public void onSuccess(Void aVoid) {
        ChatActivity.log("onSuccess");
        if (message.getDownloadState() == 1) {
            if (MessageTypes.isImage(message.getType())) {
                // Delete image stored locally
                MessageMediaManager.deleteMedia(message.getMessageId());
            } else {
                // Delete media file stored locally
                MessageMediaManager.deleteMedia(message.getMessageId());
            }
        }

        // Called whatever the download state is, so removal of the media record is requested even
        // when no file was downloaded.
        RealmManager.getInstance().deleteMessageMedia(message.getMessageId());

        ChatActivity.log("Will now delete form realm using our fixed up method");
        RealmManager.getInstance().deleteMessage(message.getChatId(), message.getMessageId(), deleteFiles);

    }
}
