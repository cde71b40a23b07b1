/*
 * Treats a list of ExpandableGroup items as one flat run of rows. Each group takes one row, plus
 * one row per child while its slot in expanded is set. Positions are mapped both ways by walking
 * the groups in order.
 */
package models;

import java.util.List;

/** Groups and which of them are expanded, seen as one flat list of rows. */
public class ExpandableList {
    public List groups;
    public boolean[] expanded;

    public ExpandableList(List groups) {
        this.groups = groups;
        expanded = new boolean[groups.size()];
    }

    private int rowsOf(int group) {
        return expanded[group] ? ((ExpandableGroup) groups.get(group)).getChildCount() + 1 : 1;
    }

    public int size() {
        int rows = 0;
        for (int group = 0; group < groups.size(); group++) rows += rowsOf(group);
        return rows;
    }

    public FlatItem getFlatItem(int flatPos) {
        int pos = flatPos;
        for (int group = 0; group < groups.size(); group++) {
            int rows = rowsOf(group);
            // Example: group 0 is expanded with two children and group 1 is collapsed. Position 2
            // gives child 1 of group 0, and position 3 gives group 1's own row.
            if (pos < rows) return pos == 0 ? new FlatItem(1, group, group) : new FlatItem(2, pos - 1, group);
            pos -= rows;
        }
        throw new IndexOutOfBoundsException("No row at " + flatPos);
    }

    public ExpandableGroup getGroup(FlatItem item) {
        return (ExpandableGroup) groups.get(item.groupIndex);
    }

    /** The flat position of the item's group row. */
    public int getGroupIndex(FlatItem item) {
        int pos = 0;
        for (int group = 0; group < item.groupIndex; group++) pos += rowsOf(group);
        return pos;
    }
}
