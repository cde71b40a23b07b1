/*
 * Every callback passes the row's position, the tapped view and the row's message; which method is
 * called depends on the part of the row touched.
 */
package listeners;

import android.view.View;

import xyz.garvira.vxm.model.realms.Message;

/** What a chat row reports: taps on its parts and long presses, with the row's position. */
public interface MessageActionListener {
    void onRootClick(int position, View view, Message message);

    void onContainerClick(int position, View view, Message message);

    void onLongClick(int position, View view, Message message);

    void onQuotedClick(int position, View view, Message message);

    /** The row's download or upload button. */
    void onDownloadClick(int position, View view, Message message);

    /** The play button of a media row. */
    void onItemClick(int position, View view, Message message);
}
