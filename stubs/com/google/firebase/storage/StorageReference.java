/*
 * Small working replacement of the Firebase Storage library for this project (the real library is
 * not served by any registry). It is not the real firebase-storage: stored objects are kept in
 * memory for the life of the process.
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;

/**
 * A path in the store. Glide loads it through StorageReferenceLoader.
 */
public class StorageReference {

    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * The path below this one; extra slashes are dropped, so root.child("a/b") is "a/b".
     */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (childPath.length() > 0) {
                    childPath.append('/');
                }
                childPath.append(segment);
            }
        }
        return new StorageReference(storage, childPath.toString());
    }

    /**
     * Stores a copy of the bytes at this path at once, replacing any earlier object; the task
     * succeeds with the object's metadata.
     */
    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes, @NonNull StorageMetadata metadata) {
        storage.putObject(path, bytes.clone());
        return new UploadTask(new UploadTask.TaskSnapshot(new StorageMetadata(path, metadata.contentType)));
    }
}
