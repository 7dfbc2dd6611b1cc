/*
 * Small working replacement of the Firebase Functions library (callable functions) for this
 * project (the real library is not served by any registry). It is not the real firebase-functions:
 * nothing reaches a server; the project's one function, finalizeUser, runs here in the process
 * against the Firestore replacement.
 */
package com.google.firebase.functions;

import androidx.annotation.NonNull;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    @NonNull
    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    @NonNull
    public HttpsCallableReference getHttpsCallable(@NonNull String name) {
        return new HttpsCallableReference(name);
    }
}
