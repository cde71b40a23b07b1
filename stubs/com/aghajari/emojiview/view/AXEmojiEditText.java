// Stand-in for AXEmojiView's AXEmojiEditText: an EditText (emoji are drawn by the system font).
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AXEmojiEditText extends EditText {
    public AXEmojiEditText(Context context) { super(context); }
    public AXEmojiEditText(Context context, AttributeSet attrs) { super(context, attrs); }
}
