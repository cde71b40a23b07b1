/*
 * Each call covers itemCount rows starting at positionStart.
 */
package listeners;

/** Told which rows of a flat list appeared or went. */
public interface ItemRangeListener {
    void onItemRangeInserted(int positionStart, int itemCount);

    void onItemRangeRemoved(int positionStart, int itemCount);
}
