// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;

/**
 * A collection by path; as a query it matches all of its documents.
 */
public class CollectionReference extends Query {

    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /**
     * A new document with a random 20-character id; nothing is written yet.
     */
    @NonNull
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return document(id.toString());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return firestore.document(collectionPath + "/" + documentPath);
    }

    /**
     * Writes the data as a new document with a random id.
     */
    @NonNull
    public Task<DocumentReference> add(@NonNull Map<String, Object> data) {
        DocumentReference reference = document();
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
