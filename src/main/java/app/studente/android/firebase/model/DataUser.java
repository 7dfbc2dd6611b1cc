/*
 * Wraps a data_users snapshot. Its Scheme overrides no build, so query stays null, and the current
 * user's document is reached by id instead.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

public class DataUser extends FirObject {

    public static DataUser.Scheme scheme() {
        return new DataUser.Scheme();
    }

    public static DataUser createWithDocument(DocumentSnapshot document) {
        return new DataUser(document);
    }

    protected DataUser(DocumentSnapshot document) {
        super(document);
    }

    public static class Scheme extends FirObject.Scheme {

        /**
         * Points at the data_users document whose id equals the current user id. Nothing is read
         * until the caller uses the reference.
         */
        public DocumentReference userDocumentReference() {
            return this.collectionReference().document(FirebaseWrapper.getInstance().currentUserId());
        }

        @Override
        public String collection() {
            return "data_users";
        }
    }
}
