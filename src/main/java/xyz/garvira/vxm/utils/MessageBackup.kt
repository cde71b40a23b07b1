package xyz.garvira.vxm.utils

import app.chat.DbMigration
import app.chat.FileUtils
import app.chat.MediaStorage
import app.chat.PreferenceUtils
import app.chat.RealmManager
import errors.BackupUserMismatchException
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import app.observers.AppSession
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Chat
import xyz.garvira.vxm.model.realms.Contact
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.model.realms.Group2
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.RealmGroup

/**
 * This class used to create and restore local database backup file
 */
class MessageBackup {

    // Opened by exportBackup alone, which closes it; a restore leaves it unopened.
    private val realm by lazy { Realm.getDefaultInstance() }
    private val appFolderName: String = MyApp.context().getString(R.string.app_folder_name)

    companion object BackupFileChecker {

        private val backupDir: File = MediaStorage.getDatabasesDir()

        @JvmStatic
        fun getBackupDir(): File = backupDir
        private val tag: String = MessageBackup::class.java.name
        private val permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")

        /**
         * To check about backup database file is exist or not.
         *
         * @return {boolean} true if backup file is exist and not empty
         */
        fun hasBackup(): Boolean {
            val backupFile = File(getBackupDir(), "messages.fbup")
            // A zero-length file counts as no backup.
            return backupFile.exists() && backupFile.length() > 0
        }
    }

    /**
     * Copy realm database to app file dir
     *
     * @param src The path realm database place
     * @param fileName The database file name
     * @return the absolute path of the copied database
     */
    @Throws(IOException::class)
    private fun copyToFilesDir(src: String, fileName: String): String {
        val copy = File(MyApp.context().filesDir, fileName)
        FileUtils.ensureFile(copy.path)

        // Any earlier temp.realm is truncated and overwritten.
        FileOutputStream(copy).use { outputStream ->
            FileInputStream(File(src)).use { fis ->
                val buffer = ByteArray(1024)
                var length = 0
                // read returns -1 at the end of the stream, which ends the loop.
                while ({ length = fis.read(buffer); length }() > 0) {
                    outputStream.write(buffer, 0, length)
                }
            }
        }
        return copy.absolutePath
    }

    /**
     * To export database from default realm to a backup file
     *
     * @return the backup database file
     */
    fun exportBackup(): File {
        val backupFile = File(getBackupDir(), "messages.fbup")
        // Deleted first because Realm's writeCopyTo refuses an existing destination file.
        backupFile.delete()
        realm.writeCopyTo(backupFile)
        // Closes this object's realm, so one MessageBackup can export only once.
        realm.close()
        // Stored as epoch milliseconds.
        PreferenceUtils.saveLastBackupTime(Date().getTime())
        return backupFile
    }

    /**
     * To import database from backup file to default realm
     *
     * @param restoreMedia true to point media local paths to the current root folder
     */
    fun restoreBackup(restoreMedia: Boolean) {
        // Copy backup file to the app files dir
        copyToFilesDir(getBackupDir().toString() + "/" + "messages.fbup", "temp.realm")

        // Open backup file
        val backupConfig = RealmConfiguration.Builder()
                .name("temp.realm")
                .schemaVersion(DbMigration.SCHEMA_VERSION)
                .migration(DbMigration())
                .build()
        // Opening at the current schema version runs DbMigration on backups written at an older one.
        val backupRealm = Realm.getInstance(backupConfig)

        // Checking backup is for this account
        val contact = backupRealm.where(Contact::class.java).findFirst()
        // The first Contact's uid must equal the signed-in uid. A backup with no contacts is also
        // rejected, before anything is written.
        if (contact == null || contact.getUid() != AppSession.uid) {
            backupRealm.close()
            Realm.deleteRealm(backupConfig)
            throw BackupUserMismatchException()
        }

        // Get data from backup file
        val messages = backupRealm.where(Message::class.java).findAll()
        val chats = backupRealm.where(Chat::class.java).findAll()
        val realmgroups = backupRealm.where(RealmGroup::class.java).findAll()
        val fireCalls = backupRealm.where(FireCall::class.java).findAll()
        val groups = backupRealm.where(Group2::class.java).findAll()
        val realmManager = RealmManager.getInstance()

        for (msg in messages) {
            val message = realmManager.copyMessage(msg)
            if (restoreMedia) {
                val localPath = message.localPath
                if (!localPath.isNullOrEmpty()) {
                    // Keeps the part after the app folder and rebases it on the current root. With
                    // folder Chat, /old/Chat/images/a.jpg becomes <root>/images/a.jpg. Without
                    // that segment the whole path is appended after the root.
                    var fileName = localPath.substringAfter("/$appFolderName/")
                    fileName = "${MediaStorage.getRootDir()}/$fileName"
                    message.localPath = fileName
                }
            }
            realmManager.saveObjectToRealm(message)
        }
        for (group in realmgroups) {
            realmManager.saveObjectToRealm(group)
        }
        for (chat in chats) {
            realmManager.saveChat(chat)
        }
        for (call in fireCalls) {
            realmManager.saveObjectToRealm(call)
        }
        for (group in groups) {
            realmManager.saveObjectToRealm(group)
        }

        // Finish
        backupRealm.close()
        // deleteRealm needs every instance of this configuration closed, hence the close just
        // above.
        Realm.deleteRealm(backupConfig)
    }
}
