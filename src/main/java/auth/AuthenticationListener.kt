/*
 * Host-side callbacks for the submitted number, the typed code and cancelling verification.
 */
package auth

/** What the sign-in steps report to the screen that hosts them. */
interface AuthenticationListener {
    fun onPhoneNumberSubmitted(phoneNumber: String, countryCode: String)

    fun onCodeEntered(code: String)

    fun onCancelVerification()
}
