// Stand-in for AXEmojiView's Sticker: the data a sticker stands for (here a file path).
package com.aghajari.emojiview.sticker;

public class Sticker {
    private final Object data;

    public Sticker(Object data) { this.data = data; }

    public Object getData() { return data; }
}
