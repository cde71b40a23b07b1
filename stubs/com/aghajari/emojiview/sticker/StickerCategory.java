// Stand-in for AXEmojiView's StickerCategory.
package com.aghajari.emojiview.sticker;

public interface StickerCategory {
    Sticker[] getStickers();
}
