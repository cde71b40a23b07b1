// Stand-in for expandablerecyclerview's ExpandableRecyclerViewAdapter: group rows that show or hide their child rows.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {
    static final int CHILD = 1, GROUP = 2;
    protected ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);
    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);
    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);
    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CHILD) return onCreateChildViewHolder(parent, viewType);
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.setOnGroupClickListener(this);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] pos = expandableList.getUnflattenedPosition(position);
        ExpandableGroup group = expandableList.groups.get(pos[0]);
        if (pos[1] < 0) onBindGroupViewHolder((GVH) holder, position, group);
        else onBindChildViewHolder((CVH) holder, position, group, pos[1]);
    }

    @Override
    public int getItemCount() { return expandableList.getVisibleItemCount(); }

    @Override
    public int getItemViewType(int position) { return expandableList.getUnflattenedPosition(position)[1] < 0 ? GROUP : CHILD; }

    @Override
    public boolean onGroupClick(int flatPos) { return toggleGroup(flatPos); }

    /** Expands or collapses the group whose header is at flatPos; true when it is now expanded. */
    public boolean toggleGroup(int flatPos) {
        int group = expandableList.getUnflattenedPosition(flatPos)[0];
        boolean expand = !expandableList.expandedGroupIndexes[group];
        expandableList.expandedGroupIndexes[group] = expand;
        int count = expandableList.groups.get(group).getItemCount();
        // Only the child rows are notified; no expand or collapse listener is told and no holder
        // hook runs, unlike the library.
        if (expand) notifyItemRangeInserted(flatPos + 1, count);
        else notifyItemRangeRemoved(flatPos + 1, count);
        return expand;
    }

    public List<? extends ExpandableGroup> getGroups() { return expandableList.groups; }
}
