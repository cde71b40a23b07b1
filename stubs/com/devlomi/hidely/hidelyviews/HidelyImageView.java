// Stand-in for hidely's HidelyImageView: an ImageView that shows and hides itself with a scale animation.
package com.devlomi.hidely.hidelyviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HidelyImageView extends ImageView {
    public HidelyImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void show() {
        setVisibility(VISIBLE);
        animate().cancel();
        setScaleX(0f); setScaleY(0f);
        animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    public void hide() {
        animate().cancel();
        animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(() -> setVisibility(INVISIBLE)).start();
    }
}
