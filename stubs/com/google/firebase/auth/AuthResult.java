/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth.
 */
package com.google.firebase.auth;

/**
 * Result of signInAnonymously and linkWithCredential. The app reads nothing from it.
 */
public class AuthResult {

    AuthResult() {
    }
}
