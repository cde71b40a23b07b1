/*
 * Shows a chat's images and videos as a grid and lets the user pick several for deletion. The
 * context must be the MediaGalleryActivity, which holds the selection-mode flag and the chat user;
 * the adapter keeps the picked messages in selectedItems and reports their count back to it. A
 * long press picks the item and starts selection mode; in that mode taps toggle picks and dropping
 * the last one ends the mode, while outside it a tap opens the message full screen. deleteSelected
 * and clearSelection both empty the selection.
 */
package ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.chat.RealmManager;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.FullscreenActivity;
import xyz.garvira.vxm.activities.MediaGalleryActivity;
import xyz.garvira.vxm.model.realms.Message;

public class MediaGalleryAdapter extends RecyclerView.Adapter<MediaGalleryAdapter.GalleryViewHolder> {

    List items;
    Context context;
    /**
     * Matched with List.contains and remove, so Message equality decides whether an item counts as
     * picked.
     */
    List <Message> selectedItems = new ArrayList<>();
    MediaGalleryActivity activity;

    public MediaGalleryAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        // Throws ClassCastException unless the adapter is built with a MediaGalleryActivity.
        this.activity = (MediaGalleryActivity) context;

    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {

        final Message message = (Message) items.get(position);
        final String path = message.getLocalPath();
        final String messageId = message.getMessageId();

        // Holders are reused, so the check overlay is set from selectedItems on every bind,
        // clearing one left from another message.
        updateOverlay(holder, message);

        // Images load from the local path; videos show their thumbnail plus the duration text.
        if (!message.isVideo()) {
            Glide.with(context).load(path).placeholder(R.drawable.image_placeholder).into(holder.imageView);
            holder.videoInfoLayout.setVisibility(View.GONE);
        } else {
            holder.videoInfoLayout.setVisibility(View.VISIBLE);
            Glide.with(context).load(message.getThumb()).placeholder(R.drawable.image_placeholder).into(holder.imageView);
            String time = message.getDuration();
            holder.videoLengthText.setText(time);
        }

        holder.overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSelectionMode()){

                    // The listener sits on the FrameLayout overlay, so v is that layout and the
                    // check can be drawn on it straight away.
                    FrameLayout frameLayout = (FrameLayout) v;
                    if (selectedItems.contains(message)){ //if already selected
                        removeSelection(frameLayout, message);
                    }else{ //if not selected
                        addSelection(frameLayout,message);
                    }
                }else{
                    Intent intent = new Intent(context, FullscreenActivity.class);
                    intent.putExtra("path", path);
                    // The uid comes from the gallery's chat user, read at tap time.
                    intent.putExtra("uid", activity.getChatUser().getUid());
                    intent.putExtra("messageId", messageId);
                    context.startActivity(intent);
                }

            }
        });

        holder.overlayLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In selection mode already, a long press picks nothing, yet startSelectionMode is
                // still called.
                if (!isSelectionMode()) {
                    FrameLayout frameLayout = (FrameLayout) v;
                    addSelection(frameLayout,message);
                }
                activity.startSelectionMode();
                return true;
            }
        });

    }

    private Drawable getCheckOverlay() {
        return ContextCompat.getDrawable(context, R.drawable.check_image_overlay);
    }

    private boolean isSelectionMode() {
        return activity.isInSelectionMode();
    }

    /**
     * Adds the message, draws the check and sends the new count; duplicates are guarded by the
     * contains check in the tap path and by the mode check on long press.
     */
    private void addSelection(FrameLayout overlayLayout, Message message) {

        selectedItems.add(message);
        setOverlay(overlayLayout, true);
        activity.updateSelectedCount(selectedItems.size());

    }

    private void removeSelection(FrameLayout overlayLayout, Message message) {
        setOverlay(overlayLayout,false);
        selectedItems.remove(message);
        activity.updateSelectedCount(selectedItems.size());

        // With one item picked, tapping it sends a count of 0 and then ends selection mode.
        if (selectedItems.isEmpty()) {
            activity.exitSelectionMode();
        }

    }

    private void updateOverlay(GalleryViewHolder holder, Message message){
        boolean isSelected = selectedItems.contains(message);
        setOverlay(holder.overlayLayout, isSelected);
    }

    private void setOverlay(FrameLayout overlayLayout, boolean isSelected) {
        // A null foreground removes the check overlay.
        overlayLayout.setForeground(isSelected ? getCheckOverlay() : null);
    }

    public void deleteSelected(boolean deleteMedia) {
        for (Message item : selectedItems) {
            // Each picked message is deleted by its chat id and message id; deleteMedia is passed
            // through unchanged.
            RealmManager.getInstance().deleteMessage(item.getChatId(), item.getMessageId(), deleteMedia);
        }
        selectedItems.clear();
    }

    public void clearSelection() {
        selectedItems.clear();
        // Redraws every row so all check overlays are removed.
        notifyDataSetChanged();
    }

    public List getSelectedItems() {
        // Returns the live list, not a copy, so later picks show in it and edits by the caller
        // change the selection.
        return selectedItems;
    }

    static class GalleryViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private RelativeLayout videoInfoLayout;
        private TextView videoLengthText;
        private FrameLayout overlayLayout;

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_gallery);
            videoInfoLayout = itemView.findViewById(R.id.layout_video_info_gallery);
            videoLengthText = itemView.findViewById(R.id.tv_video_length);
            overlayLayout = itemView.findViewById(R.id.frame_layout);

        }
    }

}
