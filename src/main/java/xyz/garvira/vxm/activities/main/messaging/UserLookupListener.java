package xyz.garvira.vxm.activities.main.messaging;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import io.reactivex.disposables.Disposable;

import dialogs.UserSearchDialog;

import app.chat.SnackbarHelper;

import app.observers.AppSession;

import xyz.garvira.vxm.model.realms.User;

/**
 * Looks up a username from the search dialog and opens a chat with the matching user.
 */
class UserLookupListener implements UserSearchDialog.OnUserSearchListener {
    final ChatActivity chatActivity;
    final ProgressDialog progressDialog;

    UserLookupListener(ChatActivity chatActivity, ProgressDialog progressDialog) {
        this.chatActivity = chatActivity;
        this.progressDialog = progressDialog;
    }

    /**
     * Every outcome dismisses the progress dialog. A null user shows the missing-app snackbar. A
     * found user who is yourself or the current receiver only dismisses the dialog, with no
     * snackbar.
     */
    private void onUserFetched(ProgressDialog progressDialog,
                               User user) {
        progressDialog.dismiss();
        if (user == null) {
            SnackbarHelper.showMissingAppSnackbar(chatActivity);
        } else {
            // Get a reference for uid
            final String userID = user.getUid();
            // Skip yourself and the user already open in this chat
            if (!userID.equals(chatActivity.receiverUid) && !userID.equals(AppSession.getUid())) {
                ChatActivity.openChatWith(chatActivity, user);
            }
        }
    }

    private void onUserFetchFailed(ProgressDialog progressDialog,
                                   Throwable throwable) {
        progressDialog.dismiss();
        SnackbarHelper.showMissingAppSnackbar(chatActivity);
    }

    /**
     * Completion without a user is treated like a failed lookup.
     */
    private void onLookupComplete(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        SnackbarHelper.showMissingAppSnackbar(chatActivity);
    }

    /**
     * The dialog argument is unused. The lookup is released whenever the progress dialog closes,
     * including closes from the callbacks above.
     */
    private static void disposeOnDismiss(DialogInterface dialogInterface, Disposable disposable) {
        disposable.dispose();
    }

    @Override
    public void lookupUser(String username) {
        // Shown before subscribing so that every callback has a visible dialog to dismiss.
        progressDialog.show();
        Disposable disposable = chatActivity.repository.findUser(username)
                .subscribe(
                        (user) -> onUserFetched(progressDialog, user),
                        (error) -> onUserFetchFailed(progressDialog, error),
                        () -> onLookupComplete(progressDialog));
        // if ProgressDialog gets dismissed by user (back button in case it takes long),
        // dispose the disposables.
        progressDialog.setOnDismissListener((dialog) -> disposeOnDismiss(dialog, disposable));
        // Also tracked by the activity, so the lookup is released with the activity's other
        // disposables.
        chatActivity.getDisposables().add(disposable);
    }
}
