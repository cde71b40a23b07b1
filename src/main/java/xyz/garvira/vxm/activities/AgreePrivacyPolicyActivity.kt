/*
 * Gates entry to the app on accepting a privacy policy: a button opens a non-cancelable dialog
 * whose AGREE button stays disabled until its checkbox is ticked. Agreeing stores the choice in
 * preferences, then opens the login screen when no session is logged in and the splash screen
 * otherwise. The permission-result callback routes the same way when the grant check passes;
 * otherwise it shows a dialog that can request the permissions again or close the activity. Both
 * routes finish this activity.
 */
package xyz.garvira.vxm.activities

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.ui.binding.AgreePrivacyPolicyBinding
import app.observers.AppSession
import app.chat.DialogClickListener
import app.chat.Permissions
import app.chat.PreferenceUtils
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.authentication.AuthenticationActivity

class AgreePrivacyPolicyActivity : AppCompatActivity() {
    /**
     * Request code passed with every permission request this activity makes.
     */
    private val requestCode = 451
    private lateinit var binding: AgreePrivacyPolicyBinding

    // No-op logging hook.
    private fun logEvent(event: String) {
    }

    @Suppress("DEPRECATION")
    private fun setPolicyText(tvAgree: TextView) {
        val description = resources.getString(R.string.privacy_policy_html)
        // API 24 and above take the flag-based overload; older versions only offer the
        // single-argument form, which is why the deprecation warning is suppressed.
        tvAgree.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(description)
        }
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this, Permissions.getRequiredPermissions(), requestCode)
    }

    private fun showPermissionDialog() {
        val requestAgainListener = DialogClickListener.wrap { _, _ ->
            requestPermissions()
        }
        val closeListener = DialogClickListener.wrap { _, _ ->
            finish()
        }
        val alertDialog: Dialog = AlertDialog.Builder(this)
            .setTitle(R.string.missing_permissions)
            .setMessage(R.string.you_have_to_grant_permissions)
            .setPositiveButton(R.string.ok, requestAgainListener)
            .setNegativeButton(R.string.no_close_the_app, closeListener)
            .create()
        // The dialog exists only after create(), so it is handed to each listener here, after both
        // listeners were already given to the builder.
        requestAgainListener.attachTo(alertDialog)
        closeListener.attachTo(alertDialog)
        alertDialog.show()
    }

    private fun showAgreementDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Agreement")
        // With cancel disabled, back press and outside touches cannot dismiss the dialog; only its
        // buttons close it.
        dialog.setCancelable(false)
        val rootView = LayoutInflater.from(this)
            .inflate(R.layout.privacy_policy_dialog, null, false)
        dialog.setView(rootView)
        val tvAgree = rootView.findViewById<TextView>(R.id.tv_privacy_policy_dialog)
        val chbPolicy = rootView.findViewById<CheckBox>(R.id.chb_agree)
        chbPolicy.text = "By Checking this, You agree to the collection and use of information in accordance with this Privacy Policy"
        setPolicyText(tvAgree)
        // A null listener means DECLINE only dismisses the dialog, leaving the user on this screen
        // with the agree button still available.
        dialog.setNegativeButton("DECLINE", null)
        dialog.setPositiveButton("AGREE") { _, _ ->
            PreferenceUtils.setPolicyAgreed(true)
            logEvent("agree2")
            if (!AppSession.isLoggedIn) {
                startLoginActivity()
            } else {
                startNextActivity()
            }
        }
        val alertDialog = dialog.show()
        // getButton is called after show() because the dialog's buttons are obtained from the
        // shown dialog; starting disabled plus the checkbox listener below makes AGREE clickable
        // only while the box is ticked.
        val positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false;
        chbPolicy.setOnCheckedChangeListener { _, isChecked ->
            positiveButton.isEnabled = isChecked
        }
    }

    private fun startLoginActivity() {
        logEvent("startLoginActivity")
        val intent = Intent(this, AuthenticationActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing task, so back from the login screen cannot
        // return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    private fun startNextActivity() {
        logEvent("startNextActivity")
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AgreePrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnAgree.setOnClickListener {
            logEvent("agree pressed")
            showAgreementDialog()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Success takes the same logged-in check as the AGREE button; failure re-prompts through
        // the permission dialog.
        if (Permissions.allGranted(grantResults)) {
            if (!AppSession.isLoggedIn) {
                startLoginActivity()
            } else {
                startNextActivity()
            }
        } else {
            showPermissionDialog()
        }
    }
}
