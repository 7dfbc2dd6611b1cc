// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

/**
 * A document by path. Two references to the same path are equal.
 */
public class DocumentReference {

    final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "coll/id", without a leading slash.
     */
    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return firestore.collection(path + "/" + collectionPath);
    }

    /**
     * The document as stored now; a missing document gives a snapshot whose exists() is false.
     */
    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(path)));
    }

    /**
     * Every source reads the same store, so this is get().
     */
    @NonNull
    public Task<DocumentSnapshot> get(@NonNull Source source) {
        return get();
    }

    /**
     * Replaces the whole document with the fields of a Map.
     */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return write(FirebaseFirestore.Write.SET, (Map<?, ?>) data);
    }

    /**
     * With SetOptions.merge(), the only option: merges the fields of a Map, nested maps
     * included, into the document, creating it when missing.
     */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return write(FirebaseFirestore.Write.MERGE, (Map<?, ?>) data);
    }

    /**
     * Sets the fields named by the keys, which may be dotted paths into maps. Fails, changing
     * nothing, when the document does not exist.
     */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return write(FirebaseFirestore.Write.UPDATE, data);
    }

    @NonNull
    public Task<Void> delete() {
        return write(FirebaseFirestore.Write.DELETE, null);
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.DocumentRegistration(this, listener));
    }

    private Task<Void> write(int kind, Map<?, ?> data) {
        return firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(this, kind, data)));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DocumentReference)) {
            return false;
        }
        DocumentReference reference = (DocumentReference) other;
        return firestore == reference.firestore && path.equals(reference.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
