/*
 * Small working replacement of the Firebase Storage library for this project (the real library is
 * not served by any registry). It is not the real firebase-storage: stored objects are kept in
 * memory for the life of the process.
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StorageMetadata {

    private final String path;
    final String contentType;

    StorageMetadata(String path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    /**
     * The object's full path without a leading slash, e.g. "dir/file.jpg"; empty before upload.
     */
    @NonNull
    public String getPath() {
        return path;
    }

    public static class Builder {

        private String contentType = null;

        @NonNull
        public Builder setContentType(@Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        @NonNull
        public StorageMetadata build() {
            return new StorageMetadata("", contentType);
        }
    }
}
