/*
 * A callback for a tapped group row, given by flatPos.
 */
package listeners;

public interface GroupClickListener {
    /** @return whether the group was expanded before the click */
    boolean onGroupClick(int flatPos);
}
