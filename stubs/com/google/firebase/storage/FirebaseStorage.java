/*
 * Small working replacement of the Firebase Storage library for this project (the real library is
 * not served by any registry). It is not the real firebase-storage: stored objects are kept in
 * memory for the life of the process.
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file store: object bytes by path ("dir/file.jpg", no leading slash).
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * The root of the store; child() goes down from it.
     */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    void putObject(String path, byte[] bytes) {
        objects.put(path, bytes);
    }

    /**
     * Null when nothing was stored at the path.
     */
    @Nullable
    byte[] getObject(String path) {
        return objects.get(path);
    }
}
