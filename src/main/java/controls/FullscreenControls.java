/*
 * Lets viewer pages drive the bars' visibility without knowing their host.
 */
package controls;

/** The full-screen viewer's bars, which its pages show, hide or toggle. */
public interface FullscreenControls {
    void showControls();

    void hideControls();

    void toggle();
}
