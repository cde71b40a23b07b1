/*
 * Shows a fixed list of group members, each row with a photo and a name. The list and context come
 * from the constructor; the adapter neither edits the list nor watches it, so after a change the
 * adapter must be notified from outside.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

public class GroupUsersAdapter extends RecyclerView.Adapter {

    private List users;
    private Context context;

    public GroupUsersAdapter(List users, Context context) {
        this.users = users;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_parital_group_user, parent, false);
        // Only one row kind exists, so onBindViewHolder can cast every holder to
        // GroupUserViewHolder.
        return new GroupUserViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Elements must be User; the cast fails otherwise.
        User user = (User) users.get(position);

        GroupUserViewHolder viewHolder = (GroupUserViewHolder) holder;
        viewHolder.bind(user);

    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    class GroupUserViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView usernameText;

        public GroupUserViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_user);
            usernameText = itemView.findViewById(R.id.tv_username);

        }

        public void bind(User user) {

            // The placeholder drawable shows while the photo loads.
            Glide.with(context)
                    .load(user.getPhoto())
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.user_img_wrapped))
                    .into(imageView);
            usernameText.setText(user.getProperUserName("t"));
        }

    }

}
