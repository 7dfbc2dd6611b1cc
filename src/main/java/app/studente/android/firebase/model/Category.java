/*
 * Turns a Firestore category snapshot into a read-only object with a name, three flags and an
 * added time. Its Scheme queries the categories collection, filtered to documents owned by the
 * current user.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

public class Category extends FirObject {

    private String name;
    private boolean organizer = false;
    private boolean subject = false;
    private boolean done = false;
    private Timestamp added;

    protected Category(DocumentSnapshot document) {
        super(document);

        this.name = document.getString("name");
        // The three flags start false and are overwritten only when the snapshot holds a non-null
        // value, so a missing or null field reads as false.
        if (!fieldIsNull("organizer")) {
            this.organizer = document.getBoolean("organizer");
        }

        if (!fieldIsNull("subject")) {
            this.subject = document.getBoolean("subject");
        }

        if (!fieldIsNull("done")) {
            this.done = document.getBoolean("done");
        }
        // ESTIMATE returns a local estimate for a server timestamp whose write is still pending,
        // instead of null.
        this.added = document.getTimestamp("added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
    }

    public static Category.Scheme scheme() {
        return new Category.Scheme();
    }

    public static Category createWithDocument(DocumentSnapshot document) {
        return new Category(document);
    }

    public boolean isOrganizer() {
        return organizer;
    }

    public boolean isSubject() {
        return subject;
    }

    public boolean isDone() {
        return done;
    }

    public String getName() {
        return name;
    }

    public Timestamp getAdded() {
        return added;
    }

    public static class Scheme extends FirObject.Scheme {

        @Override
        protected void build() {
            super.build();
            // Sets query while the Scheme is being constructed, because the FirObject.Scheme
            // constructor calls build.
            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        @Override
        public String collection() {
            return "categories";
        }
    }
}
