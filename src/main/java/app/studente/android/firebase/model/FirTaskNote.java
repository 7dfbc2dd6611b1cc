/*
 * A note task whose title, when empty, falls back to the label of the category that build
 * assigned, so displayTitle expects build to have run first.
 */
package app.studente.android.firebase.model;

import com.google.firebase.firestore.DocumentSnapshot;

public class FirTaskNote extends FirTaskUser {

    private String title;

    protected FirTaskNote(DocumentSnapshot document) {
        super(document);

        this.title = document.getString("title");
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String displayTitle() {
        if (title.equals("")) {
            return this.getAbstractCategory().label;
        } else {
            return title;
        }
    }

}
