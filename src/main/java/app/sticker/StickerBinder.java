/*
 * Defines the callbacks that put sticker data into views and report the user's choice. The id
 * passed to onSelected is one of the wrappers a StickerItem returns from getViews.
 */
package app.sticker;

import android.view.View;

public interface StickerBinder {
	/**
	 * Bind a data to a view
	 */
    void bind(View view, StickerItem item, boolean inSystem);

	/**
	 * Called when a particular item is selected by user
	 * @param id Associated view id
	 */
    void onSelected(View view, SerializableWrapper id);
}
