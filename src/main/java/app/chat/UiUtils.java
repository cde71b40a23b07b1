/*
 * Shows a plain alert with one OK button; tapping it just closes the dialog, since its listener is
 * null.
 */
package app.chat;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public abstract class UiUtils {

    /** A dialog with the message and an OK button. */
    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
