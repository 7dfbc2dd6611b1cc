// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes collected and then applied together by commit().
 */
public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * As DocumentReference.update(); the whole batch fails when the document does not exist.
     */
    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.UPDATE, data));
        return this;
    }

    /**
     * Applies every write at once, or none; listeners get one event for the whole batch.
     */
    @NonNull
    public Task<Void> commit() {
        return firestore.commit(new ArrayList<>(writes));
    }
}
