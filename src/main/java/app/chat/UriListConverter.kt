/*
 * Maps each Uri to its string form, keeping the order, and can be called statically from Java.
 */
package app.chat

import android.net.Uri

object UriListConverter {
    @JvmStatic
    fun toStringList(uris: List<Uri>): List<String> {
        return uris.map { it.toString() }
    }
}
