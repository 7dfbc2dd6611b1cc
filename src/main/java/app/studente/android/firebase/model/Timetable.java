/*
 * Parses a timetables document into its name, its start and end time values, a week-end value and
 * the time it was added; the Scheme lists timetables ordered by name.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

public class Timetable extends FirObject
{
    private String name;
    private int timeStart;
    private int timeEnd;
    private int weekEnd;
    private Timestamp added;

    public static Scheme scheme()
    {
        return new Timetable.Scheme();
    }
    public static Timetable createWithDocument(DocumentSnapshot source)
    {
        return new Timetable(source);
    }
    protected Timetable(DocumentSnapshot source)
    {
        super(source);

        this.name = source.getString("name");
        // The three numeric fields are read without a presence check, so every timetable document
        // has to carry timeStart, timeEnd and weekEnd.
        this.timeStart = source.getLong("timeStart").intValue();
        this.timeEnd = source.getLong("timeEnd").intValue();
        this.weekEnd = source.getLong("weekEnd").intValue();
        // ESTIMATE gives a local estimate for an added server timestamp not yet written, instead
        // of null.
        this.added = source.getTimestamp("added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
    }

    public String getName() { return this.name; }
    public int getTimeStart() { return this.timeStart; }
    public int getTimeEnd() { return this.timeEnd; }
    public int getWeekEnd() { return this.weekEnd; }
    public Timestamp getAdded() { return this.added; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection())).orderBy("name");
        }

        public String collection()
        {
            return "timetables";
        }
    }
}
