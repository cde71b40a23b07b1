/*
 * A minimal collection of stickers that items are added to as SerializableWrapper values.
 */
package app.sticker;

import java.util.Collection;

public interface StickerList {
	Collection getItems();
	
	void add(final SerializableWrapper item);
	
	void clear();
	
	boolean isEmpty();
}
