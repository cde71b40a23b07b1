package ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.circularstatusview.CircularStatusView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.List;

import app.chat.DateFormatter;
import app.chat.FontUtils;
import app.chat.PreferenceUtils;
import app.chat.RealmManager;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Status;
import xyz.garvira.vxm.model.realms.TextStatus;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.model.realms.UserStatuses;
import xyz.garvira.vxm.views.TextViewWithShapeBackground;

/**
 * Shows one row per user with a status ring. statuses is what is displayed, and allStatuses keeps
 * the unfiltered collection so a filter can be undone.
 */
public class StatusListAdapter extends RealmRecyclerViewAdapter {

    private Context context;
    private List<UserStatuses> statuses;//the one which will change if a filter was called
    private List<UserStatuses> allStatuses;//the full one
    private OnStatusClickListener listener;



    public StatusListAdapter(@Nullable OrderedRealmCollection<UserStatuses> data, boolean autoUpdate, Context context,
                             OnStatusClickListener listener) {
        super(data, autoUpdate);
        // Both fields start as the same collection, so until a filter runs they are the same list.
        this.statuses = data;
        this.allStatuses = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_status, parent, false);
        return new StatusViewHolder(view);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder myHolder, int position) {
        StatusViewHolder holder = (StatusViewHolder) myHolder;
        bindStatus(holder, position);

    }

    /**
     * A null query throws. A blank or whitespace-only query restores the full list. Any other
     * query is passed to the search untrimmed. The whole list is swapped, so only a full data-set
     * change notification fits, and the automatic updates then follow the list shown.
     */
    public void filterStatuses(String query) {

        if(!query.trim().isEmpty()) {
            statuses = RealmManager.getInstance().searchStatuses(query);
        }
        else {
            statuses = allStatuses;
        }

        updateData((OrderedRealmCollection) statuses);
    }

    public void bindStatus(StatusViewHolder holder, int position) {

        //bind the status
        UserStatuses currentStatuses = statuses.get(holder.getAdapterPosition());
        holder.bind(currentStatuses);

    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }


    class StatusViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImageView;
        private TextView usernameView;
        private TextView lastTimeView;
        private TextViewWithShapeBackground textStatusView;//for the text status only
        private CircularStatusView circularStatusView;


        StatusViewHolder(View view) {
            super(view);
            profileImageView = view.findViewById(R.id.profile_image);
            usernameView = view.findViewById(R.id.tv_username);
            lastTimeView = view.findViewById(R.id.tv_last_status_time);
            circularStatusView = view.findViewById(R.id.circular_status_view);
            textStatusView = view.findViewById(R.id.tv_text_status);
        }

        /**
         * uses to change the color of the seen sections on the circular status view
         */
        private void applySeenColors(RealmResults<Status> statuses) {

            // Portion i is colored by the i-th status in getFilteredStatuses order. This relies on
            // setPortionsCount having been called with the same size first.
            for (int i = 0; i < statuses.size(); i++) {
                Status status = statuses.get(i);
                int color;

                if (status.isSeen()) {
                    color =  context.getResources().getColor(R.color.status_seen_color);
                } else {
                    color =  context.getResources().getColor(R.color.status_not_seen_color);
                }
                //let the section with an index of i to turn to that color
                circularStatusView.setPortionColorForIndex(i, color);


            }
        }

        /**
         * Resets to empty text and black, the same color used when a text status has a bad color.
         */
        private void clearTextStatus(){
            textStatusView.setText("");
            textStatusView.setShapeColor(Color.BLACK);
        }



        public void bind(UserStatuses userStatuses) {
            //lets bind this
            User user = userStatuses.getUser();

            // A status with no linked user falls back to the default user, so the name and image
            // still bind.
            if(user == null){
                user = PreferenceUtils.getCurrentUser();
            }

            usernameView.setText(user.getProperUserName("v"));
            //then bind the statuses

            RealmResults<Status> statuses = userStatuses.getFilteredStatuses();

            //check if its empty
            if(!statuses.isEmpty()){

               // The last entry supplies both the time shown and the thumbnail or text preview.
               Status lastStatus = statuses.last();


               //first set the time
                lastTimeView.setText(DateFormatter.format(lastStatus.getTimestamp()));

                //then set the circular status
                //set how many sections in this status
                circularStatusView.setPortionsCount(statuses.size());

                //change the colors based on which status is seen or not
                if (userStatuses.isAreAllSeen()) {
                    circularStatusView.setPortionsColor(context.getResources().getColor(R.color.status_seen_color));
                }
                else {
                    applySeenColors(statuses);
                }


                //then bind the thumb image (type 3 is a text status)
                if(lastStatus.getType() == 3){
                    textStatusView.setVisibility(View.VISIBLE);
                    profileImageView.setVisibility(View.GONE);


                    TextStatus textStatus = lastStatus.getTextStatus();

                    //to prevent crash if there is no text status
                    if(textStatus != null){
                        textStatusView.setText(textStatus.getText());

                        // A malformed or missing color string makes parseColor throw, and the
                        // shape then falls back to black.
                        try {
                            String color = textStatus.getBackgroundColor();
                            textStatusView.setShapeColor(Color.parseColor(color));
                        }
                        catch (Exception e){
                            //if there was an exception

                            textStatusView.setShapeColor(Color.BLACK);
                        }

                        // The font is applied only when FontUtils reports the asset exists.
                        // Otherwise the current typeface is kept.
                        applyFontStyle(textStatusView,textStatus.getFontName());
                    }

                }
                else {
                    textStatusView.setVisibility(View.GONE);
                    profileImageView.setVisibility(View.VISIBLE);
                    //if its not a text status we can load
                    Glide.with(context).load(lastStatus.getThumbImg()).into(profileImageView);
                    //then clear the text status
                    clearTextStatus();
                }

            }
            else {
                textStatusView.setVisibility(View.GONE);
                profileImageView.setVisibility(View.VISIBLE);
                lastTimeView.setText("");
                circularStatusView.setPortionsCount(0);
                //just load the user data instead
                Glide.with(context).load(user.getThumbImg()).into(profileImageView);
                //then clear the text status
                clearTextStatus();
            }



            //click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onStatusClick(v, userStatuses);
                    }
                }
            });
        }
    }

    public interface OnStatusClickListener {
        void onStatusClick(View view, UserStatuses userStatuses);
    }


    private void applyFontStyle(TextView textView, String fontName){
        if(FontUtils.hasFontAsset(fontName)){
            applyTypeface(textView,fontName);
        }
    }
    private void applyTypeface(TextView textView, String fontName){
        // Fonts are loaded from the assets fonts folder, for example "Foo.ttf" becomes
        // "fonts/Foo.ttf".
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
    }

}
