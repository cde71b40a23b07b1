/*
 * Checks that a key backed up when the first device registers can be restored on a second device.
 * It also holds the sign-in and coroutine helpers that the other tests share. signIn runs the
 * phone verification and returns the new uid. runOffMain runs suspending work on the IO dispatcher
 * while the test thread keeps pumping the main looper, where Firebase callbacks arrive. The order
 * is sign in, register with the key backup, then encrypt.
 */
package keybackup

import android.os.Looper
import app.chat.FirebaseRefs
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.virgilsecurity.android.ethree.interaction.EThree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyBackupTest {

    @Test
    fun aNewDeviceRestoresTheKeyFromTheBackupSavedUnderTheSignedInUid() {
        FirebaseDatabase.resetForTests()
        // A random three-digit suffix gives each run its own number.
        val uid = signIn("+15550001" + (100..999).random())

        val firstDevice = EThreeProvider.getEThree()
        runOffMain { KeyBackup.registerUser(firstDevice, this) }
        // Registering the first device must leave a backup entry under the uid in pkPwd.
        assertTrue(FirebaseRefs.pkPwd.child(uid).get().result.exists())
        // Encrypted on the first device for the same uid, so only a holder of that key can read
        // it.
        val sealed = runOffMain { E2eCrypto.encryptForUid(this, uid, "hello") }

        // A second EThree for the same uid has no local key of its own; registering it must
        // restore the key from the backup.
        val secondDevice = EThree(uid)
        runOffMain { KeyBackup.registerUser(secondDevice, this) }
        // Decrypts on the second device, checking against the card findUser gives for the uid, and
        // must get the original text.
        assertEquals("hello", secondDevice.authDecrypt(sealed, secondDevice.findUser(uid).get()))
    }

    companion object {
        /** Signs in the way a user does: the number, then the code the SMS carried. */
        fun signIn(phone: String): String {
            var verificationId: String? = null
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                    override fun onVerificationFailed(e: FirebaseException) {}
                    override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                        verificationId = id
                    }
                }).build())
            // The code arrives through a callback on the main looper, so idling it sets
            // verificationId.
            shadowOf(Looper.getMainLooper()).idle()
            val credential = PhoneAuthProvider.getCredential(verificationId, PhoneAuthProvider.getLastSentCode())
            FirebaseAuth.getInstance().signInWithCredential(credential)
            // Sign-in is expected to be done by now; currentUser is read at once and fails loudly
            // if it is not.
            return FirebaseAuth.getInstance().currentUser!!.uid
        }

        /** The user's app signs in, its key registered or restored from the backup. */
        fun signInWithKey(phone: String) = signIn(phone).also { runOffMain { KeyBackup.registerUser(EThreeProvider.getEThree(), this) } }

        /** Runs a suspending call on IO while the main looper delivers Firebase callbacks. */
        fun <T> runOffMain(block: suspend CoroutineScope.() -> T): T {
            // A blocking wait would starve the main looper; instead the loop below keeps idling it
            // until the job finishes.
            val job = CoroutineScope(Dispatchers.IO).async { block() }
            while (!job.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // getCompleted returns the result, or rethrows the exception the block ended with.
            return job.getCompleted()
        }
    }
}
