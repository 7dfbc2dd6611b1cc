// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document of a query result; it always exists.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        super(reference, fields);
    }
}
