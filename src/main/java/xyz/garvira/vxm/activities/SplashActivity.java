/*
 * Decides where the app goes at launch by running a fixed sequence of checks. The order is privacy
 * policy agreement, then login, then a one-time encryption key setup, then runtime permissions,
 * and finally the user's registration state. The key setup step applies only when the
 * encryption_type string resource equals "E2E", ignoring case. onCreate runs the checks once; a
 * permission request moves control to onRequestPermissionsResult, which either resumes at
 * openNextScreen or shows a dialog whose OK button repeats the request. Each route out of this
 * screen starts another activity and finishes this one.
 */
package xyz.garvira.vxm.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.chat.BuildUtils;
import app.chat.DialogClickListener;
import app.chat.PreferenceUtils;
import app.chat.Permissions;

import app.decrypt.MessengerUtils;

import app.observers.AppSession;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.authentication.AuthenticationActivity;
import xyz.garvira.vxm.activities.main.MainActivity;
import xyz.garvira.vxm.activities.setup.EnterUsernameActivity;
import xyz.garvira.vxm.activities.setup.SetupUserActivity;
import xyz.garvira.vxm.utils.MyApp;

public class SplashActivity extends AppCompatActivity {

    /**
     * Launched with NEW_TASK and CLEAR_TASK so the policy screen becomes the root of a fresh task,
     * and finish() also ends this instance explicitly. The two helpers below follow the same
     * pattern for their own screens.
     */
    private void startPrivacyPolicyActivity() {
        Intent intent = new Intent(this, AgreePrivacyPolicyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    private void startSaveE2EActivity() {
        Intent intent = new Intent(this, SaveE2EActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    private void startAuthenticationActivity() {
        Intent intent = new Intent(this, AuthenticationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * Second stage of routing, reached from onCreate after all checks pass and from
     * onRequestPermissionsResult after a grant, which is why the policy check is repeated here. A
     * registered user goes to MainActivity, and a user who submitted a username but is not yet
     * registered resumes setup with the saved username, name, status and photo. Anyone else starts
     * at username entry.
     */
    private void openNextScreen() {
        if (!PreferenceUtils.hasAgreedToPrivacyPolicy()) {
            startPrivacyPolicyActivity();
        } else {
            Intent intent;

            if (PreferenceUtils.isUserRegistered()) {
                // User has submitted username before and is registered, so open MainAcitivity.
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                if (PreferenceUtils.hasSubmittedUsername()) {
                    // User has submitted username before, but is not registered as yet.
                    SetupUserActivity.start(this,
                            PreferenceUtils.getSavedUsername(), PreferenceUtils.getSavedName(),
                            PreferenceUtils.getSavedStatus(), PreferenceUtils.getSavedPhoto());
                } else {
                    intent = new Intent(this, EnterUsernameActivity.class);
                    startActivity(intent);
                }
            }
            // These intents carry no clear-task flags, so finishing here is what removes the
            // splash screen from the back stack.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set a Theme before setting content view
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_splash);

        // Stores the application context, not this activity, in a static field, so the stored
        // reference does not keep this screen alive; screenshot protection is then applied to this
        // window.
        MessengerUtils.appContext = getApplicationContext();
        MessengerUtils.applyScreenshotProtection(getWindow());

        if (!PreferenceUtils.hasAgreedToPrivacyPolicy()) {
            startPrivacyPolicyActivity();
        } else {
            // Login is tested first, so when the permission branch below is reached its isLoggedIn
            // test always holds. Example: a logged-in user of an app whose encryption_type is
            // "e2e" and whose encryption is not yet set up goes to SaveE2EActivity, even if
            // permissions are missing.
            if (!AppSession.isLoggedIn()) {
                // If authentication is not complete, launch AuthenticationActivity
                startAuthenticationActivity();

            } else if ((MyApp.context().getString(R.string.encryption_type).equalsIgnoreCase("E2E")) && !PreferenceUtils.isEncryptionSetUp()) {

                // If this is a end-to-end encrypted app, then for the first time use, save the
                // E2E key safely.
                startSaveE2EActivity();

            } else if (AppSession.isLoggedIn() && !Permissions.hasAllPermissions(this)) {
                // After authentication, first and foremost, ask for notification permission
                requestNotificationPermission();
            } else {
                /**
                 * All checks done. Open the next screen as required for the user.
                 */
                openNextScreen();
            }
        }
    }

    private void requestNotificationPermission() {
        // On Android 13 and later, Dexter first asks for POST_NOTIFICATIONS, and whichever of its
        // three callbacks fires, the full required set is then requested with code 451. The
        // outcome of that request arrives in onRequestPermissionsResult. Older versions skip
        // Dexter and make that request directly.
        if (BuildUtils.isAtLeastTiramisu()) {
            // Send a POST_NOTIFICATIONS runtime permission request.
            Dexter
                    .withContext(this)
                    .withPermission(Manifest.permission.POST_NOTIFICATIONS)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            ActivityCompat.requestPermissions(SplashActivity.this, Permissions.getRequiredPermissions(),
                                    451);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            ActivityCompat.requestPermissions(SplashActivity.this, Permissions.getRequiredPermissions(),
                                    451);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            ActivityCompat.requestPermissions(SplashActivity.this, Permissions.getRequiredPermissions(),
                                    451);
                        }
                    }).check();
        } else {
            // Otherwise request the required permissions directly.
            ActivityCompat.requestPermissions(this, Permissions.getRequiredPermissions(), 451);
        }
    }

    private void showPermissionDeniedDialog() {

        DialogClickListener positiveButtonListener = DialogClickListener.wrap(
                (dialog, which) -> {
                    // Recheck permissions
                    recheckPermissions(SplashActivity.this);
                }
        );

        DialogClickListener negativeButtonListener = DialogClickListener.wrap(
                (dialog, which) -> {
                    finish();
                }
        );

        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.missing_permissions)
                .setMessage(R.string.you_have_to_grant_permissions)
                .setPositiveButton(R.string.ok, positiveButtonListener)
                .setNegativeButton(R.string.no_close_the_app, negativeButtonListener)
                .create();

        // The dialog exists only after create(), so the wrapped listeners are bound to it
        // afterwards rather than in the builder.
        positiveButtonListener.attachTo(dialog);
        negativeButtonListener.attachTo(dialog);

        dialog.show();
    }

    /**
     * Repeats the request flow, so a further denial returns to onRequestPermissionsResult and
     * shows the permission dialog again.
     */
    static void recheckPermissions(SplashActivity splashActivity) {
        // Get permissions from the user.
        splashActivity.requestNotificationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not inspected; any result is judged only by whether every entry in
        // grantResults is granted. On success, login is checked again before openNextScreen runs;
        // on any denial the explanatory dialog is shown.
        if (Permissions.allGranted(grantResults)) {
            if (!AppSession.isLoggedIn()) {
                // If authentication is not complete, launch AuthenticationActivity
                startAuthenticationActivity();
            } else {
                openNextScreen();
            }
        } else {
            showPermissionDeniedDialog();
        }
    }


}
