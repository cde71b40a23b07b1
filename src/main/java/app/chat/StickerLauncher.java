/*
 * Opens the sticker picker for the given card id on the activity, fixed to the "stickers"
 * category.
 */
package app.chat;

import android.app.Activity;

import stickers.StickerBuilder;

public abstract class StickerLauncher {

    public static void showStickers(Activity activity, String cardId) {

        new StickerBuilder(activity, cardId)
                .withCategory("stickers")
                .show();
    }
}
