/*
 * Supplies the sticker picker with every file in the received and sent sticker folders, as a
 * single category. The folders are read again on each getCategories call.
 */
package stickers;

import android.content.Context;

import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.sticker.StickerCategory;
import com.aghajari.emojiview.sticker.StickerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.chat.MediaStorage;

/** The stickers kept on this device, received and sent, as one category; each sticker's data is its file path. */
public class StickerLoader implements StickerProvider {

    public StickerLoader(Context context) {
    }

    @Override
    public StickerCategory[] getCategories() {
        List<Sticker> stickers = new ArrayList<>();
        for (String dir : new String[]{MediaStorage.getStickersDir(), MediaStorage.getSentStickersDir()}) {
            File[] files = new File(dir).listFiles();
            // listFiles gives null for a folder that is missing or unreadable, and such a folder
            // is skipped.
            if (files == null) continue;
            for (File file : files) {
                // Subfolders and names starting with a dot are left out.
                if (file.isFile() && !file.getName().startsWith(".")) stickers.add(new Sticker(file.getPath()));
            }
        }
        Sticker[] all = stickers.toArray(new Sticker[0]);
        return new StickerCategory[]{() -> all};
    }
}
