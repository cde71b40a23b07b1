// Stand-in for Firebase Auth's PhoneAuthProvider: no SMS is sent; the code is written to the log
// and getLastSentCode() returns it.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
    private static final Map<String, String[]> SENT = new ConcurrentHashMap<>();
    private static volatile String lastSentCode;

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler main = new Handler(Looper.getMainLooper());
        String phone = options.phoneNumber;
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        String id = UUID.randomUUID().toString();
        // Entries are never removed, so a code never expires here, while Firebase ends a
        // verification session after a while and then rejects its code.
        SENT.put(id, new String[]{phone, code});
        lastSentCode = code;
        Log.i("PhoneAuthProvider", "SMS to " + phone + ": your verification code is " + code);
        // Only onCodeSent or onVerificationFailed is called here, while Firebase may also call
        // onVerificationCompleted on instant verification and onCodeAutoRetrievalTimeOut after the
        // timeout.
        main.post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The code of the last verification started, as a user would read it from the SMS. */
    public static String getLastSentCode() { return lastSentCode; }

    /** The phone number the credential's code was sent to, or null when the code is wrong. */
    static String phoneFor(PhoneAuthCredential c) {
        String[] sent = c.verificationId == null ? null : SENT.get(c.verificationId);
        return sent != null && sent[1].equals(c.smsCode) ? sent[0] : null;
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);
        public abstract void onVerificationFailed(FirebaseException e);
        public void onCodeSent(String verificationId, ForceResendingToken token) {}
        public void onCodeAutoRetrievalTimeOut(String verificationId) {}
    }
}
