// Stand-in for the circular status view library's CircularStatusView: a ring split into coloured portions.
package com.devlomi.circularstatusview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import java.util.Arrays;

public class CircularStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors = {Color.GRAY};

    public CircularStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is fixed at 3dp, and the view's own XML attributes (portion width, spacing,
        // count and colours) are not read, unlike the library's view, which takes them from the
        // layout.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setPortionsCount(int count) {
        int color = colors.length > 0 ? colors[0] : Color.GRAY;
        colors = new int[count];
        Arrays.fill(colors, color);
        invalidate();
    }

    public void setPortionColorForIndex(int index, int color) {
        if (index >= colors.length) throw new IllegalArgumentException("Index is Bigger than the count!");
        colors[index] = color;
        invalidate();
    }

    public void setPortionsColor(int color) {
        Arrays.fill(colors, color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        int n = colors.length;
        float gap = n > 1 ? 6f : 0f, sweep = 360f / Math.max(n, 1);
        for (int i = 0; i < n; i++) {
            paint.setColor(colors[i]);
            canvas.drawArc(oval, -90 + i * sweep + gap / 2, sweep - gap, false, paint);
        }
    }
}
