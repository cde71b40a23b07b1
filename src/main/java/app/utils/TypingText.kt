/*
 * Only code 2 picks the recording label, so any other code, not just 1, reads as typing. A null
 * context gives an empty string.
 */
package app.utils

import android.content.Context
import xyz.garvira.vxm.R

/** What a group member is doing: 1 typing, 2 recording. */
object TypingText {
    @JvmStatic
    fun getActionText(context: Context?, action: Int): String =
        context?.getString(if (action == 2) R.string.recording else R.string.typing) ?: ""
}
