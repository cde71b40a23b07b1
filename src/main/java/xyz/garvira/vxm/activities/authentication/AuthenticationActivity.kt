/*
 * Runs phone-number sign-in by forwarding input from the child fragments' AuthenticationListener
 * calls to AuthenticationViewModel. It reacts to the view model's observed values by navigating,
 * toggling loading, showing errors, starting PhoneAuthStarter or relaunching itself. A user
 * already signed in is sent to SplashActivity on start. onCreate sets up navigation and
 * navHostFragment before registering the observers that use them.
 */
package xyz.garvira.vxm.activities.authentication

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import auth.AuthenticationFragment
import auth.AuthenticationListener
import auth.AuthenticationViewModel
import app.ui.binding.AuthenticationBinding
import verification.PhoneAuthStarter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.SplashActivity

class AuthenticationActivity : AppCompatActivity(), AuthenticationListener {

    private val phoneAuthStarter = PhoneAuthStarter()
    private val viewModel by viewModels<AuthenticationViewModel>()
    private lateinit var binding: AuthenticationBinding
    private lateinit var navigation: NavController

    lateinit var navHostFragment: NavHostFragment

    /**
     * Toggles the progress bar and notifies only the nav host's first child, and only when it is
     * an AuthenticationFragment, so the visible screen can lock or unlock its inputs.
     */
    private fun setLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        val fragment = navHostFragment.childFragmentManager.fragments.getOrNull(0)
        if (fragment is AuthenticationFragment) {
            if (isLoading) {
                fragment.onLoadingStart()
            } else {
                fragment.onLoadingEnd()
            }
        }
    }

    private fun openSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    private fun observeViewModel() {
        viewModel.verificationStarted
            .observe(this) {
                // The observed value becomes the destination's arguments; VerifyPhoneFragment
                // reads its "phone" entry from them.
                navigation.navigate(R.id.action_enterPhoneNumberFragment_to_verifyPhoneFragment, it)
            }
        viewModel.loading.observe(this) { setLoading(it) }
        // Launching a new instance and finishing this one restarts the flow with a fresh fragment
        // stack.
        viewModel.restartAuthentication.observe(this) {
            startActivity(Intent(this, AuthenticationActivity::class.java))
            finish()
        }

        viewModel.errorMessage.observe(this) {
            AlertDialog.Builder(this).run {
                setMessage(it)
                setPositiveButton(R.string.ok, null)
                show()
            }
        }

        // The emitted value is destructured into a number and a callback, and this activity is
        // passed to the starter with them.
        viewModel.phoneVerificationRequest.observe(this) { (number, callback) ->
            phoneAuthStarter.startVerification(number, this, callback)
        }
    }

    override fun onCodeEntered(code: String) {
        viewModel.verifyCode(code)
    }

    override fun onCancelVerification() {
        viewModel.cancelVerification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AuthenticationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        navigation = Navigation.findNavController(this, R.id.nav_host_fragment)
        navigation.setGraph(R.navigation.nav_signup)

        // Must be assigned before any loading update reaches setLoading, which reads this lateinit
        // field.
        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so coming back here after signing in also leaves for the splash.
        if (viewModel.isUserSignedIn()) {
            openSplash()
        }
    }

    override fun onPhoneNumberSubmitted(phoneNumber: String, countryCode: String) {
        viewModel.sendVerificationCode(phoneNumber, countryCode)
    }
}
