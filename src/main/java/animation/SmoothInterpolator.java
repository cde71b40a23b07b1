/*
 * Eases an animation out: it starts fast and slows toward the end value.
 */
package animation;

import android.view.animation.Interpolator;

/** Starts fast and settles gently (a quintic ease-out). */
public class SmoothInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        // For example, input 0.5 gives 1 - 0.5^5 = 0.96875, while 0 maps to 0 and 1 maps to 1.
        return (float) (1 - Math.pow(1 - input, 5));
    }
}
