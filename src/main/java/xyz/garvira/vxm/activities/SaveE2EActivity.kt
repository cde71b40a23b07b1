/*
 * Registers the user's end-to-end key backup and then moves on to the splash screen. The work runs
 * in a coroutine bound to the activity's lifecycle. On success it marks encryption as set up and
 * finishes. Any exception keeps the activity open and shows an error dialog.
 */
package xyz.garvira.vxm.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.PreferenceUtils
import keybackup.EThreeProvider
import keybackup.KeyBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.garvira.vxm.R

class SaveE2EActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_e2_e)

        lifecycleScope.launchWhenCreated {
            try {
                withContext(Dispatchers.IO) {
                    val eThree = EThreeProvider.getEThreeAsync().await()
                    // Inside withContext, `this` is the coroutine scope, not the activity.
                    KeyBackup.registerUser(eThree, this)
                }
                // The E2E flag is only set after registration succeeds.
                PreferenceUtils.setEncryptionSetUp(true)
                startActivity(Intent(this@SaveE2EActivity, SplashActivity::class.java))
                finish()
            } catch (e: Exception) {
                // The OK button only dismisses the dialog, so the user stays on this screen.
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@SaveE2EActivity)
                        .setMessage(R.string.unknown_error)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                }
            }
        }
    }
}
