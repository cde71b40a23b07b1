/*
 * Shows users from a Realm collection as rows with a name, a status and a thumbnail, reading rows
 * from the same collection that is handed to the Realm adapter base. Taps on the row area go to
 * onUserClick and taps on the photo go to onPhotoClick. The listener is the context itself, so the
 * context must implement UserActionListener.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

import app.glide.base64.GlideAppHelper;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

public class UserListAdapter extends RealmRecyclerViewAdapter {

    Context context;
    List<User> users;
    private UserActionListener listener;


    public UserListAdapter(@Nullable OrderedRealmCollection<User> data, boolean autoUpdate,Context context) {
        super(data, autoUpdate);
        this.users = data;
        this.context = context;
        // A context that does not implement UserActionListener makes this cast throw
        // ClassCastException; a null context passes the cast and leaves the listener null, so
        // clicks do nothing.
        this.listener = (UserActionListener) context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder myHolder, int position) {
        // Reads the shared collection by position; with auto-update on, the base adapter's change
        // notifications keep positions in step with it.
        User user = users.get(position);
        UserViewHolder holder = (UserViewHolder) myHolder;

        holder.nameView.setText(user.getProperUserName("w"));
        holder.statusView.setText(user.getStatus());

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onUserClick(user);
            }
        });

        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPhotoClick(user);
            }
        });

        loadThumbnail(user, holder.photoView);

    }

    /**
     * Nothing is loaded if the user, its uid or its thumb link is null. The image view then shows
     * the placeholder, not the photo of the user the row showed before.
     */
    private void loadThumbnail(User user, ImageView imageView) {
        // Cancels any load still running for this view, so a recycled row cannot later receive the
        // image of the user it showed before.
        GlideAppHelper.getAppGlide(context).clear(imageView);
        imageView.setImageResource(R.drawable.placeholder_image);
        if (user == null) {
            return;
        }
        // The uid only gates the load; the image itself comes from the thumb link.
        String uid = user.getUid();
        if (uid == null) {
            return;
        }
        String thumbLink = user.getThumbImg();
        if (thumbLink != null) {
            //now load it
            GlideAppHelper.getAppGlide(context)
                    .load(thumbLink)
                    .into(imageView);
        }
    }


    @Override
    public int getItemCount() {
        return users.size();
    }



    class UserViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout containerLayout;
        private ImageView photoView;
        private TextView nameView;
        private TextView statusView;

        public UserViewHolder(View itemView) {
            super(itemView);

            containerLayout = itemView.findViewById(R.id.container_layout);
            photoView = itemView.findViewById(R.id.user_photo);
            nameView = itemView.findViewById(R.id.tv_name);
            statusView = itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Implemented by the context given to the constructor; both methods receive the user of the
     * tapped row.
     */
    public interface UserActionListener {
        void onUserClick(User user);

        void onPhotoClick(User user);
    }

}
