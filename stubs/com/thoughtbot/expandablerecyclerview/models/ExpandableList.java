// Stand-in for expandablerecyclerview's ExpandableList: the groups, which are expanded, and flat-position lookup.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {
    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        expandedGroupIndexes = new boolean[groups.size()];
    }

    /** Rows taken by a group: its header, plus its children when expanded. */
    private int numberOfVisibleItemsInGroup(int group) {
        return expandedGroupIndexes[group] ? groups.get(group).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) count += numberOfVisibleItemsInGroup(i);
        return count;
    }

    /** {group index, child index or -1 for the group's header} of a flat position. */
    public int[] getUnflattenedPosition(int flatPos) {
        int left = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int rows = numberOfVisibleItemsInGroup(i);
            if (left < rows) return new int[]{i, left - 1};
            left -= rows;
        }
        throw new IndexOutOfBoundsException("Unknown state: " + flatPos);
    }
}
