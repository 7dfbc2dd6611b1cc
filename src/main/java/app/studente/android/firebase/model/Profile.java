/*
 * Holds a profile's name and an optional reference to a profile picture document, and build
 * resolves that reference into a ProfilePicture. Callers should run build and wait for its
 * callback before reading getProfilePicture, which stays null until then.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

public class Profile extends FirObject
{
    private String name;
    private DocumentReference profilePictureReference = null;
    private ProfilePicture profilePicture = null;

    public static Scheme scheme()
    {
        return new Profile.Scheme();
    }
    public static Profile createWithDocument(DocumentSnapshot source)
    {
        return new Profile(source);
    }
    protected Profile(DocumentSnapshot source)
    {
        super(source);

        // name is null when the document has no name field.
        this.name = source.getString("name");

        if (!this.fieldIsNull("profilePicture"))
        {
            this.profilePictureReference = source.getDocumentReference("profilePicture");
        }
    }
    /**
     * Fetches the picture document when there is a reference and stores it; the callback receives
     * true on every path, whether the fetch found a document, found none or failed, so it signals
     * completion, not success. With a reference the callback fires later from the listener;
     * without one it fires before build returns.
     */
    public void build(final BuildCallback callback)
    {
        if (this.getProfilePictureReference() != null)
        {
            this.getProfilePictureReference().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
            {
                @Override
                public void onComplete(Task<DocumentSnapshot> task)
                {
                    if (FirebaseWrapper.documentSnapshotExists(task))
                    {
                        DocumentSnapshot source = task.getResult();
                        Profile.this.setProfilePicture(ProfilePicture.createWithDocument(source));
                    }

                    callback.onComplete(true);
                }
            });
        }
        else
        {
            callback.onComplete(true);
        }

    }
    public String getName() { return this.name; }
    public void setName(String name) { this.name = name; }
    public DocumentReference getProfilePictureReference() { return this.profilePictureReference; }
    public void setProfilePictureReference(DocumentReference profilePictureReference) { this.profilePictureReference = profilePictureReference; }
    public ProfilePicture getProfilePicture() { return this.profilePicture; }
    public void setProfilePicture(ProfilePicture profilePicture) { this.profilePicture = profilePicture; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }
        public String collection()
        {
            return "profiles";
        }
    }
}
