/*
 * Reads a users document into an intro flag and a license string; the Scheme queries the top-level
 * users collection.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.firestore.DocumentSnapshot;

public class User extends FirObject
{
    /**
     * Stays false unless fieldIsNull reports the intro field as set.
     */
    private boolean intro = false;
    private String license;

    public static Scheme scheme()
    {
        return new Scheme();
    }
    public static User createWithDocument(DocumentSnapshot source)
    {
        return new User(source);
    }

    protected User(DocumentSnapshot source)
    {
        super(source);

        User user = this;

        if (!user.fieldIsNull("intro"))
        {
            // getBoolean returns a Boolean that is unboxed here, which is why the null check comes
            // first.
            this.intro = source.getBoolean("intro");
        }

        user.license = source.getString("license");
    }

    public String getLicense() { return this.license; }
    public boolean isIntro() { return this.intro; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        public String collection()
        {
            return "users";
        }
    }
}
