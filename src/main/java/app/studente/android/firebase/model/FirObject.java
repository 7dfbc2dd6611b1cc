/*
 * Base for the Firestore models: it holds the source snapshot, lets subclasses test fields for
 * absence, and gives a default build that completes at once. The nested Scheme describes a
 * collection. Subclass schemes name the collection and usually set an owner-filtered query while
 * they are constructed.
 */
package app.studente.android.firebase.model;

import android.content.Context;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.AppManager;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

public class FirObject {
    public DocumentSnapshot document;

    protected FirObject(DocumentSnapshot document) {
        this.document = document;
    }

    /**
     * True both when the key is absent and when it is stored as null, so callers can use one check
     * before unboxing a value.
     */
    protected boolean fieldIsNull(String name) {
        if (!document.contains(name)) {
            return true;
        } else if (document.get(name) == null) {
            return true;
        }
        return false;
    }

    protected Context getContext() {
        return AppManager.getInstance().context;
    }

    public void build(final FirObject.BuildCallback callback) {
        callback.onComplete(true);
    }

    public interface BuildCallback {
        void onComplete(boolean success);
    }

    public static class Scheme {

        public Query query;

        /**
         * Runs customInit before build, so a subclass can prepare state that its build override
         * then reads to set query.
         */
        protected Scheme() {
            this.customInit();
            this.build();
        }

        protected void customInit() {

        }

        protected void build() {

        }

        public CollectionReference collectionReference() {
            return FirebaseWrapper.getInstance().db.collection(this.collection());
        }

        protected Query privateQuery(CollectionReference collectionReference) {
            // Keeps only documents whose owner field equals the current user id, read at the
            // moment the scheme is built.
            return collectionReference.whereEqualTo("owner", FirebaseWrapper.getInstance().currentUserId());
        }

        public String collection() {
            return null;
        }
    }
}
