/*
 * Wraps a Firestore snapshot from the calendar_feeds collection, and offers a Scheme that builds
 * an owner-filtered query for the current user and a direct reference to that user's feed
 * document.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

public class CalendarFeed extends FirObject {

    public static CalendarFeed.Scheme scheme() {
        return new CalendarFeed.Scheme();
    }

    public static CalendarFeed createWithDocument(DocumentSnapshot document) {
        return new CalendarFeed(document);
    }

    protected CalendarFeed(DocumentSnapshot document) {
        super(document);
    }

    public static class Scheme extends FirObject.Scheme {

        @Override
        protected void build() {
            super.build();
            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        /**
         * The document id is the signed-in user's id, so each user maps to one feed document, and
         * no read happens until the caller uses the reference.
         */
        public DocumentReference feedReference() {
            return this.collectionReference().document(FirebaseWrapper.getInstance().currentUserId());
        }

        @Override
        public String collection() {
            return "calendar_feeds";
        }
    }
}
