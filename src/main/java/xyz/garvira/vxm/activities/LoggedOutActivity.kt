/*
 * Signs the user out as soon as it is created, then offers a single button that restarts the app
 * from its launcher entry.
 */
package xyz.garvira.vxm.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import xyz.garvira.vxm.R

/** The session has ended: the user is signed out and can sign in again from the start. */
class LoggedOutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sign-out happens before any layout or tap, so leaving this screen any other way still
        // leaves the user signed out.
        FirebaseAuth.getInstance().signOut()
        setContentView(R.layout.activity_logged_out)
        findViewById<Button>(R.id.btn_sign_in).setOnClickListener {
            // NEW_TASK with CLEAR_TASK removes every screen of the old task, so Back cannot return
            // to pages opened under the ended session.
            startActivity(packageManager.getLaunchIntentForPackage(packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }
}
