// Stand-in for RecordView: times a recording held on its RecordButton, shows the counter and a slide-to-cancel hint,
// and tells its listener of start, finish, cancel (slid left) and too short (under a second).
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import java.util.Locale;

public class RecordView extends View {
    private static final long BASKET_ANIMATION_MS = 500;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable tick = new Runnable() {
        @Override public void run() { invalidate(); if (recording) postDelayed(this, 1000); }
    };
    private OnRecordListener recordListener;
    private OnBasketAnimationEnd basketListener;
    private float cancelBounds;
    private int arrowColor = Color.GRAY, counterColor = Color.BLACK, slideTextColor = Color.GRAY;
    private boolean recording;
    private long startTime;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnRecordListener(OnRecordListener listener) { recordListener = listener; }
    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd listener) { basketListener = listener; }
    public void setCancelBounds(float dp) { cancelBounds = dp * getResources().getDisplayMetrics().density; }
    public void setSlideToCancelArrowColor(int color) { arrowColor = color; invalidate(); }
    public void setCounterTimeColor(int color) { counterColor = color; invalidate(); }
    public void setSlideToCancelTextColor(int color) { slideTextColor = color; invalidate(); }

    void onActionDown() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        if (recordListener != null) recordListener.onStart();
        removeCallbacks(tick);
        post(tick);
    }

    void onActionMove(float dx) {
        float distance = (getWidth() > 0 ? getWidth() / 3f : 100 * getResources().getDisplayMetrics().density) + cancelBounds;
        if (!recording || -dx < distance) return;
        recording = false;
        if (recordListener != null) recordListener.onCancel();
        // No mic or basket animation is drawn; the listener is just called after a fixed 500 ms,
        // unlike the library, which calls it when its bin animation ends.
        postDelayed(() -> { if (basketListener != null) basketListener.onAnimationEnd(); }, BASKET_ANIMATION_MS);
    }

    void onActionUp() {
        if (!recording) return;
        recording = false;
        long time = SystemClock.elapsedRealtime() - startTime;
        if (recordListener == null) return;
        if (time < 1000) recordListener.onLessThanSecond();
        else recordListener.onFinish(time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long s = recording ? (SystemClock.elapsedRealtime() - startTime) / 1000 : 0;
        float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, x = getPaddingLeft();
        paint.setColor(counterColor);
        String counter = String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        canvas.drawText(counter, x, y, paint);
        x += paint.measureText(counter + "    ");
        paint.setColor(arrowColor);
        canvas.drawText("<", x, y, paint);
        paint.setColor(slideTextColor);
        canvas.drawText(" Slide to cancel", x + paint.measureText("<"), y, paint);
    }
}
