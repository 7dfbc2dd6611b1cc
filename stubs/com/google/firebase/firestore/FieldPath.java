// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * A field path for queries; only the document id is needed.
 */
public final class FieldPath {

    /** Internal name of the document id, as the real library spells it. */
    static final String DOCUMENT_ID = "__name__";

    private static final FieldPath DOCUMENT_ID_PATH = new FieldPath(DOCUMENT_ID);

    final String path;

    private FieldPath(String path) {
        this.path = path;
    }

    @NonNull
    public static FieldPath documentId() {
        return DOCUMENT_ID_PATH;
    }
}
