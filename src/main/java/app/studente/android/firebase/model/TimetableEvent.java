/*
 * Parses a timetable_events document into one slot: subject and timetable references, a subtitle,
 * week day, start and end times, and when it was added. The constructor does not load the subject;
 * build resolves the reference from the local cache and stores a Subject, so getSubject is null
 * until build's callback has run.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

public class TimetableEvent extends FirObject
{
    private Subject subject = null;
    /**
     * Package-private, unlike the other fields; each reference stays null when fieldIsNull reports
     * its field as null.
     */
    DocumentReference subjectReference = null;
    DocumentReference timetableReference = null;
    private String subtitle;
    private int weekDay;
    private int timeStart;
    private int timeEnd;
    private Timestamp added;

    public static Scheme scheme()
    {
        return new TimetableEvent.Scheme();
    }
    public static TimetableEvent createWithDocument(DocumentSnapshot source)
    {
        return new TimetableEvent(source);
    }

    protected TimetableEvent(DocumentSnapshot source)
    {
        super(source);

        if (!this.fieldIsNull("subject"))
        {
            this.subjectReference = source.getDocumentReference("subject");
        }

        if (!this.fieldIsNull("timetable"))
        {
            this.timetableReference = source.getDocumentReference("timetable");
        }

        this.subtitle = source.getString("subtitle");
        // weekDay, timeStart and timeEnd have no presence check, so the document must hold all
        // three.
        this.weekDay = source.getLong("weekDay").intValue();
        this.timeStart = source.getLong("timeStart").intValue();
        this.timeEnd = source.getLong("timeEnd").intValue();
        this.added = source.getTimestamp("added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
    }
    /**
     * The callback receives true on every path; it marks completion, and the caller must still
     * check getSubject for null.
     */
    public void build(final BuildCallback callback)
    {
        if (this.subjectReference != null)
        {
            // Source.CACHE reads only the local cache, never the server, so an uncached subject
            // fails the task, leaves subject null, and still reports true.
            this.subjectReference.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
            {
                public void onComplete(Task<DocumentSnapshot> task)
                {
                    if (FirebaseWrapper.documentSnapshotExists(task))
                    {
                        DocumentSnapshot source = task.getResult();
                        TimetableEvent.this.subject = Subject.createWithDocument(source);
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

    /**
     * True only for a non-null, non-empty subtitle.
     */
    public boolean subtitleEnabled()
    {
        return (this.subtitle != null && !this.subtitle.equals(""));
    }

    public Subject getSubject() { return this.subject;  }
    public String getSubtitle() { return this.subtitle; }
    public int getWeekDay() { return this.weekDay; }
    public int getTimeStart() { return this.timeStart; }
    public int getTimeEnd() { return this.timeEnd; }
    public Timestamp getAdded() { return this.added; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }
        public String collection()
        {
            return "timetable_events";
        }
    }
}
