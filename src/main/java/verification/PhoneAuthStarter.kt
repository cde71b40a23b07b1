/*
 * Starts Firebase phone-number verification for one number and reports its progress, the sent code
 * and any failure to the caller's callbacks.
 */
package verification

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/** Sends the verification code by SMS to a number in E.164 form. */
class PhoneAuthStarter {
    fun startVerification(number: String, activity: Activity, callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {
        // The 60-second timeout limits how long the flow waits to retrieve the SMS code
        // automatically, and the activity ties the flow to the caller's screen.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(number)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .build())
    }
}
