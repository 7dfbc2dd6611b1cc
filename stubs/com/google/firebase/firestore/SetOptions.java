// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * Options of set(); only the deep merge exists.
 */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /**
     * set() then merges the given fields, maps included, into the stored document and keeps the
     * others.
     */
    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
