/*
 * Listens for global layouts on the decor view between start and close. After each layout it reads
 * the visible display frame and counts everything below the frame's bottom as keyboard, reporting
 * only changes.
 */
package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Measures the soft keyboard over an activity: after each layout, the part of the window that the
 * keyboard covers. Its observer hears each change while one is set.
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    /**
     * One Rect is reused by every layout pass.
     */
    private final Rect visible = new Rect();
    private KeyboardHeightObserver observer;
    private int height;

    public KeyboardHeightProvider(Activity activity) {
        this.activity = activity;
    }

    /** Starts measuring; call once the window is laid out. */
    public void start() {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    public void close() {
        observer = null;
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        View root = activity.getWindow().getDecorView();
        root.getWindowVisibleDisplayFrame(visible);
        // Example: a decor 2400 high with a visible bottom of 1500 gives 900; a bottom past the
        // decor height gives 0.
        int covered = Math.max(0, root.getHeight() - visible.bottom);
        // height updates even when no observer is set, so an observer set later hears nothing
        // until the height changes again.
        if (covered == height) return;
        height = covered;
        if (observer != null) observer.onKeyboardHeightChanged(covered, activity.getResources().getConfiguration().orientation);
    }
}
