/*
 * Lets ExpandableList count a group's rows from its child count.
 */
package models;

/** A group of an expandable list: one header row, then its children when expanded. */
public interface ExpandableGroup {
    int getChildCount();
}
