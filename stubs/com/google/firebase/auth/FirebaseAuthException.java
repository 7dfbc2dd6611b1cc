/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

/**
 * Base of the sign-in service's errors; the code is a string such as "ERROR_WRONG_PASSWORD".
 */
public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    @NonNull
    public String getErrorCode() {
        return errorCode;
    }
}
