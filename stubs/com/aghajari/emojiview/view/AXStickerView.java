// Stand-in for AXEmojiView's AXStickerView: a grid of the provider's stickers (image files), reported on tap.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import com.aghajari.emojiview.listener.OnStickerActions;
import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.sticker.StickerCategory;
import com.aghajari.emojiview.sticker.StickerProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AXStickerView extends AXEmojiBase {
    private OnStickerActions actions;

    public AXStickerView(Context context, String type, StickerProvider provider) {
        super(context);
        List<Sticker> stickers = new ArrayList<>();
        for (StickerCategory category : provider.getCategories()) stickers.addAll(Arrays.asList(category.getStickers()));
        int size = (int) (72 * context.getResources().getDisplayMetrics().density);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new ArrayAdapter<Sticker>(context, 0, stickers) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setImageURI(Uri.parse(String.valueOf(getItem(position).getData())));
                return image;
            }
        });
        grid.setOnItemClickListener((p, v, position, id) -> {
            if (actions != null) actions.onClick(v, stickers.get(position), false);
        });
        grid.setOnItemLongClickListener((p, v, position, id) ->
                actions != null && actions.onLongClick(v, stickers.get(position), false));
        addView(grid);
    }

    public void setOnStickerActionsListener(OnStickerActions actions) { this.actions = actions; }
}
