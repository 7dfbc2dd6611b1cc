/*
 * Reads a stored path from one profile_pictures document. Its Scheme overrides only the collection
 * name, so the query keeps whatever the base build sets.
 */
package app.studente.android.firebase.model;

import com.google.firebase.firestore.DocumentSnapshot;

public class ProfilePicture extends FirObject
{
    public String path;

    public static Scheme scheme()
    {
        return new ProfilePicture.Scheme();
    }
    public static ProfilePicture createWithDocument(DocumentSnapshot source)
    {
        return new ProfilePicture(source);
    }

    protected ProfilePicture(DocumentSnapshot source)
    {
        super(source);

        this.path = source.getString("path");
    }

    public static class Scheme extends FirObject.Scheme
    {
        public String collection()
        {
            return "profile_pictures";
        }
    }
}
