/*
 * Shows a list of groups in a RecyclerView by flattening them in ExpandableList, where each flat
 * position is either a group row (type 1) or a child row (type 2). ExpansionController shares that
 * state and toggles groups. It reports the added or removed flat ranges back through the
 * ItemRangeListener methods, which become RecyclerView change notifications. Subclasses supply the
 * holders and the binding.
 */
package app.expandable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import holders.ChildViewHolder;
import holders.GroupViewHolder;
import listeners.GroupClickListener;
import listeners.ItemRangeListener;
import models.ExpandableGroup;
import models.ExpandableList;
import models.FlatItem;

@SuppressWarnings({"unused","WeakerAccess","SameParameterValue"})
public abstract class ExpandableAdapter extends RecyclerView.Adapter implements ItemRangeListener, GroupClickListener {

    protected ExpandableList state;

    private GroupClickListener listener;

    private ExpansionController helper;

    public ExpandableAdapter(List groups) {
        state = new ExpandableList(groups);
        helper = new ExpansionController(state, this);
    }


    public abstract void bindChildViewHolder(ChildViewHolder holder, int pos, ExpandableGroup parent);

    public abstract void bindGroupViewHolder(GroupViewHolder holder, int pos, ExpandableGroup group,int index);

    public abstract ChildViewHolder createChildViewHolder(ViewGroup parent, int viewType);
    public abstract GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        return state.size();
    }


    public List getGroups() {
        return state.groups;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        // Both row kinds receive the group that ExpandableList resolves for the flat item; a type
        // other than 1 or 2 binds nothing.
        FlatItem item = state.getFlatItem(pos);
        ExpandableGroup g = state.getGroup(item);
        switch (item.type) {
            case 1:
                bindGroupViewHolder((GroupViewHolder) holder, pos, g,item.index);
                break;
            case 2:
                bindChildViewHolder((ChildViewHolder) holder, pos, g);
                break;
        }
    }


    @Override
    public int getItemViewType(int pos) {
        FlatItem item = state.getFlatItem(pos);
        return item.type;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so only 1 and 2 are expected. Child holders are
        // handed this adapter, and any other value throws.
        switch (viewType) {
            case 1:
                return createGroupViewHolder(parent, viewType);
            case 2:
                ChildViewHolder holder = createChildViewHolder(parent, viewType);
                holder.setAdapter(this);
                return holder;
            default:
                throw new IllegalArgumentException("viewType is not valid");
        }
    }

    /**
     * toggle group at passed position
     * @param pos adapter position to be toggled
     * @return wasExpanded
     */
    public boolean toggleGroup(int pos) {
        return helper.toggleItem(pos);
    }


    @Override
    public void onItemRangeRemoved(final int positionStart, final int itemCount) {
        // A count of zero or less sends no notification.
        if (itemCount > 0) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        if (itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // The listener, when non-null, hears the click before the group is toggled; the returned
        // flag comes from the toggle.
        if(listener!=null)
            listener.onGroupClick(flatPos);
        return helper.toggleItem(flatPos);
    }
}
