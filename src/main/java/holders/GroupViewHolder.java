/*
 * Adds no state; the row's view is kept as itemView.
 */
package holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The row of a group in an expandable list. */
public class GroupViewHolder extends RecyclerView.ViewHolder {
    public GroupViewHolder(View itemView) {
        super(itemView);
    }
}
