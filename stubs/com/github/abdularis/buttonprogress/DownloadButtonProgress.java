// Stand-in for DownloadButtonProgress: a round button that shows its idle icon, a spinner arc or the progress arc.
package com.github.abdularis.buttonprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DownloadButtonProgress extends View {
    public static final int STATE_IDLE = 1, STATE_INDETERMINATE = 2, STATE_DETERMINATE = 3, STATE_FINISHED = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private Drawable idleIcon;
    private int state = STATE_IDLE, progress, maxProgress = 100;

    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setIdleIcon(Drawable icon) { idleIcon = icon; invalidate(); }
    public void setIdle() { setState(STATE_IDLE); }
    public void setIndeterminate() { setState(STATE_INDETERMINATE); }
    public void setDeterminate() { setState(STATE_DETERMINATE); }
    public void setFinish() { setState(STATE_FINISHED); }
    public int getCurrState() { return state; }
    public int getCurrentProgress() { return progress; }

    public void setCurrentProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        if (state != STATE_DETERMINATE) state = STATE_DETERMINATE;
        invalidate();
    }

    private void setState(int state) { this.state = state; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2, s = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        canvas.drawCircle(w / 2, h / 2, r, paint);
        if (state == STATE_IDLE && idleIcon != null) {
            int q = (int) (r / 2);
            idleIcon.setBounds((int) (w / 2) - q, (int) (h / 2) - q, (int) (w / 2) + q, (int) (h / 2) + q);
            idleIcon.draw(canvas);
        } else if (state == STATE_INDETERMINATE || state == STATE_DETERMINATE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            oval.set(w / 2 - r + s, h / 2 - r + s, w / 2 + r - s, h / 2 + r - s);
            // The indeterminate arc is a fixed quarter that does not spin, unlike the library,
            // which animates it.
            canvas.drawArc(oval, -90, state == STATE_INDETERMINATE ? 90 : 360f * progress / maxProgress, false, paint);
        }
    }
}
