/*
 * Binds each viewer of a status to a row showing their picture, display name and a relative seen
 * time. The rows come from a live Realm result. The seen time comes from the host, through
 * SeenByListener, each time a row is bound. The adapter keeps no times of its own, so the host's
 * answer at bind time is what the row shows.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.chat.DateFormatter;
import app.ui.binding.SeenUserBinding;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

/** The users who saw a status: image, name and when they saw it. */
public class SeenByAdapter extends RealmRecyclerViewAdapter<User, SeenByAdapter.SeenViewHolder> {
    private final SeenByListener listener;

    /**
     * Passing true turns on Realm's auto-update, so the list redraws on its own when the users'
     * result changes.
     */
    public SeenByAdapter(RealmResults<User> users, SeenByListener listener) {
        super(users, true);
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.seen_user, parent, false);
        return new SeenViewHolder(SeenUserBinding.bind(view));
    }

    @Override
    public void onBindViewHolder(@NonNull SeenViewHolder holder, int position) {
        User user = getItem(position);
        // The time is asked for on every bind, so a row that scrolls back into view shows the
        // host's latest value.
        long seenAt = listener.getSeenTime(user.getUid());
        holder.binding.usernameText.setText(user.getProperUserName());
        // A zero time means the host doesn't know it, so the row shows blank text instead of a
        // time near the epoch.
        holder.binding.seenTimeText.setText(seenAt == 0 ? "" : DateFormatter.formatStatusTime(seenAt));
        // Glide is tied to the row's view, so loading into a recycled row replaces that row's
        // earlier request.
        Glide.with(holder.itemView).load(user.getThumbImg()).into(holder.binding.userImage);
    }

    static class SeenViewHolder extends RecyclerView.ViewHolder {
        final SeenUserBinding binding;

        SeenViewHolder(SeenUserBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
