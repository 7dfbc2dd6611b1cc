// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A document store kept in memory for the life of the process. Writes are applied at once, in
 * call order, and are visible to every later read; snapshot listeners hear of them through events
 * posted to the main looper.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Documents by collection path, then by id (in id order, the default order of a query). */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * For tests: drops every document and every listener (events already posted are not
     * delivered). The instance stays the same.
     */
    public static void resetInstance() {
        FirebaseFirestore firestore = getInstance();
        synchronized (firestore) {
            firestore.collections.clear();
            for (Registration registration : firestore.registrations) {
                registration.removed = true;
            }
            firestore.registrations.clear();
        }
    }

    /**
     * @param collectionPath "name", or "coll/id/name" for a subcollection
     */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        if (collectionPath.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Not a collection path: " + collectionPath);
        }
        return new CollectionReference(this, collectionPath);
    }

    /**
     * @param documentPath "coll/id", as DocumentReference.getPath() gives it
     */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        if (documentPath.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Not a document path: " + documentPath);
        }
        return new DocumentReference(this, documentPath);
    }

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * The stored fields of a document, or null when it does not exist.
     */
    synchronized Map<String, Object> read(String documentPath) {
        int slash = documentPath.lastIndexOf('/');
        TreeMap<String, Map<String, Object>> documents = collections.get(documentPath.substring(0, slash));
        return documents == null ? null : documents.get(documentPath.substring(slash + 1));
    }

    /**
     * The documents of a collection, in id order.
     */
    synchronized List<QueryDocumentSnapshot> documents(String collectionPath) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents != null) {
            for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
                DocumentReference reference = new DocumentReference(this, collectionPath + "/" + entry.getKey());
                result.add(new QueryDocumentSnapshot(reference, entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Applies the writes all together or, when an update finds no document, not at all; then
     * tells the listeners whose result changed.
     */
    synchronized Task<Void> commit(List<Write> writes) {
        Timestamp now = Timestamp.now();
        // New content by path; null deletes the document.
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write write : writes) {
            String path = write.reference.getPath();
            Map<String, Object> current = staged.containsKey(path) ? staged.get(path) : read(path);
            Map<String, Object> next = null;
            if (write.kind == Write.SET) {
                next = new LinkedHashMap<>();
                Values.merge(next, write.data, now);
            } else if (write.kind == Write.MERGE) {
                next = copy(current, now);
                Values.merge(next, write.data, now);
            } else if (write.kind == Write.UPDATE) {
                if (current == null) {
                    return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
                }
                next = copy(current, now);
                for (Map.Entry<?, ?> entry : write.data.entrySet()) {
                    Values.update(next, (String) entry.getKey(), entry.getValue(), now);
                }
            }
            staged.put(path, next);
        }

        for (Map.Entry<String, Map<String, Object>> entry : staged.entrySet()) {
            String path = entry.getKey();
            int slash = path.lastIndexOf('/');
            String collectionPath = path.substring(0, slash);
            TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
            if (entry.getValue() != null) {
                if (documents == null) {
                    documents = new TreeMap<>();
                    collections.put(collectionPath, documents);
                }
                documents.put(path.substring(slash + 1), entry.getValue());
            } else if (documents != null) {
                documents.remove(path.substring(slash + 1));
            }
        }

        for (Registration registration : new ArrayList<>(registrations)) {
            registration.refresh(false);
        }
        return Tasks.forResult(null);
    }

    /**
     * A deep copy of stored fields that a write may change, or an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> fields, Timestamp now) {
        if (fields == null) {
            return new LinkedHashMap<>();
        }
        return (Map<String, Object>) Values.normalise(fields, now);
    }

    /**
     * Registers the listener and posts its first event, which is sent even for a missing document
     * or an empty result.
     */
    synchronized ListenerRegistration listen(Registration registration) {
        registrations.add(registration);
        registration.refresh(true);
        return registration;
    }

    /**
     * One write of a commit.
     */
    static final class Write {
        static final int SET = 0;
        static final int MERGE = 1;
        static final int UPDATE = 2;
        static final int DELETE = 3;

        final DocumentReference reference;
        final int kind;
        /** Fields to write; null for DELETE. */
        final Map<?, ?> data;

        Write(DocumentReference reference, int kind, Map<?, ?> data) {
            this.reference = reference;
            this.kind = kind;
            this.data = data;
        }
    }

    /**
     * A snapshot listener. refresh() runs with the store locked, after every commit, and posts an
     * event when the result differs from the last one sent.
     */
    abstract static class Registration implements ListenerRegistration {
        final FirebaseFirestore firestore;
        volatile boolean removed = false;

        Registration(FirebaseFirestore firestore) {
            this.firestore = firestore;
        }

        abstract void refresh(boolean first);

        /**
         * Runs the event on the main thread unless the listener has been removed by then.
         */
        void post(final Runnable event) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void remove() {
            synchronized (firestore) {
                removed = true;
                firestore.registrations.remove(this);
            }
        }
    }

    static final class DocumentRegistration extends Registration {
        private final DocumentReference reference;
        private final EventListener<DocumentSnapshot> listener;
        private Map<String, Object> lastFields;

        DocumentRegistration(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
            super(reference.firestore);
            this.reference = reference;
            this.listener = listener;
        }

        @Override
        void refresh(boolean first) {
            Map<String, Object> fields = firestore.read(reference.getPath());
            if (!first && Objects.equals(fields, lastFields)) {
                return;
            }
            lastFields = fields;
            final DocumentSnapshot snapshot = new DocumentSnapshot(reference, fields);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(snapshot, null);
                }
            });
        }
    }

    static final class QueryRegistration extends Registration {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private List<QueryDocumentSnapshot> lastDocuments = Collections.emptyList();

        QueryRegistration(Query query, EventListener<QuerySnapshot> listener) {
            super(query.firestore);
            this.query = query;
            this.listener = listener;
        }

        @Override
        void refresh(boolean first) {
            List<QueryDocumentSnapshot> documents = query.run();
            if (!first && sameDocuments(documents, lastDocuments)) {
                return;
            }
            List<DocumentChange> changes = changes(lastDocuments, documents);
            lastDocuments = documents;
            final QuerySnapshot snapshot = new QuerySnapshot(query, documents, changes, !first);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        private static boolean sameDocuments(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).sameAs(b.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Removed documents first, then the added and modified ones in result order.
         */
        private static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
            Map<String, QueryDocumentSnapshot> old = new HashMap<>();
            for (QueryDocumentSnapshot document : before) {
                old.put(document.getId(), document);
            }
            Map<String, QueryDocumentSnapshot> current = new HashMap<>();
            for (QueryDocumentSnapshot document : after) {
                current.put(document.getId(), document);
            }
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : before) {
                if (!current.containsKey(document.getId())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document));
                }
            }
            for (QueryDocumentSnapshot document : after) {
                QueryDocumentSnapshot previous = old.get(document.getId());
                if (previous == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!previous.sameAs(document)) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            return changes;
        }
    }
}
