/*
 * Shows the users chosen so far as a row of entries, each with a thumbnail, a name and a remove
 * control. A tap on remove reports the user through the listener given to the constructor; the
 * adapter itself does not take the user out of the list, so that and the notify happen outside it.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

public class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersAdapter.SelectedUserViewHolder> {

    private List users;
    private Context context;
    /**
     * May be null, in which case remove taps are ignored.
     */
    SelectedUsersAdapter.UserRemovedListener removeListener;

    public SelectedUsersAdapter(List users, Context context, SelectedUsersAdapter.UserRemovedListener listener) {
        this.users = users;
        this.context = context;
        this.removeListener = listener;
    }

    @Override
    public SelectedUsersAdapter.SelectedUserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_new_group_selected_user, viewGroup, false);
        return new SelectedUsersAdapter.SelectedUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedUsersAdapter.SelectedUserViewHolder holder, int position) {

        bindUser(holder, position);

    }

    public void bindUser(SelectedUsersAdapter.SelectedUserViewHolder holder, int position){
        // Elements must be User; the cast fails otherwise.
        User user = (User) users.get(position);
        holder.bind(user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position it was made for.
        return position;
    }

    class SelectedUserViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView nameText;
        private FrameLayout removeLayout;

        public SelectedUserViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.user_img_selected_user_group);
            nameText = itemView.findViewById(R.id.tv_selected_user_group);
            removeLayout = itemView.findViewById(R.id.delete_selected_user_group_layout);

        }

        public void bind(final User user) {

            Glide.with(context).load(user.getThumbImg()).into(profileImage);
            nameText.setText(user.getProperUserName("s"));

            // The listener captures the user bound now and is replaced on each bind, so a reused
            // holder removes the right user.
            removeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListener != null){
                        removeListener.onUserRemoved(user);
                    }

                }
            });
        }

    }

    public interface UserRemovedListener {

        void onUserRemoved(User user);

    }

}
