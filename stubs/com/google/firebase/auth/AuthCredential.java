/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth.
 */
package com.google.firebase.auth;

/**
 * An email and password pair, made by EmailAuthProvider.getCredential. Opaque to the app.
 */
public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
