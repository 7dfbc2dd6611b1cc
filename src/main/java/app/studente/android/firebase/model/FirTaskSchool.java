/*
 * A school task; it adds nothing to FirTaskUser beyond its distinct type.
 */
package app.studente.android.firebase.model;

import com.google.firebase.firestore.DocumentSnapshot;

public class FirTaskSchool extends FirTaskUser {

    protected FirTaskSchool(DocumentSnapshot document) {
        super(document);
    }

}
