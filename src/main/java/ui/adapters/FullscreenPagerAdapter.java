package ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.o0_2;

import java.util.List;

import fragments.ImageViewFragment;
import fragments.VideoPlayer;
import xyz.garvira.vxm.model.realms.Message;

/**
 * Pages come from items, whose elements must be Message: getItem and destroyItem cast them
 * unchecked.
 */
public class FullscreenPagerAdapter extends o0_2 {
    private Context context;
    private List items;
    ImageViewFragment imageFragment;
    VideoPlayer videoFragment;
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

    @Override
    public Fragment getItem(int i) {

        Message message = (Message) items.get(i);
        log("isVideo "+message.isVideo());
        if (message.isVideo()) {
            log("Create VideoViewFragment position "+i+" message path "+message.getLocalPath());
            return VideoPlayer.newInstance(context, (Message) items.get(i));

        } else {
            log("Create ImageViewFragment position "+i+" message path "+message.getLocalPath());
            // Only image pages receive the position and totalCount; video pages get the message
            // alone.
            return ImageViewFragment.newInstance(context, (Message) items.get(i), i, totalCount);
        }

    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page answers POSITION_NONE, so no existing page is reported as still holding its
        // position.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // The cast below relies on the same isVideo test getItem used, so the fragment type
        // matches what was created here.
        Message message = (Message) items.get(position);
        if (message.isVideo()) {
            videoFragment = (VideoPlayer) object;
        } else {
            imageFragment = (ImageViewFragment) object;
        }
    }

    public View getPrimaryView(){
        // Once any video page has been destroyed this returns null, even if later pages are
        // images.
        if (videoFragment != null){
            return null;
        }else{
            return imageFragment.getImageView();
        }
    }

    /**
     * Has no body, but the strings passed to it are still built by each caller.
     */
    private static void log(String message){
    }
}
