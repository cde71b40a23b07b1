// Stand-in for expandablecheckrecyclerview's CheckedExpandableGroup: a group whose children can be checked (several).
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcel;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import java.util.List;

public class CheckedExpandableGroup<T> extends ExpandableGroup<T> {
    public boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List<T> items) {
        super(title, items);
        selectedChildren = new boolean[getItemCount()];
    }

    protected CheckedExpandableGroup(Parcel in) {
        super(in);
        selectedChildren = in.createBooleanArray();
    }

    public void checkChild(int childIndex) { selectedChildren[childIndex] = true; }

    public void unCheckChild(int childIndex) { selectedChildren[childIndex] = false; }

    public boolean isChildChecked(int childIndex) { return selectedChildren[childIndex]; }

    /**
     * Sets only this child and lets several stay checked; the library leaves this method abstract,
     * for its multi-check and single-check groups to define.
     */
    public void onChildClicked(int childIndex, boolean checked) { selectedChildren[childIndex] = checked; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(selectedChildren);
    }
}
