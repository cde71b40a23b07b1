/*
 * Maps playback and delivery states to drawable resource ids.
 */
package app.chat;

import xyz.garvira.vxm.R;

/** Icons of the play button and of a message's delivery state. */
public abstract class IconResolver {

    public static int getPlayIcon(boolean isPlaying) {
        // While playing, the button shows pause; otherwise it shows play.
        return isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow;
    }

    /** 0 pending, 1 sent, 2 received, 3 read. */
    public static int getStatusIcon(int status) {
        switch (status) {
            case 1:
                return R.drawable.ic_check;
            case 2:
                return R.drawable.ic_done_all;
            case 3:
                return R.drawable.ic_done_all_read;
            default:
                // Any value outside 1 to 3, not only 0, falls through to the pending clock icon.
                return R.drawable.ic_watch_later;
        }
    }
}
