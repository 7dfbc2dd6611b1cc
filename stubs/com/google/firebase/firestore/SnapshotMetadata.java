// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

/**
 * Every write here is made in this process (the functions replacement's too) and applied at once,
 * so an event that a write causes has pending writes, as the real client's event of its own write
 * has. A listener's first event and a get() result have none.
 */
public class SnapshotMetadata {

    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
