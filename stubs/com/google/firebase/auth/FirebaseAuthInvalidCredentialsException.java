// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    /**
     * Takes only a message, while Firebase's constructor also takes an error code.
     */
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
