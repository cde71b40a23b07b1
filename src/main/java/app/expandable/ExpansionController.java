/*
 * Turns a tap on a group row into an expand or collapse of that group in the shared
 * ExpandableList, and tells the ItemRangeListener which flat positions appeared or vanished.
 * toggleItem maps the adapter position to a FlatItem, reads the group's flag and calls expandItem
 * or collapseItem. Each of these writes the flag first and then reports a range. With no listener
 * the flags still change, but nothing is told.
 */
package app.expandable;

import listeners.ItemRangeListener;
import models.ExpandableGroup;
import models.ExpandableList;
import models.FlatItem;

/**
 * Flips a group's expanded flag and reports that group's child rows as one inserted or removed
 * range.
 */
public class ExpansionController {
    private ExpandableList state;

    private ItemRangeListener listener;

    public ExpansionController(ExpandableList state, ItemRangeListener listener) {
        this.state = state;
        this.listener = listener;
    }

    private void expandItem(FlatItem item) {

        int groupIndex = item.groupIndex;

        // The flag is set before notifying, so a listener reading the state already sees the group
        // as expanded.
        state.expanded[groupIndex] = true;
        if (listener != null) {
            int childCount = ((ExpandableGroup) state.groups.get(item.groupIndex)).getChildCount();
            // The range starts one past the group's position and covers all of its children.
            listener.onItemRangeInserted(state.getGroupIndex(item) + 1, childCount);
        }
    }

    private void collapseItem(FlatItem item) {
        state.expanded[item.groupIndex] = false;
        if (listener != null) {
            int childCount = ((ExpandableGroup) state.groups.get(item.groupIndex)).getChildCount();
            // Removal uses the same start and count as the insert, so a collapse undoes exactly
            // the rows an expand added. For example, a group at flat position 4 with 3 children
            // removes positions 5 to 7.
            listener.onItemRangeRemoved(state.getGroupIndex(item) + 1, childCount);
        }
    }


    /**
     * toggle group at passed position
     *
     * @param position adapter position to be toggled
     *
     * @return wasExpanded
     */
    public boolean toggleItem(int position) {
        FlatItem item = state.getFlatItem(position);
        // The return value is the state before the toggle, so true means the group was just
        // collapsed.
        boolean wasExpanded = state.expanded[item.groupIndex];
        if (wasExpanded)
            collapseItem(item);
        else
            expandItem(item);

        return wasExpanded;
    }

}
