/*
 * Parses a user_reminders document into a date, title, body and optional task reference, and
 * derives a notification ID from a document ID. The Scheme queries the top-level user_reminders
 * collection through privateQuery.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

public class UserReminder extends FirObject
{
    private Timestamp date;
    private String title;
    private String body;
    /**
     * Stays null when fieldIsNull reports the task field as null.
     */
    private DocumentReference taskReference = null;

    public static Scheme scheme()
    {
        return new UserReminder.Scheme();
    }
    public static UserReminder createWithDocument(DocumentSnapshot source)
    {
        return new UserReminder(source);
    }

    protected UserReminder(DocumentSnapshot source)
    {
        super(source);

        this.date = source.getTimestamp("date");
        this.title = source.getString("title");
        this.body = source.getString("body");

        if (!this.fieldIsNull("task"))
        {
            this.taskReference = source.getDocumentReference("task");
        }
    }

    public String getTitle() { return this.title; }
    public String getBody() { return this.body; }
    public Timestamp getDate() { return this.date; }
    public DocumentReference getTaskReference() { return this.taskReference; }

    /**
     * Prefixes the ID with user_, so an ID abc becomes user_abc.
     */
    public static String notificationID(String firID)
    {
        return ("user_" + firID);
    }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }
        public String collection()
        {
            return "user_reminders";
        }
    }
}
