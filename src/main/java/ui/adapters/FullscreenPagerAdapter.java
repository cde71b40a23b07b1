/*
 * Pages through media messages full screen, making a video player page for video messages and an
 * image page for the rest. setPrimaryItem records which kind of page is showing, and
 * getPrimaryView exposes the image view of a shown image page. Because getItemPosition answers
 * POSITION_NONE, refresh rebuilds every page from the current list.
 */
package ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import fragments.ImageViewFragment;
import fragments.VideoPlayer;
import xyz.garvira.vxm.model.realms.Message;

public class FullscreenPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private List items;
    ImageViewFragment imageFragment;
    VideoPlayer videoFragment;
    /**
     * Passed only to image pages, with the page index; it is kept apart from items.size().
     */
    private int totalCount;

    public FullscreenPagerAdapter(FragmentManager fm, Context context, List items, int totalCount) {
        super(fm);
        this.context = context;
        this.items = items;
        log("FullScreenAdapter made items size is "+items.size());
        this.totalCount = totalCount;
    }

    @Override
    public int getCount() {
        return items.size() ;
    }

    /**
     * The pager calls this only when a page must be made; each item must be a Message.
     */
    @Override
    public Fragment getItem(int i) {

        Message message = (Message) items.get(i);
        log("isVideo "+message.isVideo());
        if (message.isVideo()) {
            log("Create VideoViewFragment position "+i+" message path "+message.getLocalPath());
            return VideoPlayer.newInstance(context, message);

        } else {
            log("Create ImageViewFragment position "+i+" message path "+message.getLocalPath());
            return ImageViewFragment.newInstance(context, message, i, totalCount);
        }

    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the pager that no existing page keeps its place, so notifyDataSetChanged drops and
        // recreates them all rather than reusing a page for a message that is gone.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The page shown now.
        videoFragment = object instanceof VideoPlayer ? (VideoPlayer) object : null;
        imageFragment = object instanceof ImageViewFragment ? (ImageViewFragment) object : null;
    }

    /** Builds the pages again after the list changed (a delete); every page answers POSITION_NONE. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public View getPrimaryView(){
        // Null while the page shown is a video or no page is shown yet.
        if (videoFragment != null){
            return null;
        }else{
            return imageFragment == null ? null : imageFragment.getImageView();
        }
    }

    private static void log(String message){
    }
}
