/*
 * Lists contacts as expandable groups whose children are checkable phone numbers, built on a
 * check-enabled expandable-list adapter. The base class calls the group and child bind hooks,
 * which cast holders to the two inner view holder types made by the create hooks, so those hooks
 * must stay in step. expandAllGroups walks the groups in order and works out each header's flat
 * row from the current expansion state before toggling it.
 */
package ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.PhoneNumber;

/**
 * Contacts as groups with their phone numbers as checkable children. Children must be PhoneNumber,
 * since bindNumber casts them.
 */
public class ContactPickerAdapter extends CheckableChildRecyclerViewAdapter {

    public ContactPickerAdapter(List groups) {
        super(groups);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        // The cast holds because onCreateGroupViewHolder only makes ContactViewHolder.
        bindContact((ContactViewHolder) holder, flatPosition, group);
    }

    @Override
    public void onBindCheckChildViewHolder(CheckableChildViewHolder holder, int flatPosition, CheckedExpandableGroup group, int childIndex) {
        // The cast holds because onCreateCheckChildViewHolder only makes NumberViewHolder.
        bindNumber((NumberViewHolder) holder, flatPosition, group, childIndex);
    }

    public void bindNumber(NumberViewHolder holder, int flatPosition, CheckedExpandableGroup group, int childIndex) {
        // The child at childIndex must be a PhoneNumber; only its number is shown.
        PhoneNumber number = (PhoneNumber) group.getItems().get(childIndex);
        holder.setNumber(number.getNumber());
    }

    public void bindContact(ContactViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.bind(group);
    }

    @Override
    public NumberViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int childViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_phone_number, parent, false);
        return new NumberViewHolder(view);
    }

    @Override
    public ContactViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_picker, parent, false);
        return new ContactViewHolder(view);
    }

    class ContactViewHolder extends GroupViewHolder {


        private TextView nameText;

        public ContactViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tv_contact_name_pick);

        }

        public void bind(ExpandableGroup group) {

            // The header shows the group's title only; its numbers appear as child rows.
            nameText.setText(group.getTitle());


        }
    }

    class NumberViewHolder extends CheckableChildViewHolder {

        private CheckedTextView checkedText;

        public NumberViewHolder(@NonNull View itemView) {
            super(itemView);

            checkedText = itemView.findViewById(R.id.check_text_view_number);
        }

        @Override
        public Checkable getCheckable() {
            return checkedText;
        }

        public void setNumber(String text) {
            checkedText.setText(text);
        }

    }

    /**
     * Toggles each group once, in index order, using the flat row of its header.
     */
    public void expandAllGroups() {

        // The expansion array has one entry per group, so this visits every group.
        for (int i = 0; i < expandableList.expandedGroupIndexes.length; i++) {
            // Recomputed on every pass so groups toggled earlier in this loop count with their new
            // size; e.g. with two collapsed groups, the first holding 3 numbers, group 0 toggles
            // at row 0 and group 1 then sits at row 4 (3 children plus the first header).
            int flatPos = countItemsBefore(i);
            toggleGroup(flatPos);
        }

    }

    /**
     * Sums the rows above group groupIndex; the first group gets 0.
     */
    private int countItemsBefore(int groupIndex) {
        int count = 0;
        for (int i = 0; i < groupIndex; i++) {
            count += getGroupRowCount(i);
        }
        return count;
    }

    // rows taken by a group: its header, plus its children when expanded
    private int getGroupRowCount(int groupIndex) {
        if (expandableList.expandedGroupIndexes[groupIndex]) {
            return expandableList.groups.get(groupIndex).getItemCount() + 1;
        } else return 1;
    }

}
