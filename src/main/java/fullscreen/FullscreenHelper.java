/*
 * Wraps the window's insets controller. show and hide act on the chosen bars and record the result
 * in showing, which starts true. toggle goes by that flag, not by the window's actual state. Every
 * change also calls the listener, so the listener must be non-null.
 */
package fullscreen;

import android.app.Activity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shows and hides a screen's system bars with its own controls. types are the bars
 * (WindowInsetsCompat.Type bits), behavior how hidden bars come back (WindowInsetsControllerCompat).
 */
public class FullscreenHelper {
    public interface VisibilityListener {
        void onVisibilityChanged(boolean showing);
    }

    private final WindowInsetsControllerCompat controller;
    private final int types;
    private final VisibilityListener listener;
    private boolean showing = true;

    public FullscreenHelper(Activity activity, int types, int behavior, VisibilityListener listener) {
        controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Set once here, this governs how hidden bars reappear for the whole life of the helper.
        controller.setSystemBarsBehavior(behavior);
        this.types = types;
        this.listener = listener;
    }

    public void show() {
        controller.show(types);
        setShowing(true);
    }

    public void hide() {
        controller.hide(types);
        setShowing(false);
    }

    public void toggle() {
        if (showing) hide();
        else show();
    }

    public boolean isShowing() {
        return showing;
    }

    private void setShowing(boolean showing) {
        this.showing = showing;
        listener.onVisibilityChanged(showing);
    }
}
