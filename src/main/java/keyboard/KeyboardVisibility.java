/*
 * Only one registration lives at a time, in static fields. register drops the previous one, then
 * listens to layouts of the new decor view. Each listener keeps its own last state, starting
 * closed, so the first report is always an opening.
 */
package keyboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/** Tells one activity, while registered, when the soft keyboard opens (covers over 15% of the window) or closes. */
public final class KeyboardVisibility {
    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    private static View root;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private KeyboardVisibility() {
    }

    public static void register(Activity activity, Listener listener) {
        unregister();
        root = activity.getWindow().getDecorView();
        boolean[] open = {false};
        layoutListener = () -> {
            android.graphics.Rect visible = new android.graphics.Rect();
            root.getWindowVisibleDisplayFrame(visible);
            // Example: a height of 2000 makes the threshold 300, so 800 pixels covered counts as
            // open and 200 as closed.
            boolean nowOpen = root.getHeight() - visible.bottom > root.getHeight() * 0.15;
            if (nowOpen != open[0]) listener.onVisibilityChanged(open[0] = nowOpen);
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void unregister() {
        // With nothing registered, only the fields are cleared.
        if (root != null) root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        root = null;
        layoutListener = null;
    }
}
