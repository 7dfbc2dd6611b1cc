// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The result of a query at one moment, in query order.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final Query query;
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;
    private final SnapshotMetadata metadata;

    QuerySnapshot(Query query, List<QueryDocumentSnapshot> documents, List<DocumentChange> documentChanges,
                  boolean pendingWrites) {
        this.query = query;
        this.documents = Collections.unmodifiableList(documents);
        this.documentChanges = Collections.unmodifiableList(documentChanges);
        this.metadata = new SnapshotMetadata(pendingWrites);
    }

    /**
     * The query this result came from (the same object).
     */
    @NonNull
    public Query getQuery() {
        return query;
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    /**
     * Changes since the listener's previous snapshot; in the first snapshot and in get(), every
     * document is ADDED.
     */
    @NonNull
    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    @NonNull
    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
