/*
 * Small working replacement of the Firebase Auth library for this project (the real library is not
 * served by any registry). It is not the real firebase-auth: users live in memory for the life of
 * the process, nothing reaches a server and no email is sent.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sign-in service. Users are created only by signInAnonymously; an anonymous user gets an email
 * and password through FirebaseUser.linkWithCredential.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    /**
     * Every user created in this process and not deleted; an email may belong to one of them only.
     */
    final List<FirebaseUser> users = new CopyOnWriteArrayList<>();

    private volatile FirebaseUser currentUser;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in a new anonymous user with a random uid. An anonymous user already signed in is kept,
     * as the real service does.
     */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = currentUser;
        if (user == null || !user.isAnonymous()) {
            user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
            users.add(user);
            currentUser = user;
            notifyListeners();
        }
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * The real service localises its emails with this; no email is sent here, so nothing to do.
     */
    public void useAppLanguage() {
    }

    /**
     * The listener hears the current state once now and again on every sign-in, sign-out or
     * deletion; always on the main thread.
     */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called by FirebaseUser.delete(): the user is dropped and, if current, signed out.
     */
    void deleteUser(FirebaseUser user) {
        users.remove(user);
        if (currentUser == user) {
            signOut();
        }
    }

    /**
     * Null when the address is well formed and held by no user other than the given one.
     */
    @Nullable
    FirebaseAuthException checkEmail(String email, FirebaseUser user) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
        for (FirebaseUser other : users) {
            if (other != user && email.equalsIgnoreCase(other.getEmail())) {
                return new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
        }
        return null;
    }

    /**
     * Null when the password has at least 6 characters, the real service's rule.
     */
    @Nullable
    FirebaseAuthException checkPassword(String password) {
        if (password == null || password.length() < 6) {
            String reason = "Password should be at least 6 characters";
            return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ " + reason + " ]", reason);
        }
        return null;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    /**
     * Delivered later on the main thread, and only if the listener is still registered then.
     */
    private void post(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
