/*
 * Shows a list of users as participant rows, each with a thumbnail, a name, a status and an admin
 * tag. A row whose uid matches the session uid is labelled with the "you" string and ignores taps
 * and long presses, while other rows pass them to the listener. The admin tag shows when the
 * user's uid is among the admin ids, so with the three-argument constructor it never shows.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import app.observers.AppSession;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.User;

public class ParticipantsAdapter extends RecyclerView.Adapter {

    /**
     * Raw list checked with contains against each user's uid, so its entries must be equal to the
     * uids for the admin tag to show.
     */
    private List adminIds;
    private Context context;
    private ParticipantActionListener listener;
    private List<User> users;


    public ParticipantsAdapter(Context context, List adminIds, List<User> users, ParticipantActionListener listener) {
        this.context = context;
        this.adminIds = adminIds;
        this.users = users;
        this.listener = listener;
    }


    public ParticipantsAdapter(Context context, List<User> users, ParticipantActionListener listener) {
        this.context = context;
        this.adminIds = new ArrayList<>();
        this.users = users;
        this.listener = listener;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_group_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder myHolder, int position) {
        ParticipantViewHolder holder = (ParticipantViewHolder) myHolder;
        bindParticipant(holder, position);

    }

    /**
     * Listeners are set again on every bind, replacing those left from the user the recycled row
     * showed before; each one captures the user read for this position.
     */
    public void bindParticipant(ParticipantViewHolder holder, int position) {
        User user = users.get(position);
        holder.bind(user);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //nothing happens when the user taps their own row
                if (!user.getUid().equals(AppSession.getUid())) {
                    if(listener!=null)listener.onParticipantClick(user,v);
                }
            }
        });

        //********* long click ************
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (!user.getUid().equals(AppSession.getUid())) {
                    if(listener!=null)listener.onParticipantLongClick(user,v);

                }
                // Returning true consumes the long press, so no ordinary click fires after it,
                // even on the session user's own row.
                return true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled holder is only rebound at the position
        // it was created for.
        return position;
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView profileImageView;
        private TextView usernameView;
        private TextView statusView;
        private TextView adminTagView;


        public ParticipantViewHolder(View itemView) {
            super(itemView);

            profileImageView = itemView.findViewById(R.id.img_view_group_participant);
            usernameView = itemView.findViewById(R.id.tv_username_group);
            statusView = itemView.findViewById(R.id.tv_user_status);
            adminTagView = itemView.findViewById(R.id.tv_group_admin_tag);

        }


        public void bind(User user) {
            debugLog("///////////////bind THIS IS WHEN THEY TAP GROUP INFO");
            //bind users profiles
            Glide.with(context).load(user.getThumbImg()).into(profileImageView);

            // Comparing with equals on getUid means each user needs a non-null uid, here and in
            // both row listeners.
            if (user.getUid().equals(AppSession.getUid())) {
                usernameView.setText(context.getResources().getString(R.string.you));
            }
            else {
                usernameView.setText(user.getProperUserName("PARTICIPANTS ADAPTER"));
            }
            statusView.setText(user.getStatus());

            // For example, admin ids holding only the uid "a1" show the tag on that user's row and
            // hide it on every other row, including rows that showed it before recycling.
            if (adminIds.contains(user.getUid())) {
                adminTagView.setVisibility(View.VISIBLE);
            }
            else {
                adminTagView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Receives taps and long presses on the rows of users other than the session user; the view
     * passed is the tapped row.
     */
    public interface ParticipantActionListener {

        void onParticipantClick(User user, View view);

        void onParticipantLongClick(User user, View view);
    }

    private static void debugLog(String message) {
    }
}
