/*
 * Asks InputMethodManager to hide the keyboard of a view's window. hideFrom prefers the focused
 * view and falls back to the given view when nothing has focus.
 */
package keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Closes the soft keyboard. */
public final class KeyboardUtils {
    /**
     * The class has static helpers only, and the private constructor forbids instances.
     */
    private KeyboardUtils() {
    }

    /** Closes the keyboard that view types into. */
    public static void hide(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Closes the keyboard of the window that view is in, from whichever view has the focus. */
    public static void hideFrom(Activity activity, View view) {
        View focused = activity.getCurrentFocus();
        hide(activity, focused != null ? focused : view);
    }
}
