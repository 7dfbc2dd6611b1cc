// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

/**
 * Handle of a snapshot listener.
 */
public interface ListenerRegistration {
    /**
     * Stops the listener; no event is delivered afterwards. Calling it again does nothing.
     */
    void remove();
}
