// Stand-in for Realm's android-adapters io.realm.RealmRecyclerViewAdapter: a RecyclerView adapter
// over an OrderedRealmCollection that, with autoUpdate, follows the changes of RealmResults.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean hasAutoUpdates;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener;
    @Nullable
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        adapterData = data;
        hasAutoUpdates = autoUpdate;
        listener = (results, changes) -> {
            if (changes.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                notifyDataSetChanged();
                return;
            }
            OrderedCollectionChangeSet.Range[] deletions = changes.getDeletionRanges();
            for (int i = deletions.length - 1; i >= 0; i--) notifyItemRangeRemoved(deletions[i].startIndex, deletions[i].length);
            for (OrderedCollectionChangeSet.Range r : changes.getInsertionRanges()) notifyItemRangeInserted(r.startIndex, r.length);
            for (OrderedCollectionChangeSet.Range r : changes.getChangeRanges()) notifyItemRangeChanged(r.startIndex, r.length);
        };
    }

    private void listen(@Nullable OrderedRealmCollection<T> data, boolean add) {
        // Only RealmResults are followed here, whereas the library adapter also adds its listener
        // to a RealmList.
        if (!hasAutoUpdates || !(data instanceof RealmResults)) return;
        if (add) ((RealmResults<T>) data).addChangeListener(listener);
        else ((RealmResults<T>) data).removeChangeListener(listener);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listen(adapterData, false);
    }

    @Override
    public int getItemCount() {
        // There is no validity check here, whereas the library adapter counts 0 once the
        // collection is no longer valid, as after its Realm is closed.
        return adapterData == null ? 0 : adapterData.size();
    }

    @Nullable
    public T getItem(int index) {
        return adapterData != null && index >= 0 && index < adapterData.size() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        listen(adapterData, false);
        listen(data, true);
        adapterData = data;
        notifyDataSetChanged();
    }
}
