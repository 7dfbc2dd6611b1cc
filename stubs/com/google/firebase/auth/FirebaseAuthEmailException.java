/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * An email could not be sent. This stand-in sends no email, so it never raises it; the app only
 * checks for the type.
 */
public class FirebaseAuthEmailException extends FirebaseAuthException {

    public FirebaseAuthEmailException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(errorCode, detailMessage);
    }
}
