// Stand-in for AXEmojiView's StickerProvider: where a sticker page takes its stickers from.
package com.aghajari.emojiview.sticker;

public interface StickerProvider {
    StickerCategory[] getCategories();
}
