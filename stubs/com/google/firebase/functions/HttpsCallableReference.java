/*
 * Small working replacement of the Firebase Functions library (callable functions) for this
 * project (the real library is not served by any registry). It is not the real firebase-functions:
 * nothing reaches a server; the project's one function, finalizeUser, runs here in the process
 * against the Firestore replacement.
 */
package com.google.firebase.functions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Map;

/**
 * A callable function by name. Only "finalizeUser" exists; any other name fails with "NOT_FOUND".
 */
public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * Runs the function for the signed-in user (none: fails with "UNAUTHENTICATED"). An error
     * inside the function fails the task with "INTERNAL", as a server error would. The task is
     * complete when returned; its listeners run on the main thread.
     */
    @NonNull
    public Task<HttpsCallableResult> call(@Nullable Object data) {
        if (!"finalizeUser".equals(name)) {
            return Tasks.forException(new FirebaseException("NOT_FOUND"));
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new FirebaseException("UNAUTHENTICATED"));
        }

        try {
            Object result = FinalizeUser.run(user.getUid(), (Map<?, ?>) data);
            return Tasks.forResult(new HttpsCallableResult(result));
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseException("INTERNAL", e));
        }
    }
}
