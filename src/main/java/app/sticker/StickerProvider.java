/*
 * Entry point that says whether stickers are available and supplies the groups with the single
 * binder shared by all of them.
 */
package app.sticker;

public interface StickerProvider {
    /**
     * Indicates whether if the sticker provider is enabled
     */
    boolean isEnabled();

    /**
     * Provides a set of groups
     */
	StickerItem[] getGroups();

    /**
     * Provides a binder for all groups
     */
    StickerBinder getBinder();
}
