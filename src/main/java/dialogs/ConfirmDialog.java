/*
 * Picks one of two button layouts when show is called. With no delete-option listener it offers
 * Delete and cancel, and only Delete calls the confirm listener. With one, it offers for me,
 * cancel and, when allowed, for everyone, and each passes its mode to the option listener. The
 * optional check box is made once in the constructor and read through filesToo when a button is
 * tapped. A new dialog is built on every show, so listeners and the for-everyone flag set before
 * show take effect.
 */
package dialogs;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import xyz.garvira.vxm.R;

/**
 * Asks before deleting: a message shown full screen (confirm or cancel), or chat messages (for me,
 * cancel, or for everyone). Each answer carries whether the files go from this phone too.
 */
public class ConfirmDialog {
    public interface ConfirmListener {
        void onConfirm(boolean shouldDeleteObject);
    }

    /** deleteMode 0 for me, 1 cancel, 2 for everyone. */
    public interface OnDeleteOptionListener {
        void onDeleteOption(int deleteMode, boolean deleteFiles);
    }

    private final Activity activity;
    private final CheckBox deleteFiles;
    private ConfirmListener confirmListener;
    private OnDeleteOptionListener deleteOptionListener;
    private boolean canDeleteForEveryone;

    /** offerDeleteFiles: a check box asks whether the files go too. */
    public ConfirmDialog(Activity activity, boolean offerDeleteFiles) {
        this.activity = activity;
        // Null when not offered; setView(null) then leaves the dialog without a custom view, and
        // filesToo returns false.
        deleteFiles = offerDeleteFiles ? new CheckBox(activity) : null;
        if (deleteFiles != null) deleteFiles.setText(R.string.delete_media_too);
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setOnDeleteOptionListener(OnDeleteOptionListener listener, boolean canDeleteForEveryone) {
        deleteOptionListener = listener;
        this.canDeleteForEveryone = canDeleteForEveryone;
    }

    private boolean filesToo() {
        return deleteFiles != null && deleteFiles.isChecked();
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.delete_message).setView(deleteFiles);
        // Setting an option listener switches the layout, and the confirm listener is then never
        // called.
        if (deleteOptionListener == null) {
            builder.setPositiveButton(R.string.delete, (d, which) -> confirmListener.onConfirm(filesToo()))
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            // Cancel in this layout still reports mode 1 with the box's state, while the plain
            // layout's cancel only dismisses.
            builder.setNegativeButton(R.string.delete_for_me, (d, which) -> deleteOptionListener.onDeleteOption(0, filesToo()))
                    .setNeutralButton(android.R.string.cancel, (d, which) -> deleteOptionListener.onDeleteOption(1, filesToo()));
            if (canDeleteForEveryone) {
                builder.setPositiveButton(R.string.delete_for_everyone, (d, which) -> deleteOptionListener.onDeleteOption(2, filesToo()));
            }
        }
        builder.show();
    }
}
