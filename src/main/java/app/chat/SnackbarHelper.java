/*
 * Shows a short snackbar on the activity's content view, with a message built from a format string
 * resource filled with the app name.
 */
package app.chat;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

import xyz.garvira.vxm.R;

public abstract class SnackbarHelper {
    public static void showMissingAppSnackbar(Activity activity){
        String key = activity.getString(R.string.does_not_have_fireapp);
        String target = String.format(key, activity.getString(R.string.app_name));
        Snackbar.make(activity.findViewById(android.R.id.content),target,Snackbar.LENGTH_SHORT).show();
    }
}
