/*
 * Publishes a chat message's downloaded file to shared storage. The message type picks the
 * MediaStore collection and standard folder, a new entry is inserted under the app's subfolder,
 * and the local file is streamed into that entry. The caller gets the new entry's URI, or null
 * when no collection fits or the insert fails.
 */
package media

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.chat.MediaStorage
import app.chat.StringUtils
import types.MessageTypes
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.utils.MyApp
import java.io.File

/** Copies a downloaded image, video or audio file into the shared MediaStore (API 29+). */
object MediaStoreWriter {
    @JvmStatic
    fun save(message: Message, name: String): Uri? {
        val type = message.type
        // Types 9 and 10 are audio, sent and received. For example, a received image of type 4
        // goes to the images collection under the Pictures folder.
        val (collection, folder) = when {
            MessageTypes.isImage(type) -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
            MessageTypes.isVideo(type) -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
            MessageTypes.isVoice(type) || type == 9 || type == 10 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
            else -> return null
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, StringUtils.getMimeType(name))
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/" + MediaStorage.appFolderName)
        }
        val resolver = MyApp.context().contentResolver
        val uri = resolver.insert(collection, values) ?: return null
        // The file is copied only when the resolver opens a stream for the entry; a message
        // without a local path makes save return null.
        resolver.openOutputStream(uri)?.use { out -> File(message.localPath ?: return null).inputStream().use { it.copyTo(out) } }
        return uri
    }
}
