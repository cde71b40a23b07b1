// Stand-in for the MusicWave view: draws the last waveform bytes it was given as vertical bars.
package ak.sh.ay.musicwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MusicWave extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] bytes;

    public MusicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null || bytes.length == 0) return;
        int bars = Math.max(1, (int) (getWidth() / (paint.getStrokeWidth() * 2)));
        float mid = getHeight() / 2f, step = (float) getWidth() / bars;
        for (int i = 0; i < bars; i++) {
            float h = Math.abs(bytes[i * bytes.length / bars]) / 128f * mid;
            float x = i * step + step / 2;
            canvas.drawLine(x, mid - h, x, mid + h, paint);
        }
    }
}
