/*
 * Describes one sticker group or entry. It makes its placeholder and real views and recycles them,
 * and it exposes its data and the wrapped ids of its views. isSelectable tells whether choosing it
 * should be reported.
 */
package app.sticker;

import android.view.View;
import android.view.ViewGroup;

public interface StickerItem {
	/**
	 * Create a placeholder view before real one
	 */
	View createPlaceholder(final ViewGroup parent);
	
	/**
	 * Create a view(s) for user interface
	 */
	View createView(final ViewGroup parent);
	
	/**
	 * Recycle a view which created before
	 */
	void recycleView(final View view);
	
	/**
	 * Data of sticker view
	 */
	Object getData();
	
	/**
	 * Return associated view for this item in the sticker view
	 */
	SerializableWrapper[] getViews();
	
	/**
	 * Indicates whether if the item is selectable
	 */
	boolean isSelectable();
}
