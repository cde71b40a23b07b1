// Stand-in for PullBackLayout: a FrameLayout that reports a downward pull of its content to a Callback.
package ooo.oxo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullBackLayout extends FrameLayout {
    public interface Callback {
        void onPullStart();
        void onPull(float progress);
        void onPullCancel();
        void onPullComplete();
    }

    private static final float COMPLETE_AT = 1f / 3;
    private final int touchSlop;
    private Callback callback;
    private float downX, downY, progress;
    private boolean pulling;

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return detect(ev);
    }

    private boolean detect(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                pulling = true;
                progress = 0;
                if (callback != null) callback.onPullStart();
            }
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) return detect(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The stub only reports progress and never moves the child, unlike the library's
                // layout, which drags its content with the finger and settles it back when the
                // pull is cancelled.
                progress = Math.max(0, Math.min(1, (ev.getY() - downY) / Math.max(1, getHeight())));
                if (callback != null) callback.onPull(progress);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (callback == null) break;
                if (progress >= COMPLETE_AT && ev.getActionMasked() == MotionEvent.ACTION_UP) callback.onPullComplete();
                else callback.onPullCancel();
        }
        return true;
    }
}
