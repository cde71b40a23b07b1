package xyz.garvira.vxm.utils

import app.chat.JobSync
import app.chat.MediaStorage
import db.unzip
import errors.BackupUserMismatchException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.garvira.vxm.R
import java.io.File

/**
 * The backup file in the app's folder: MessageBackup's copy of the database and the media folders,
 * zipped with ZipUtils.
 */
object ChatBackup {

    fun file() = File(MediaStorage.getBackupDir(), "chats.zip")

    /** The media folders, sent ones included, that the backup takes and the storage usage counts. */
    fun mediaFolders() = arrayOf(MediaStorage.getImagesDir(), MediaStorage.getSentImagesDir(),
        MediaStorage.getVideoDir(), MediaStorage.getSentVideoDir(), MediaStorage.getAudioDir(),
        MediaStorage.getSentAudioDir(), MediaStorage.getVoiceMessageDir(), MediaStorage.getSentVoiceDir(),
        MediaStorage.getFilesDir(), MediaStorage.getSentFilesDir(), MediaStorage.getStickersDir(),
        MediaStorage.getSentStickersDir())

    suspend fun create(zip: ZipUtils = ZipUtils()): File = withContext(Dispatchers.IO) {
        val database = MessageBackup().exportBackup()
        zip.compressToZip(mediaFolders() + database.parent, emptyArray(), file().path)
        file()
    }

    /**
     * Unpacks the backup apart, restores its database and then its media, and issues the restored
     * pending jobs again. Null when done, else the message saying why not; a refused or unreadable
     * backup leaves the database and the media folders as they were.
     */
    suspend fun restore(file: File = file()): Int? = withContext(Dispatchers.IO) {
        val unpacked = File(MyApp.context().cacheDir, "restore")
        try {
            unpacked.deleteRecursively()
            file.unzip(unpacked) {}
            File(unpacked, "Databases").copyRecursively(MessageBackup.getBackupDir(), true)
            MessageBackup().restoreBackup(true)
            unpacked.copyRecursively(File(MediaStorage.getRootDir()), true)
            JobSync.rescheduleJobs(MyApp.context())
            null
        } catch (e: BackupUserMismatchException) {
            R.string.backup_user_mismatch
        } catch (e: Exception) {
            if (file.exists()) R.string.backup_unreadable else R.string.no_backup
        } finally {
            unpacked.deleteRecursively()
        }
    }
}
