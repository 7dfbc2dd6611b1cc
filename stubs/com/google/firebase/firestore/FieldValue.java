// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * Sentinel values for writes. The server timestamp becomes the time of the write at once, so a
 * pending estimate never exists.
 */
public abstract class FieldValue {

    static final FieldValue DELETE = new FieldValue() { };
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() { };

    FieldValue() {
    }

    /**
     * Removes the field in update() and in a merging set().
     */
    @NonNull
    public static FieldValue delete() {
        return DELETE;
    }

    @NonNull
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
