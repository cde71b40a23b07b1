/*
 * Static helpers that chat rows use to colour icons and to show whether a control is active.
 */
package ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/** View helpers of the chat rows. */
public abstract class ViewUtils {

    /** Tints the drawable itself (mutated, so other users of the resource keep their colour). */
    public static void tintDrawable(Drawable drawable, Context context, int colorRes) {
        // Colours with SRC_IN, so the drawable keeps its shape and takes the given colour.
        drawable.mutate().setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
    }

    /** Enables or disables a view, dimmed while disabled when dim is set. */
    public static void setEnabled(View view, boolean enabled, boolean dim) {
        view.setEnabled(enabled);
        // With dim false, the alpha is left as it was.
        if (dim) view.setAlpha(enabled ? 1f : 0.5f);
    }
}
