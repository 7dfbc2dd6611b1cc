// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

/**
 * Where a get() reads from. Every source reads the same in-memory store here.
 */
public enum Source {
    CACHE
}
