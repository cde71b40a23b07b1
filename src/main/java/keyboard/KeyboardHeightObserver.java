/*
 * orientation is the Configuration orientation read when the height changed.
 */
package keyboard;

/** Told the soft keyboard's height (0 when it is closed) and the screen's orientation. */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
