/*
 * Reads a tag's name from one tags document; its Scheme queries the top-level tags collection
 * through privateQuery.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.firestore.DocumentSnapshot;

public class Tag extends FirObject
{
    private String name;

    public static Scheme scheme()
    {
        return new Tag.Scheme();
    }
    public static Tag createWithDocument(DocumentSnapshot source)
    {
        return new Tag(source);
    }

    protected Tag(DocumentSnapshot source)
    {
        super(source);

        // name is null when the document lacks the field.
        this.name = source.getString("name");
    }

    public String getName() { return this.name; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        public String collection()
        {
            return "tags";
        }
    }
}
