/*
 * A plain row holder plus a back-reference to its ExpandableAdapter for subclasses; the reference
 * is null until setAdapter is called.
 */
package holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.expandable.ExpandableAdapter;

/** The row of a group's child in an expandable list; knows the adapter that holds it. */
public class ChildViewHolder extends RecyclerView.ViewHolder {
    protected ExpandableAdapter adapter;

    public ChildViewHolder(View itemView) {
        super(itemView);
    }

    public void setAdapter(ExpandableAdapter adapter) {
        this.adapter = adapter;
    }
}
