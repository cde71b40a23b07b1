/*
 * Drives the app's start screens end to end under Robolectric. Each test launches an activity,
 * then repeatedly takes the next intent the application recorded as started, checks its target
 * class and builds that activity from it, so control passes screen by screen the way the app hands
 * it on. The tests share Firebase database and auth state, which signedOut resets before each one,
 * and the stored preferences that decide which steps the splash skips. Dialog buttons are pressed
 * on the latest dialog Robolectric recorded, and idle drains the main looper so posted work and
 * callbacks run before assertions.
 */
package xyz.garvira.vxm.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.chat.FirebaseRefs
import app.chat.Permissions
import app.chat.PreferenceUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.authentication.AuthenticationActivity
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.activities.setup.EnterUsernameActivity
import xyz.garvira.vxm.activities.setup.SetupUserActivity

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * The application every shadow query and string lookup goes through; started activities are
     * recorded on it, and follow relies on that.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        // Resetting the database and signing out before each test keeps the data and signed-in
        // user left by one test from steering the next one's flow.
        FirebaseDatabase.resetForTests()
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun aNewUserGoesFromTheSplashThroughPolicySignInKeyUsernameAndSetupToTheMainScreen() {
        // Granting every required permission up front keeps the splash from stopping to ask;
        // grantPermissions always adds POST_NOTIFICATIONS as well.
        grantPermissions(*Permissions.getRequiredPermissions())
        // Reserving "bob" for another uid is what makes the first username attempt fail later,
        // since "Bob" is compared in lowercase, as the stored "ann" for "Ann" shows.
        FirebaseRefs.usernames.child("bob").setValue("bobs-uid")
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        val policy = follow<AgreePrivacyPolicyActivity>()
        policy.findViewById<Button>(R.id.btn_agree).performClick()
        // The positive button starts disabled and only ticking the checkbox enables it, so the
        // click after the tick is what accepts the policy.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.chb_agree)!!.isChecked = true
        agree.performClick()

        val auth = follow<AuthenticationActivity>()
        submitNumber(auth, "5550201234")
        // Typing the code the provider last sent is enough to start verification; no button is
        // pressed after it.
        auth.findViewById<EditText>(R.id.et_otp).setText(PhoneAuthProvider.getLastSentCode())
        // Sign-in starts the authentication screen again and finishes the current one; the splash
        // then runs after each step, so every pass through it picks the next unfinished step.
        follow<AuthenticationActivity>()
        assertTrue(auth.isFinishing)
        follow<SplashActivity>()
        follow<SaveE2EActivity>()
        follow<SplashActivity>()

        val enterUsername = follow<EnterUsernameActivity>()
        val username = enterUsername.findViewById<EditText>(R.id.et_username_setup)
        username.setText("Bob")
        enterUsername.findViewById<View>(R.id.fab_setup_user).performClick()
        idle()
        // The idle lets the lookup of the taken name finish before the field's error is read.
        assertEquals(app.getString(R.string.username_taken), username.error)
        username.setText("Ann")
        enterUsername.findViewById<View>(R.id.fab_setup_user).performClick()
        follow<SetupUserActivity>()
        follow<MainActivity>()

        // Registration stores the name in lowercase, the number in full international form,
        // lookups from phone and from username back to the uid, an entry under pkPwd, and the
        // local registered flag.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = FirebaseRefs.usersRef.child(uid).get().result
        assertEquals("ann", user.child("userName").value)
        assertEquals("+15550201234", user.child("phone").value)
        assertEquals(uid, FirebaseRefs.uidByPhone.child("+15550201234").get().result.value)
        assertEquals(uid, FirebaseRefs.usernames.child("ann").get().result.value)
        assertTrue(FirebaseRefs.pkPwd.child(uid).get().result.exists())
        assertTrue(PreferenceUtils.isUserRegistered())
    }

    @Test
    fun anEmptyNumberAndAWrongCodeAreRefusedWithTheirMessagesAndBackCancelsAfterAsking() {
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        // An empty number is refused, and the refusal is read as the latest dialog's message.
        submitNumber(auth, "")
        assertEquals(app.getString(R.string.enter_correct_number), latestMessage())

        submitNumber(auth, "5550201235")
        // A six-digit code that always differs from the sent one: add one, wrap below a million,
        // pad with zeros; for example "999999" becomes 1000000 % 1000000 = 0, padded to "000000".
        val wrong = ((PhoneAuthProvider.getLastSentCode().toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        auth.findViewById<EditText>(R.id.et_otp).setText(wrong)
        idle()
        // The wrong code leaves no user signed in and starts no other screen.
        assertEquals("The verification code is invalid.", latestMessage())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(app).nextStartedActivity)

        // Back during code entry asks first; confirming returns to the number field rather than
        // leaving the screen.
        auth.onBackPressedDispatcher.onBackPressed()
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.cancel_verification_confirmation_message), shadowOf(cancel).message)
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(auth.findViewById<EditText>(R.id.et_number).isShown)
    }

    @Test
    fun aReturningUserSkipsWhatIsDoneAndKeepsTheProfileTheyHad() {
        // signIn returns the uid of the user it signs in.
        val uid = signIn("+15550205555")
        // The remote profile carries a status, which must survive the setup step run below.
        FirebaseRefs.usersRef.child(uid).setValue(mapOf("userName" to "Bea", "status" to "At work", "username" to "bea"))
        PreferenceUtils.setPolicyAgreed(true)
        PreferenceUtils.setEncryptionSetUp(true)
        // Setup was cut short after the username was chosen.
        PreferenceUtils.saveProfile("bea", null, null, null)
        grantPermissions(*Permissions.getRequiredPermissions())

        // With policy, encryption and username already done, the splash goes straight to setup,
        // which keeps the stored status and saves the remote name locally.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow<SetupUserActivity>()
        follow<MainActivity>()
        assertEquals("At work", FirebaseRefs.usersRef.child(uid).child("status").get().result.value)
        assertEquals("Bea", PreferenceUtils.getSavedName())

        // A second launch, now registered, skips setup entirely.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow<MainActivity>()
    }

    @Test
    fun theSplashGoesOnOnlyOnceEveryRequiredPermissionIsGranted() {
        signIn("+15550206666")
        PreferenceUtils.setPolicyAgreed(true)
        PreferenceUtils.setEncryptionSetUp(true)
        PreferenceUtils.setUserRegistered(true)
        val required = Permissions.getRequiredPermissions()
        // Only POST_NOTIFICATIONS is granted here, so every required permission is missing.
        grantPermissions()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        // The splash requests exactly the required list with request code 451, the code the
        // replies below use too.
        assertEquals(451, shadowOf(splash).lastRequestedPermission.requestCode)
        assertEquals(required.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)

        // A denial shows a message and starts no other screen.
        splash.onRequestPermissionsResult(451, required, IntArray(required.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.you_have_to_grant_permissions), latestMessage())
        assertNull(shadowOf(app).nextStartedActivity)

        // The grant is recorded on the application as well as reported in the callback, since the
        // splash checks that every required permission is granted before it goes on.
        grantPermissions(*required)
        splash.onRequestPermissionsResult(451, required, IntArray(required.size) { PackageManager.PERMISSION_GRANTED })
        follow<MainActivity>()
    }

    /**
     * Called with no arguments it still grants POST_NOTIFICATIONS.
     */
    private fun grantPermissions(vararg permissions: String) =
        shadowOf(app).grantPermissions(*permissions, Manifest.permission.POST_NOTIFICATIONS)

    /** Types the number on the first sign-in step and confirms it; the code is then sent. */
    private fun submitNumber(auth: AuthenticationActivity, number: String) {
        auth.findViewById<EditText>(R.id.et_number).setText(number)
        auth.findViewById<Button>(R.id.btn_verify).performClick()
        // The number is confirmed in a dialog whose positive button sends it; the idle lets the
        // resulting callbacks run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Fails with a cast or null error if the latest dialog is not an AlertDialog with a message
     * view.
     */
    private fun latestMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Runs everything queued on the main looper that is due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the screen the app starts next, checks which it is, and opens it. */
    private inline fun <reified T : Activity> follow(): T {
        // Polls for up to ten seconds, idling and sleeping 5 ms between tries, because some steps
        // finish off the main thread. Each read takes the intent off the recorded list, so one
        // started screen is followed once. A null intent at the deadline fails the class-name
        // check, and the activity is built from the recorded intent so its extras reach it.
        val end = System.currentTimeMillis() + 10_000
        var intent = shadowOf(app).nextStartedActivity
        while (intent == null && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
            intent = shadowOf(app).nextStartedActivity
        }
        assertEquals(T::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
}
