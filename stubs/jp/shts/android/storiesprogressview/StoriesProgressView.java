// Stand-in for StoriesProgressView (with the per-index start, skip, reverse and setCurrent members the viewer calls):
// one bar per story, the current bar filling over its duration.
package jp.shts.android.storiesprogressview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import java.util.Arrays;

public class StoriesProgressView extends View {
    public interface StoriesListener {
        void onNext();
        void onPrev();
        void onComplete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long[] durations = new long[0];
    private int current;
    private float fraction;
    private ValueAnimator animator;
    private StoriesListener listener;

    public StoriesProgressView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setStoriesCount(int count) {
        long[] d = new long[count];
        Arrays.fill(d, 2000L);
        setStoriesCountWithDurations(d);
    }

    public void setStoriesCountWithDurations(long[] durations) {
        this.durations = durations.clone();
        setCurrent(0);
    }

    public void setStoriesListener(StoriesListener listener) { this.listener = listener; }

    /** Bars before index are full, the one at index empty and stopped. */
    public void setCurrent(int index) {
        destroy();
        current = index;
        fraction = 0;
        invalidate();
    }

    public void startStories(int from) { start(from); }

    /** Fills the bar at index from empty over its duration, then moves on. */
    public void start(int index) {
        if (index < 0 || index >= durations.length) return;
        setCurrent(index);
        ValueAnimator a = animator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(1, durations[index]));
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(x -> {
            fraction = (float) x.getAnimatedValue();
            invalidate();
            if (fraction >= 1f && animator == a) {
                animator = null;
                next();
            }
        });
        a.start();
    }

    public void pause() { if (animator != null) animator.pause(); }

    public void resume() { if (animator != null) animator.resume(); }

    public void skip(int current) {
        setCurrent(current);
        fraction = 1f;
        next();
    }

    public void reverse(int current) {
        if (current <= 0) { start(0); return; }
        setCurrent(current - 1);
        if (listener != null) listener.onPrev();
    }

    public void destroy() {
        ValueAnimator a = animator;
        animator = null;
        if (a != null) a.cancel();
    }

    private void next() {
        if (listener == null) return;
        if (current + 1 < durations.length) listener.onNext();
        else listener.onComplete();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = durations.length;
        float gap = 4 * getResources().getDisplayMetrics().density, w = (getWidth() - gap * (n - 1)) / Math.max(n, 1);
        for (int i = 0; i < n; i++) {
            float left = i * (w + gap), fill = i < current ? 1f : i == current ? fraction : 0f;
            paint.setColor(0x66FFFFFF);
            canvas.drawRect(left, 0, left + w, getHeight(), paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(left, 0, left + w * fill, getHeight(), paint);
        }
    }
}
