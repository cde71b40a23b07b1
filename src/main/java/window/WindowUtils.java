/*
 * A static helper that applies the window setup of a full-screen viewer.
 */
package window;

import android.view.Window;
import android.view.WindowManager;

/** Window settings of a full-screen viewer. */
public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * Full screen, and the keyboard resizes nothing: the screen moves what the keyboard would
     * cover itself. Call before setContentView.
     */
    public static void setupWindow(Window window) {
        // Passing FLAG_FULLSCREEN as both value and mask sets that one flag and leaves the
        // window's other flags as they were.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
}
