/*
 * Lists users, groups and broadcasts from a Realm collection for picking recipients, keeping the
 * picks in the caller's selectedUsers list. Tapping a row runs toggleUser, which edits that list
 * and reports each change to the hosting ForwardActivity and to the optional
 * ForwardSelectionListener. When the second constructor receives a preselectedUsers list, some
 * rows show a notice and cannot be toggled: users already added, and non-group users whose app
 * version VersionChecker rejects. The context passed in must be a ForwardActivity, since both
 * constructors cast it.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.hidely.hidelyviews.HidelyImageView;
import com.google.android.material.snackbar.Snackbar;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

import app.chat.VersionChecker;
import resources.DrawableResources;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.ForwardActivity;
import xyz.garvira.vxm.model.realms.User;

public class ForwardContactAdapter extends RealmRecyclerViewAdapter<User, ForwardContactAdapter.ForwardViewHolder> {

    private List<User> users;
    private Context context;
    ForwardSelectionListener listener;
    List<User> selectedUsers;
    List<User> preselectedUsers;
    /**
     * Set only by the second constructor, to whether preselectedUsers is non-null; it gates the
     * locked-row checks in toggleUser.
     */
    private boolean hasPreselected = false;
    /**
     * Chooses the broadcast or group wording for the already-added notice.
     */
    private boolean broadcast = false;
    ForwardActivity activity;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    public ForwardContactAdapter(OrderedRealmCollection<User> users, List<User> selectedUsers, boolean updateOnChange, Context context, ForwardSelectionListener listener) {
        super(users, updateOnChange);
        this.users = users;
        this.context = context;
        this.selectedUsers = selectedUsers;
        this.listener = listener;
        this.activity = (ForwardActivity) context;
    }

    public ForwardContactAdapter(OrderedRealmCollection<User> users,
                                 List<User> selectedUsers, List<User> preselectedUsers,
                                 boolean broadcast, boolean updateOnChange,
                                 Context context, ForwardSelectionListener listener) {
        super(users, updateOnChange);
        this.users = users;
        this.context = context;
        this.listener = listener;
        this.selectedUsers = selectedUsers;
        this.preselectedUsers = preselectedUsers;
        this.broadcast=broadcast;
        hasPreselected = preselectedUsers != null;
        this.activity = (ForwardActivity) context;
    }

    @Override
    public void onBindViewHolder(final ForwardViewHolder holder, int position) {

        final User user = users.get(position);

        final String userName = user.getProperUserName("q");
        holder.nameText.setText(userName);
        // Status text has three cases: already added, outdated app version for non-group users, or
        // the user's own status. The first two match the rows toggleUser refuses to change.
        if(preselectedUsers != null && preselectedUsers.contains(user)){
            //if the current user is already added
            holder.statusText.setText(broadcast ? R.string.user_already_added_to_broadcast:R.string.user_already_added_to_group);
            // Bold italic is layered on the current face; bindStatus undoes it for recycled rows.
            holder.statusText.setTypeface(holder.statusText.getTypeface(), Typeface.BOLD_ITALIC);
            holder.statusText.setTextColor(context.getResources().getColor(R.color.colorsecondary_text));
        }else{
            //check if this user's app version is supported
            if(!user.isGroupBool() && preselectedUsers != null && !VersionChecker.isSupported(user.getAppVer())){
                holder.statusText.setText(R.string.this_user_has_old_version);
                holder.statusText.setTypeface(holder.statusText.getTypeface(), Typeface.BOLD_ITALIC);
                holder.statusText.setTextColor(context.getResources().getColor(R.color.colorsecondary_text));
            }else{
                bindStatus(holder, user);
            }
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked users only get a Snackbar on the activity's content view and are never
                // selected.
                if(user.isBlocked()){
                    Snackbar.make(activity.findViewById(android.R.id.content),R.string.user_is_blocked,Snackbar.LENGTH_SHORT).show();
                    return;
                }
                toggleUser(user,holder);
            }
        });

        // Visibility is set directly here, while taps use show and hide.
        if (selectedUsers.contains(user)){
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }else{
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
        loadThumb(user,holder.photo);

    }


    //add item to selectedList
    private void addSelected(User value) {
        // The activity and the listener are told only after the list has changed.
        selectedUsers.add(value);
        activity.onSelectionChanged();
        if(listener!=null)listener.onUserSelectionChanged(value,true);
    }
    //remove item from selectedList
    private void removeSelected(User value) {
        selectedUsers.remove(value);
        activity.onSelectionChanged();
        if(listener!=null)listener.onUserSelectionChanged(value,false);
    }

    //select a user if he is tapped for the first time and unselect him if he is already selected
    private void toggleUser(User user, ForwardViewHolder holder) {
        // Preselected users and users (not groups) with unsupported versions are locked, so a tap
        // does nothing.
        if ((hasPreselected && preselectedUsers.contains(user)) || (hasPreselected && !user.isGroupBool() && !VersionChecker.isSupported(user.getAppVer()))) {

        } else {
            // The contains check keeps a user from being added twice. onSelectionEmpty fires only
            // when this removal empties the list.
            if (selectedUsers.contains(user)) {
                removeSelected(user);
                if (selectedUsers.isEmpty()) {
                    activity.onSelectionEmpty();
                }

                holder.selectedIcon.hide();
            } else {
                // onUserSelected runs before the user is added, so at that point the list does not
                // yet hold them; onSelectionChanged follows from addSelected.
                activity.onUserSelected();
                holder.selectedIcon.show();
                addSelected(user);
            }

        }
    }

    private void bindStatus(final ForwardViewHolder holder, final User user){
        holder.statusText.setText(user.getStatus() == null ? "" : user.getStatus());
        // Typeface.create derives a normal-style face from the current one, clearing the bold
        // italic a recycled row may carry.
        holder.statusText.setTypeface(Typeface.create(holder.statusText.getTypeface(), Typeface.NORMAL));
        holder.statusText.setTextColor(context.getResources().getColor(R.color.colorTextDesc));

    }
    private void loadThumb(User user,ImageView photo){
        // Rows without a user or uid are skipped, broadcasts get a fixed icon, and a null
        // thumbnail leaves the view as it was.
        if (user == null) return;
        if (user.getUid() == null) return;
        if (user.isBroadcastBool()) {
            photo.setImageDrawable(DrawableResources.getDrawable(context, R.drawable.ic_broadcast_with_bg));
            return;
        }
        if (user.getThumbImg() != null)
            Glide.with(context)
                    .load(user.getThumbImg())
                    .into(photo);

    }

    @Override
    public ForwardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_forward, parent, false);
        return new ForwardViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    class ForwardViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout container;
        private ImageView photo;
        TextView nameText;
        TextView statusText;
        HidelyImageView selectedIcon;

        public ForwardViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container_layout);
            photo = itemView.findViewById(R.id.user_photo);
            nameText = itemView.findViewById(R.id.tv_name);
            statusText = itemView.findViewById(R.id.tv_status);
            selectedIcon = itemView.findViewById(R.id.img_selected);

        }
    }

    public List<User> getSelectedUsers(){
        // Returns the list itself, so callers see and can change the live selection.
        return selectedUsers;
    }


    public void clearSelections() {
        disposables.clear();
        // Empties the selection and rebinds every row so the icons hide; the activity and listener
        // are not notified.
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    public interface ForwardSelectionListener{
        /**
         * Called once per add or remove with the user and whether it is now selected.
         */
        void onUserSelectionChanged(User user,boolean selected);
    }
}
