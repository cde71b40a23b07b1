/*
 * Shows a list of users as rows, each with a name, a round thumbnail and two buttons that start a
 * voice or a video call. The Realm collection given to the constructor feeds both the base adapter
 * and the local users field, and row count and bound items are read from that field. Each bind
 * hands the row's User to its holder, which wires both buttons to the one shared listener, passing
 * false for voice and true for video. Until setListener is called, button taps do nothing.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

public class CallAdapter extends RealmRecyclerViewAdapter <User, CallAdapter.CallViewHolder> {

    /**
     * Holds the same collection passed to the base adapter; getItemCount and bindUser read from
     * here.
     */
    private List users;
    private Context context;
    private CallClickListener listener;

    public CallAdapter(OrderedRealmCollection users, boolean autoUpdate, Context context) {
        super(users, autoUpdate);
        this.users = users;
        this.context = context;
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_new_call, viewGroup, false);
        return new CallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {

        bindUser(holder, position);

    }

    public void bindUser(CallViewHolder holder, int position){
        // Position must be below users.size(), and the cast needs each element to be a User.
        User user = (User) users.get(position);
        holder.bind(user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setListener(CallClickListener listener) {
        this.listener = listener;
    }

    class CallViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView usernameText;
        private ImageButton callButton;
        private ImageButton videoCallButton;

        public CallViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_image);
            callButton = itemView.findViewById(R.id.btn_call);
            videoCallButton = itemView.findViewById(R.id.btn_video_call);
            usernameText = itemView.findViewById(R.id.tv_username);
        }

        public void bind(final User user){

            // The name text is set again on every bind, so a recycled row never keeps the previous
            // user's name.
            usernameText.setText(user.getProperUserName("r"));

            // Both listeners are replaced on each bind, so a recycled holder reports the user it
            // now shows, not the one it held before.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onCallClick(v, user, false);
                    }
                }
            });

            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCallClick(v, user, true);
                    }
                }
            });

            // Glide loads with the adapter's context, not the row view's, and the thumbnail
            // replaces whatever image the recycled view showed.
            Glide.with(context).load(user.getThumbImg()).into(profileImage);
        }

    }

    /**
     * The isVideoCall flag tells the receiver which of the two buttons was pressed.
     */
    public interface CallClickListener {

        void onCallClick(View v, User user, boolean isVideoCall);

    }

}
