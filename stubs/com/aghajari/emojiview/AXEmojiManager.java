// Stand-in for AXEmojiView's AXEmojiManager.
package com.aghajari.emojiview;

import com.aghajari.emojiview.view.AXEmojiBase;
import com.aghajari.emojiview.view.AXEmojiView;

public class AXEmojiManager {
    public static boolean isAXEmojiView(AXEmojiBase page) { return page instanceof AXEmojiView; }
}
