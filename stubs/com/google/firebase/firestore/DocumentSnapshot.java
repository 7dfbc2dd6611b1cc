// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * A document as it was when the snapshot was taken. Field names may be dotted paths into maps.
 * Whole numbers read back as Long and dates as Timestamp. Typed getters throw
 * ClassCastException when the stored value has another type.
 */
public class DocumentSnapshot {

    /**
     * What a pending server timestamp reads as. Server timestamps are resolved when written here,
     * so every behaviour gives the stored value.
     */
    public enum ServerTimestampBehavior {
        ESTIMATE
    }

    private final DocumentReference reference;
    /** Stored fields (never changed after storing), or null for a missing document. */
    final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    @NonNull
    public String getId() {
        return reference.getId();
    }

    @NonNull
    public DocumentReference getReference() {
        return reference;
    }

    /**
     * True when the field is present, even when it holds null.
     */
    public boolean contains(@NonNull String field) {
        return Values.field(fields, field) != Values.MISSING;
    }

    @Nullable
    public Object get(@NonNull String field) {
        Object value = Values.field(fields, field);
        return value == Values.MISSING ? null : value;
    }

    @Nullable
    public Object get(@NonNull String field, @NonNull ServerTimestampBehavior serverTimestampBehavior) {
        return get(field);
    }

    @Nullable
    public String getString(@NonNull String field) {
        return (String) get(field);
    }

    @Nullable
    public Long getLong(@NonNull String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    @Nullable
    public Double getDouble(@NonNull String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    @Nullable
    public Boolean getBoolean(@NonNull String field) {
        return (Boolean) get(field);
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        return (Timestamp) get(field);
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field, @NonNull ServerTimestampBehavior serverTimestampBehavior) {
        return getTimestamp(field);
    }

    @Nullable
    public Date getDate(@NonNull String field) {
        Timestamp value = getTimestamp(field);
        return value == null ? null : value.toDate();
    }

    @Nullable
    public DocumentReference getDocumentReference(@NonNull String field) {
        return (DocumentReference) get(field);
    }

    /**
     * Same document with the same content.
     */
    boolean sameAs(DocumentSnapshot other) {
        return reference.equals(other.reference) && Objects.equals(fields, other.fields);
    }
}
