/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth: users live in memory for the life of
 * the process, nothing reaches a server and no email is sent.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A user of the sign-in service. Every task is already complete when returned; its listeners run
 * on the main thread.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private String email = null;
    private String password = null;
    private boolean anonymous = true;
    private boolean emailVerified = false;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * No email is sent; the task just succeeds.
     */
    @NonNull
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    /**
     * The state is already local, so there is nothing to fetch.
     */
    @NonNull
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /**
     * Succeeds only for this user's own email with the right password.
     */
    @NonNull
    public Task<Void> reauthenticate(@NonNull AuthCredential credential) {
        if (email == null || !email.equalsIgnoreCase(credential.email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."));
        }
        if (password == null || !password.equals(credential.password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(null);
    }

    /**
     * A malformed address or one held by another user is refused. The new address is not verified.
     */
    @NonNull
    public Task<Void> updateEmail(@NonNull String email) {
        FirebaseAuthException error = auth.checkEmail(email, this);
        if (error != null) {
            return Tasks.forException(error);
        }
        this.email = email;
        this.emailVerified = false;
        return Tasks.forResult(null);
    }

    /**
     * A password under 6 characters is refused.
     */
    @NonNull
    public Task<Void> updatePassword(@NonNull String password) {
        FirebaseAuthException error = auth.checkPassword(password);
        if (error != null) {
            return Tasks.forException(error);
        }
        this.password = password;
        return Tasks.forResult(null);
    }

    /**
     * Gives this (anonymous) user the credential's email and password; the uid stays the same.
     */
    @NonNull
    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        FirebaseAuthException error = auth.checkEmail(credential.email, this);
        if (error == null) {
            error = auth.checkPassword(credential.password);
        }
        if (error != null) {
            return Tasks.forException(error);
        }
        this.email = credential.email;
        this.password = credential.password;
        this.anonymous = false;
        this.emailVerified = false;
        return Tasks.forResult(new AuthResult());
    }

    /**
     * Removes the user; if it is the current one, it is signed out.
     */
    @NonNull
    public Task<Void> delete() {
        auth.deleteUser(this);
        return Tasks.forResult(null);
    }
}
