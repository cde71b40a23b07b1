/*
 * Builds a coloured TextView, adds it to the bottom of a CoordinatorLayout in the constructor, and
 * then only toggles its visibility. Callers set the text through getTextView, and isShowing reads
 * the visibility back.
 */
package widgets;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** A bar at the bottom of a screen, in a colour, showing a line of text (the selected names). */
public class SelectionBar {
    private final TextView textView;

    public SelectionBar(CoordinatorLayout root, int color) {
        textView = new TextView(root.getContext());
        textView.setBackgroundColor(color);
        textView.setTextColor(Color.WHITE);
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px, and the right padding (5
        // times that) gives 160 px.
        int padding = (int) (16 * root.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding * 5, padding);
        // The bar starts hidden and stays hidden until show() is called.
        textView.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // MATCH_PARENT width and Gravity.BOTTOM pin the bar full-width along the lower edge of the
        // root.
        root.addView(textView, params);
    }

    public void show() {
        textView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        textView.setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts as showing; both GONE and INVISIBLE return false.
     */
    public boolean isShowing() {
        return textView.getVisibility() == View.VISIBLE;
    }

    public TextView getTextView() {
        return textView;
    }
}
