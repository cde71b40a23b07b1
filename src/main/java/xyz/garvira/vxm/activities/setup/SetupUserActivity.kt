/*
 * Runs account setup once the activity is created. It reads any existing user record, merges in
 * the chosen values, uploads a new photo, and writes the user fields and both lookup indexes in
 * one multi-path update. It then stores the user's own row and profile on the device, restores the
 * chat backup if its file exists, marks the user registered and opens the main screen. Any
 * exception ends at a retry dialog that reruns the whole setup.
 */
package xyz.garvira.vxm.activities.setup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.FirebaseRefs
import app.chat.PreferenceUtils
import app.chat.RealmManager
import app.decrypt.MessengerUtils
import app.ui.binding.SetupUserBinding
import com.google.firebase.auth.FirebaseAuth
import db.awaitTask
import java.io.File
import kotlinx.coroutines.launch
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.model.realms.Contact
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.ChatBackup

/**
 * Registers the signed-in user with the chosen username (and name, status, photo where given):
 * on the server and on this device. A returning user keeps what they had where nothing new was
 * chosen. Then the main screen opens.
 */
class SetupUserActivity : AppCompatActivity() {
    private lateinit var binding: SetupUserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SetupUserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MessengerUtils.applyScreenshotProtection(window)
        // Setup starts from onCreate, so a recreated activity runs it again from the beginning.
        lifecycleScope.launchWhenCreated { setup() }
    }

    private suspend fun setup() {
        binding.progress.visibility = View.VISIBLE
        try {
            // start always puts the username. If it is missing, !! throws and the flow lands in
            // the retry dialog.
            register(intent.getStringExtra(USERNAME)!!, intent.getStringExtra(NAME), intent.getStringExtra(STATUS),
                intent.getStringExtra(PHOTO))
            // A returning user's chats come back from the backup file in the app's folder, where there is one.
            val backup = ChatBackup.file().exists()
            if (backup) binding.tvRestoreInProgress.visibility = View.VISIBLE
            // A refused restore still marks the user registered, and its message must be confirmed
            // before the main screen opens.
            val refused = if (backup) ChatBackup.restore() else null
            PreferenceUtils.setUserRegistered(true)
            if (refused == null) openMain() else AlertDialog.Builder(this).setMessage(refused).setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> openMain() }.show()
        } catch (e: Exception) {
            // Reached by a missing signed-in account, a failed read, upload or write, or a failing
            // restore. Retry reruns every step from the start.
            binding.progress.visibility = View.GONE
            AlertDialog.Builder(this)
                .setMessage(R.string.unknown_error)
                .setCancelable(false)
                .setPositiveButton(R.string.retry) { _, _ -> lifecycleScope.launch { setup() } }
                .show()
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private suspend fun register(username: String, name: String?, status: String?, photo: String?) {
        val account = FirebaseAuth.getInstance().currentUser!!
        val uid = account.uid
        val old = FirebaseRefs.usersRef.child(uid).get().awaitTask()
        val user = old.getValue(User::class.java) ?: User()
        user.uid = uid
        user.phone = account.phoneNumber
        // A value passed in wins, then the stored one, then the fallback. So with no name given, a
        // returning user keeps their old display name and a new user gets the username.
        user.userName = name ?: user.userName ?: username
        user.status = status ?: user.status ?: getString(R.string.default_status)
        // Only a newly picked photo is uploaded, to "<uid>.jpg", replacing any earlier file there.
        // Without one, the stored photo URL is kept.
        if (photo != null) {
            val ref = FirebaseRefs.profilePhotoRef.child("$uid.jpg")
            ref.putFile(Uri.fromFile(File(photo))).awaitTask()
            user.photo = ref.downloadUrl.awaitTask().toString()
            user.userLocalPhoto = photo
        }
        // updateChildren applies all these paths in one atomic write. A null value, such as a
        // photo never set, deletes that path.
        val update = hashMapOf<String, Any?>("users/$uid/username" to username, "users/$uid/userName" to user.userName,
            "users/$uid/phone" to user.phone, "users/$uid/status" to user.status, "users/$uid/photo" to user.photo,
            "uidByPhone/${user.phone}" to uid, "usernames/$username" to uid)
        // When the username changes, mapping the old key to null frees it in the same write. For
        // example, renaming "ann" to "anna" removes usernames/ann.
        val oldUsername = old.child("username").value as String?
        if (oldUsername != null && oldUsername != username) update["usernames/$oldUsername"] = null
        FirebaseRefs.mainRef.updateChildren(update).awaitTask()
        // The account's own row: a message backup restores only onto the uid it was made for.
        RealmManager.getInstance().saveObjectToRealm(Contact(uid, user.phone))
        PreferenceUtils.saveProfile(username, user.userName, user.status, user.photo)
    }

    companion object {
        /**
         * The extra keys that start writes and setup reads.
         */
        private const val USERNAME = "username"
        private const val NAME = "name"
        private const val STATUS = "status"
        private const val PHOTO = "photo"

        @JvmStatic
        fun start(context: Context, username: String?, name: String?, status: String?, photo: String?) {
            context.startActivity(Intent(context, SetupUserActivity::class.java).putExtra(USERNAME, username)
                .putExtra(NAME, name).putExtra(STATUS, status).putExtra(PHOTO, photo))
        }
    }
}
