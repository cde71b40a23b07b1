/*
 * Looks up a content URI's MIME type through the context's content resolver and maps it to an
 * extension, such as image/jpeg to jpg. The companion lets callers use it without making an
 * instance.
 */
package media

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

/** The extension (without its dot) that a content URI's type has; null when it is unknown. */
open class ExtensionResolver {
    fun resolveExtension(context: Context, uri: Uri): String? =
        context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }

    fun isImage(context: Context, uri: Uri) = context.contentResolver.getType(uri)?.startsWith("image/") == true

    companion object Companion : ExtensionResolver()
}
