// Stand-in for Firebase Auth (com.google.firebase.auth): phone sign-in checked against the code
// that PhoneAuthProvider "sent"; one signed-in user per process. Each number keeps one uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void signOut() { currentUser = null; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any credential other than a phone one throws ClassCastException here, while Firebase
        // Auth accepts credentials from other providers.
        PhoneAuthCredential c = (PhoneAuthCredential) credential;
        String phone = PhoneAuthProvider.phoneFor(c);
        if (phone == null) return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "The verification code is invalid."));
        String uid = UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, phone);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
