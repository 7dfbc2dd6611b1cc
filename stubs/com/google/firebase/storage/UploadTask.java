/*
 * Small working replacement of the Firebase Storage library for this project (the real library is
 * not served by any registry). It is not the real firebase-storage: stored objects are kept in
 * memory for the life of the process.
 */
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/**
 * An upload that has already finished: the bytes are stored when putBytes returns. Listeners run on
 * the main thread, as with any Task.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final Task<TaskSnapshot> task;

    UploadTask(TaskSnapshot snapshot) {
        this.task = Tasks.forResult(snapshot);
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        @Nullable
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Nullable
    @Override
    public Exception getException() {
        return task.getException();
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }
}
