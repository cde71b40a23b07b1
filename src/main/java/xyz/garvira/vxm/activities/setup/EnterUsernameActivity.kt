/*
 * Collects a username and an optional profile photo, checks the name against the server's
 * usernames index, and passes both on to SetupUserActivity. The photo is copied into the app's
 * profile file as soon as it is picked, so only its path travels on. This screen only reads the
 * index; the name is written to it during setup.
 */
package xyz.garvira.vxm.activities.setup

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.chat.FirebaseRefs
import app.chat.UiUtils
import app.chat.MediaStorage
import app.chat.PreferenceUtils
import app.decrypt.MessengerUtils
import app.observers.AppSession
import app.ui.binding.EnterUsernameBinding
import xyz.garvira.vxm.R

/** The user picks a username that no one else holds, and optionally a photo; setup goes on with them. */
class EnterUsernameActivity : AppCompatActivity() {
    private lateinit var binding: EnterUsernameBinding
    /**
     * The path of the copied photo; it stays null until a pick succeeds.
     */
    private var photo: String? = null

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. A cancelled pick gives a null uri and changes nothing.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::savePhoto) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EnterUsernameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MessengerUtils.applyScreenshotProtection(window)
        binding.userImgSetup.setOnClickListener { pickPhoto.launch("image/*") }
        binding.fabSetupUser.setOnClickListener { submit() }
    }

    private fun savePhoto(uri: Uri) {
        val file = MediaStorage.getProfilePhotoFile()
        // With no input stream the method returns before recording the path, so photo keeps its
        // earlier value. A new pick overwrites the same file.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        photo = file.path
        binding.userImgSetup.setImageURI(Uri.fromFile(file))
    }

    private fun submit() {
        // Normalised like the index keys, so " Alice_1 " is checked as "alice_1".
        val username = binding.etUsernameSetup.text.toString().trim().lowercase()
        // It must be 3 to 20 lowercase letters, digits or underscores. "ab" and "a-b" fail, and
        // "ab_1" passes.
        if (!username.matches(Regex("[a-z0-9_]{3,20}"))) {
            binding.etUsernameSetup.error = getString(R.string.username_invalid)
            return
        }
        setLoading(true)
        FirebaseRefs.usernames.child(username).get().addOnCompleteListener { task ->
            setLoading(false)
            val owner = if (task.isSuccessful) task.result.value else null
            when {
                !task.isSuccessful -> UiUtils.showMessage(this, getString(R.string.unknown_error))
                // A name already mapped to this uid is accepted, so a returning user can keep
                // their own. A failed read shows an error and stops there.
                owner != null && owner != AppSession.uid -> binding.etUsernameSetup.error = getString(R.string.username_taken)
                else -> {
                    // Name and status stay unset: setup keeps a returning user's own or gives the defaults.
                    PreferenceUtils.saveProfile(username, null, null, photo)
                    SetupUserActivity.start(this, username, null, null, photo)
                    finish()
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.fabSetupUser.isEnabled = !loading
    }
}
