// Stand-in for AXEmojiView's AXEmojiView: a grid of emoji; a tap types the emoji.
package com.aghajari.emojiview.view;

import android.content.Context;

public class AXEmojiView extends AXEmojiBase {
    public AXEmojiView(Context context) {
        super(context);
        addView(emojiGrid(context, this, null));
    }
}
