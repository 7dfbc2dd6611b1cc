// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * One document added to, changed in or removed from a query result since the previous snapshot.
 */
public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    /**
     * The document after the change; for REMOVED, the document as it was.
     */
    @NonNull
    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
