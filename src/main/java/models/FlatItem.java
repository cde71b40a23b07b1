/*
 * Built by ExpandableList.getFlatItem; on a group row, index and groupIndex hold the same group
 * number.
 */
package models;

/** A row of an expandable list: a group (type 1) or a child (type 2), with its index within its parent. */
public class FlatItem {
    public int type;
    public int index;
    public int groupIndex;

    public FlatItem(int type, int index, int groupIndex) {
        this.type = type;
        this.index = index;
        this.groupIndex = groupIndex;
    }
}
