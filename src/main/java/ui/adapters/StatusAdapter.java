/*
 * Lists the user's own statuses with time, seen count and either a thumbnail or, for text
 * statuses, the text on a coloured shape. It always auto-updates from the Realm collection given
 * to it, and the selectedStatuses list from the constructor decides which rows are highlighted and
 * show the selected icon. Taps and long presses go to one StatusClickListener together with the
 * row's selected icon; the highlight follows selectedStatuses only when a row is bound.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.hidely.hidelyviews.HidelyImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.List;

import app.chat.DateFormatter;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Status;
import xyz.garvira.vxm.model.realms.TextStatus;
import xyz.garvira.vxm.views.TextViewWithShapeBackground;

public class StatusAdapter extends RealmRecyclerViewAdapter <Status, StatusAdapter.StatusViewHolder> {

    private List statuses;
    private List selectedStatuses;
    private Context context;
    private StatusClickListener listener;

    public StatusAdapter(OrderedRealmCollection statuses, List selectedStatuses,  Context context) {
        // True makes the base adapter watch the collection and refresh rows as statuses change.
        super(statuses, true);
        this.statuses = statuses;
        // Held by reference, so outside changes to the selection show once rows are bound again.
        this.selectedStatuses = selectedStatuses;
        this.context = context;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_my_status, viewGroup, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {

        bindStatus(holder, position);

    }

    public void bindStatus(StatusViewHolder holder, int position){
        Status status = (Status) statuses.get(position);
        holder.bind(status);
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    public void setListener(StatusClickListener listener) {
        this.listener = listener;
    }

    class StatusViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView timeText;
        private TextView seenCountText;
        private HidelyImageView selectedIcon;
        private TextViewWithShapeBackground textStatusView;

        public StatusViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_image);
            timeText = itemView.findViewById(R.id.tv_status_time);
            selectedIcon = itemView.findViewById(R.id.img_selected);
            seenCountText = itemView.findViewById(R.id.tv_status_seen_count);
            textStatusView = itemView.findViewById(R.id.tv_text_status);

        }

        public void bind(final Status status) {

            // Both branches set colour and icon, so a reused holder never keeps another status's
            // highlight.
            if (selectedStatuses.contains(status)) {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                itemView.setBackgroundColor(Color.WHITE);
                selectedIcon.setVisibility(View.INVISIBLE);

            }

            timeText.setText(DateFormatter.formatTime(status.getTimestamp()));
            // The count is turned into text first; setText with a bare int would read it as a
            // string resource id.
            seenCountText.setText( status.getSeenCount() + "");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStatusClick(v, selectedIcon,status);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onStatusLongClick(v, selectedIcon,status);
                    }
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });

            // type 3 is a text status
            if (status.getType() == 3) {
                textStatusView.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.GONE);
                TextStatus textStatus = status.getTextStatus();
                if (textStatus != null) {
                    textStatusView.setText(textStatus.getText());
                    // A malformed or missing colour string makes parseColor throw, and the shape
                    // then falls back to black.
                    try {
                        textStatusView.setShapeColor(Color.parseColor(textStatus.getBackgroundColor()));
                    } catch (Exception e) {
                        textStatusView.setShapeColor(Color.BLACK);
                    }
                }
            } else {
                // Non-text statuses hide the text view and load the thumbnail instead, undoing a
                // text layout left on a reused holder.
                textStatusView.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(status.getThumbImg()).into(profileImage);
            }

        }

    }

    /**
     * Both calls get the tapped row, its selected icon and the status bound to it.
     */
    public interface StatusClickListener {

        void onStatusClick(View v, HidelyImageView selectedIcon, Status status);

        void onStatusLongClick(View v, HidelyImageView selectedIcon, Status status);
    }

}
