/*
 * Shows call records from Realm as list rows. items is the collection currently displayed and
 * allItems the one passed in; filter switches between allItems and RealmManager search results
 * through updateData. Row count and binding both read items. Each CallViewHolder fills its row
 * from one FireCall, highlights it when the caller's selectedItems list contains it, and routes
 * taps, long presses and call-button presses to the CallActionListener. selectedItems is only
 * read, so the highlight set here changes only when a row is bound again.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.hidely.hidelyviews.HidelyImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

import app.chat.DateFormatter;
import app.chat.RealmManager;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.FireCall;
import xyz.garvira.vxm.model.realms.User;

public class CallLogAdapter extends RealmRecyclerViewAdapter {


    private Context context;
    private CallActionListener listener;
    /**
     * The collection rows are read from; it starts as allItems and filter replaces it.
     */
    private List<FireCall> items;
    /**
     * The collection given to the constructor, restored by a blank query.
     */
    private List<FireCall> allItems;
    /**
     * Owned by the caller; a row is highlighted when this list contains its call.
     */
    private List<FireCall> selectedItems;

    public CallLogAdapter(OrderedRealmCollection<FireCall> data,List<FireCall> selectedItems ,Context context,CallActionListener listener) {
        // Automatic updates follow the collection shown, the one rows are read from.
        super(data, true);
        this.items = data;
        this.allItems = data;
        this.selectedItems=selectedItems;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CallViewHolder viewHolder = (CallViewHolder) holder;
        bindRow(viewHolder, position);
    }

    public void filter(String query){
        // A blank or whitespace-only query restores the full list, and a null query throws. Any
        // other query swaps in search results, whose changes the automatic updates then follow,
        // and redraws every row.
        if(query.trim().isEmpty())items = allItems;
        else {
            items = RealmManager.getInstance().searchCalls(query);
        }
        updateData((OrderedRealmCollection) items);
    }

    public void bindRow(CallViewHolder holder, int position) {
        // Reads items, not the superclass's data, so items must stay in step with what updateData
        // received.
        FireCall fireCall = items.get(position);
        holder.bindCall(fireCall);
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_call, parent, false);
        return new CallViewHolder(v);
    }


    @Override
    public int getItemCount() {
        // Overridden so the row count follows items.
        return items.size();
    }

    public interface CallActionListener {
        void onCallButtonClick(View v, FireCall fireCall);

        /**
         * selectedIcon is passed so the listener can show or hide the row's selection icon.
         */
        void onItemClick(HidelyImageView selectedIcon,View v, FireCall fireCall);

        void onItemLongClick(HidelyImageView selectedIcon,View v, FireCall fireCall);

    }

    class CallViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView nameText;
        private TextView timeText;
        private ImageView typeIcon;
        private ImageButton callButton;
        private HidelyImageView selectedIcon;

        public CallViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            nameText = itemView.findViewById(R.id.tv_username);
            timeText = itemView.findViewById(R.id.tv_call_time);
            typeIcon = itemView.findViewById(R.id.call_type);
            callButton = itemView.findViewById(R.id.btn_call);
            selectedIcon=itemView.findViewById(R.id.img_selected);

        }

        /**
         * Direction 1 gets the made-call icon and 2 the received-call icon, both tinted green; any
         * other value gets the received icon tinted red. mutate gives this drawable its own state,
         * so the tint does not spread to other drawables loaded from the same resource.
         */
        private Drawable getCallIcon(int callType) {
            Drawable receivedCall = context.getResources().getDrawable(R.drawable.ic_call_received);
            Drawable madeCall = context.getResources().getDrawable(R.drawable.ic_call_made);
            switch (callType) {
                case 1: {
                    madeCall.mutate();
                    DrawableCompat.setTintMode(madeCall, PorterDuff.Mode.SRC_IN);
                    DrawableCompat.setTint(madeCall, context.getResources().getColor(R.color.colorGreen));
                    return madeCall;
                }
                case 2: {
                    receivedCall.mutate();
                    DrawableCompat.setTintMode(receivedCall, PorterDuff.Mode.SRC_IN);
                    DrawableCompat.setTint(receivedCall,context.getResources().getColor(R.color.colorGreen));
                    return receivedCall;
                }
                default: {
                    receivedCall.mutate();
                    DrawableCompat.setTintMode(receivedCall, PorterDuff.Mode.SRC_IN);
                    DrawableCompat.setTint(receivedCall, context.getResources().getColor(R.color.red));
                    return receivedCall;
                }

            }
        }

        public void bindCall(final FireCall fireCall) {
            User user = fireCall.getUser();
            if (user != null) {
                nameText.setText(user.getProperUserName("p"));
                Glide.with(context)
                        .load(user.getThumbImg())
                        .into(profileImage);
            } else {
                //if there is no user, use the call's name
                nameText.setText(fireCall.getPhone());
                // Clearing cancels any Glide load still aimed at this recycled view, so that load
                // cannot replace the placeholder afterwards.
                Glide.with(context).clear(profileImage);
                profileImage.setImageResource(R.drawable.placeholder_image);
            }
            typeIcon.setImageDrawable(getCallIcon(fireCall.getDirection()));
            callButton.setImageResource(fireCall.isVideo() ? R.drawable.ic_videocam_blue : R.drawable.ic_phone_blue);
            timeText.setText(DateFormatter.format(fireCall.getTimestamp()));

            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // when selection changes.
            if(selectedItems.contains(fireCall)){
                this.itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.item_selected_background_color));
                selectedIcon.setVisibility(View.VISIBLE);
            }else{
                this.itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.bgColor));
                selectedIcon.setVisibility(View.INVISIBLE);
            }

            // Listeners are set on every bind, so a recycled view reports the FireCall it now
            // shows. A null listener makes taps do nothing.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(selectedIcon,v, fireCall);
                    }
                }
            });
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(selectedIcon,v, fireCall);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCallButtonClick(v, fireCall);
                    }
                }
            });

        }
    }
}
