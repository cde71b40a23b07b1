/*
 * Each show builds a fresh text field and dialog, so no earlier text carries over. OK trims the
 * entry and calls lookupUser only when something is left; cancel, back or a blank entry just close
 * the dialog.
 */
package dialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import xyz.garvira.vxm.R;

/** Asks for a username and hands it on to be looked up. */
public class UserSearchDialog {
    public interface OnUserSearchListener {
        void lookupUser(String username);
    }

    private final Context context;
    private final OnUserSearchListener listener;

    public UserSearchDialog(Context context, OnUserSearchListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        EditText input = new EditText(context);
        input.setHint(R.string.username);
        new AlertDialog.Builder(context).setTitle(R.string.find_by_username).setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String username = input.getText().toString().trim();
                    // Example: "  ann " becomes "ann" and is looked up, while "   " becomes empty
                    // and is dropped.
                    if (!username.isEmpty()) listener.lookupUser(username);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
