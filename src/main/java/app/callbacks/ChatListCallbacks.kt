/*
 * Lets the chat list ask its host to start a selection action mode with the given callback.
 */
package app.callbacks

import android.view.ActionMode

/** The host of the chat list starts its selection mode. */
interface ChatListCallbacks {
    fun startChatActionMode(callback: ActionMode.Callback)
}
