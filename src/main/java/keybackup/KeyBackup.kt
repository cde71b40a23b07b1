/*
 * Registers the current user with EThree and keeps their private key recoverable through a backup
 * protected by a generated password, which is saved in the database under AppSession.uid.
 * registerUser is the only entry point. A new registration saves the password and then backs up
 * the key, while an already registered user has that password read back and the key restored.
 * Every EThree and database call is suspended on until it completes, so the steps run strictly in
 * order and any failure surfaces as a thrown exception.
 */
package keybackup

import app.chat.FirebaseRefs
import app.crypto.BackupPasswordGenerator
import com.virgilsecurity.android.common.exception.EThreeException
import com.virgilsecurity.android.ethree.interaction.EThree
import db.awaitCompletion
import db.awaitTask
import kotlinx.coroutines.CoroutineScope
import app.observers.AppSession

object KeyBackup {
    private suspend fun backupKeyWithPassword(eThree: EThree, coroutineScope: CoroutineScope) {
        val password = BackupPasswordGenerator.generateBackupPassword()!!
        // The password is stored first, so no key is backed up under a password that was lost
        savePasswordToDatabase(password, eThree, coroutineScope)

        val completable = eThree.backupPrivateKey(password)
        // Suspends until the backup finishes, so a backup failure reaches registerUser as an
        // exception.
        awaitCompletion(completable, coroutineScope)
    }

    private suspend fun restoreKeyWithPassword(eThree: EThree, coroutineScope: CoroutineScope) {
        val password = fetchStoredPassword()

        // Uses the password saved during the first registration's backup.
        val completable = eThree.restorePrivateKey(password)
        awaitCompletion(completable, coroutineScope)
    }

    suspend fun registerUser(eThree: EThree, coroutineScope: CoroutineScope) {
        try {
            val registerCompletable = eThree.register()
            awaitCompletion(registerCompletable, coroutineScope)
            // A backup failure lands in the catch below and, not being the already-registered
            // case, is rethrown.
            backupKeyWithPassword(eThree, coroutineScope)
        } catch (exception: Exception) {
            // An already registered user gets the private key back from the stored backup
            if (exception is EThreeException && exception.description == EThreeException.Description.USER_IS_ALREADY_REGISTERED) {
                restoreKeyWithPassword(eThree, coroutineScope)
                // Returning here makes a successful restore count as a completed registration.
                return
            }
            throw exception
        }
    }

    private suspend fun fetchStoredPassword(): String {
        val uid = AppSession.uid
        val snapshot = awaitTask(FirebaseRefs.pkPwd.child(uid).get())
        // The cast throws when nothing is stored for this uid, so a restore never runs with a
        // missing password.
        return snapshot.value as String
    }

    // A failure while storing the password takes the registration back and is thrown, so the
    // next try registers afresh
    private suspend fun savePasswordToDatabase(password: String, eThree: EThree, coroutineScope: CoroutineScope) {
        try {
            awaitTask(FirebaseRefs.pkPwd.child(AppSession.uid).setValue(password))
        } catch (exception: Exception) {
            awaitCompletion(eThree.unregister(), coroutineScope)
            throw exception
        }
    }
}
