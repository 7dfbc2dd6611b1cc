/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A password the service refuses; getReason() says why.
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    private final String reason;

    public FirebaseAuthWeakPasswordException(@NonNull String errorCode, @NonNull String detailMessage, @Nullable String reason) {
        super(errorCode, detailMessage);
        this.reason = reason;
    }

    @Nullable
    public String getReason() {
        return reason;
    }
}
