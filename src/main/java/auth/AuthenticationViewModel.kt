/*
 * Keeps phone sign-in state across screen re-creation. sendVerificationCode normalises the number
 * and posts it with the shared callbacks, so the screen can start verification. onCodeSent stores
 * the verification id, and then either verifyCode or automatic verification hands a credential to
 * signIn. The fields phone, countryCode and verificationId carry state between these steps, so
 * sendVerificationCode must run first.
 */
package auth

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.chat.PreferenceUtils
import app.observers.AppSession
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.concurrent.atomic.AtomicBoolean
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.MyApp

/**
 * Phone sign-in: sends the code to the number, then signs in with the code typed. Navigation,
 * dialogs and restarts are events: each reaches the screen once, also after it is re-created.
 */
class AuthenticationViewModel : ViewModel() {
    private val _verificationStarted = Event<Bundle>()
    private val _loading = MutableLiveData<Boolean>()
    private val _restartAuthentication = Event<Unit>()
    private val _errorMessage = Event<String>()
    private val _phoneVerificationRequest = Event<Pair<String, PhoneAuthProvider.OnVerificationStateChangedCallbacks>>()

    /** The code was sent; the bundle holds the "phone" it went to. */
    val verificationStarted: LiveData<Bundle> = _verificationStarted
    val loading: LiveData<Boolean> = _loading
    /** Start sign-in over: after signing in (the new screen sends the user on) or when the code request was lost. */
    val restartAuthentication: LiveData<Unit> = _restartAuthentication
    val errorMessage: LiveData<String> = _errorMessage
    /** The number to send the code to, with the callbacks that receive the outcome. */
    val phoneVerificationRequest: LiveData<Pair<String, PhoneAuthProvider.OnVerificationStateChangedCallbacks>> =
        _phoneVerificationRequest

    /**
     * Set only after parsing succeeds and always in E.164 form; it is saved with countryCode after
     * a successful sign-in.
     */
    private var phone: String? = null
    private var countryCode: String? = null
    /**
     * Null until onCodeSent and cleared again by cancelVerification; while it is null, verifyCode
     * restarts sign-in.
     */
    private var verificationId: String? = null

    /**
     * One callback object serves every request, so all results land in this view model's fields
     * and LiveData.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Automatic verification skips the typed code and signs in at once with the provider's
        // credential.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)

        override fun onVerificationFailed(e: FirebaseException) {
            _loading.setValue(false)
            showError(e)
        }

        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            this@AuthenticationViewModel.verificationId = verificationId
            _loading.setValue(false)
            _verificationStarted.setValue(Bundle().apply { putString("phone", phone) })
        }
    }

    fun isUserSignedIn() = AppSession.isLoggedIn

    /** [countryCode] is the region the number was typed in, such as "US". */
    fun sendVerificationCode(phoneNumber: String, countryCode: String) {
        // Parsing with the region turns local input into E.164: for example, 2025550123 with "US"
        // becomes +12025550123.
        val util = PhoneNumberUtil.createInstance(MyApp.context())
        phone = try {
            util.format(util.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            // An unparseable number only posts an error, so phone and loading keep their earlier
            // values.
            _errorMessage.setValue(MyApp.context().getString(R.string.enter_correct_number))
            return
        }
        this.countryCode = countryCode
        _loading.setValue(true)
        // The screen observes this pair and starts the provider's verification, and the outcome
        // comes back through callbacks.
        _phoneVerificationRequest.setValue(phone!! to callbacks)
    }

    fun verifyCode(code: String) {
        val id = verificationId
        // Without a verification id no credential can be built, so the user is sent back to the
        // start instead.
        if (id == null) _restartAuthentication.setValue(Unit) else signIn(PhoneAuthProvider.getCredential(id, code))
    }

    fun cancelVerification() {
        verificationId = null
        _loading.setValue(false)
    }

    private fun signIn(credential: PhoneAuthCredential) {
        _loading.setValue(true)
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            _loading.setValue(false)
            if (task.isSuccessful) {
                // Saved only on success, so a failed attempt leaves the stored number untouched.
                PreferenceUtils.setPhoneNumber(phone, countryCode)
                _restartAuthentication.setValue(Unit)
            } else {
                showError(task.exception)
            }
        }
    }

    private fun showError(e: Exception?) = _errorMessage.setValue(e?.message ?: MyApp.context().getString(R.string.unknown_error))

    /**
     * Each setValue marks the value pending, and the first wrapped observer that sees it clears
     * the mark. A re-subscribing screen therefore gets no replay, and with several observers only
     * one receives each value.
     */
    private class Event<T> : MutableLiveData<T>() {
        private val pending = AtomicBoolean(false)

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            // compareAndSet lets delivery happen only when the flag flips from true to false.
            super.observe(owner) { if (pending.compareAndSet(true, false)) observer.onChanged(it) }
        }

        override fun setValue(value: T) {
            pending.set(true)
            super.setValue(value)
        }
    }
}
