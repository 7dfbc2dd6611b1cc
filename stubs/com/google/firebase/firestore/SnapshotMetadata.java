// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

/**
 * Writes are applied at once and nothing waits for a server, so no write is ever pending.
 */
public class SnapshotMetadata {

    static final SnapshotMetadata NONE_PENDING = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
