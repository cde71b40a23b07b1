/*
 * Shows a strip of a chat's media messages and, when the list holds more than 13 items, one extra
 * arrow row at the end that opens the full media gallery. View type 0 is a media row bound to open
 * that message full screen; type 1 is the arrow. onBindViewHolder picks one view and one click
 * listener per row kind and sets them at its end. Every tap starts an activity carrying the uid of
 * currentUser.
 */
package ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.FullscreenActivity;
import xyz.garvira.vxm.activities.MediaGalleryActivity;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;

public class MediaPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List items;
    User currentUser;

    public MediaPreviewAdapter(Context context, List items, User currentUser) {
        this.context = context;
        this.items = items;
        this.currentUser = currentUser;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes only from the position one past the last item, so this branch makes at most
        // one arrow row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_arrow, parent, false);
            return new ArrowViewHolder(view);

        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public int getItemCount() {

        // With 14 items this returns 15 and row 14 becomes the arrow; with 13 or fewer no extra
        // row exists.
        if (items.size() > 13) {
            return items.size() + 1;
        } else {
            return items.size();
        }

    }

    @Override
    public int getItemViewType(int position) {

        // Only the row one past the last item is type 1, and that row exists only when
        // getItemCount added it.
        if (position == items.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        View.OnClickListener listener;
        View view;

        if (getItemViewType(position) == 0) { //If is a media view

            MediaViewHolder viewHolder = (MediaViewHolder) holder;
            // Reached only for positions below items.size(), so the get stays in range.
            final Message message = (Message) items.get(position);
            final String path = message.getLocalPath();
            final String messageId = message.getMessageId();

            if (!message.isVideo()) {
                Glide.with(context).load(path).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);
                viewHolder.videoInfoLayout.setVisibility(View.GONE);
            } else {
                viewHolder.videoInfoLayout.setVisibility(View.VISIBLE);
                Glide.with(context).load(message.getThumb()).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);
                String time = message.getDuration();
                viewHolder.videoLengthText.setText(time);
            }

            // For media rows the tap target is the image, not the whole row.
            view = viewHolder.imageView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FullscreenActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("uid", currentUser.getUid());
                    intent.putExtra("messageId", messageId);
                    context.startActivity(intent);
                }
            };
        } else {//if is arrow view


            // For the arrow row only the button takes the tap.
            view = ((ArrowViewHolder) holder).arrowButton;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MediaGalleryActivity.class);
                    // The gallery is opened with currentUser's uid and no message id, unlike the
                    // full screen view.
                    intent.putExtra("uid", currentUser.getUid());
                    context.startActivity(intent);
                }
            };

        }



        // Set on each bind so a reused holder opens the item it now shows.
        view.setOnClickListener(listener);


    }


    class MediaViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private RelativeLayout videoInfoLayout;
        private TextView videoLengthText;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_media);
            videoInfoLayout = itemView.findViewById(R.id.layout_video_info_gallery);
            videoLengthText = itemView.findViewById(R.id.tv_video_length);

        }
    }

    class ArrowViewHolder extends RecyclerView.ViewHolder {

        private ImageButton arrowButton;

        public ArrowViewHolder(@NonNull View itemView) {
            super(itemView);
            arrowButton = itemView.findViewById(R.id.btn_arrow);
        }
    }
}
