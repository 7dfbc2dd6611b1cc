/*
 * Small working replacement of the Firebase Functions library (callable functions) for this
 * project (the real library is not served by any registry). It is not the real firebase-functions:
 * nothing reaches a server; the project's one function, finalizeUser, runs here in the process
 * against the Firestore replacement.
 */
package com.google.firebase.functions;

import androidx.annotation.Nullable;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /**
     * What the function answered.
     */
    @Nullable
    public Object getData() {
        return data;
    }
}
