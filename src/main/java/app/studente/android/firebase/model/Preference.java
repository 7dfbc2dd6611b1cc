/*
 * Parses one preferences document into the user's settings: a timetable reference, a required time
 * value, a school year split into periods, and a grading system identifier. Each field falls back
 * to a default when the document lacks it, except year, which stays null unless a year field is
 * present. The period loop derives each period's start and end from the period dates and the year
 * start, so the order of periods in the document matters. The Scheme points the query at the
 * top-level preferences collection.
 */
package app.studente.android.firebase.model;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.AbstractYear;
import app.studente.android.util.EasyTime;
import app.studente.android.util.GradesManager;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Preference extends FirObject
{
    /**
     * Stays null when the document has no timetable value.
     */
    private DocumentReference timetableReference = null;
    private int timeRequired;
    private AbstractYear year = null;
    private String gradingSystem;

    public static Scheme scheme()
    {
        return new Preference.Scheme();
    }
    public static Preference createWithDocument(DocumentSnapshot documentSnapshot)
    {
        return new Preference(documentSnapshot);
    }

    protected Preference(DocumentSnapshot documentSnapshot)
    {
        super(documentSnapshot);

        if (!this.fieldIsNull("timetable"))
        {
            this.timetableReference = documentSnapshot.getDocumentReference("timetable");
        }

        // Used when the document has no time_required value.
        this.timeRequired = 1800; // Default value

        if (!this.fieldIsNull("time_required"))
        {
            Long timeRequired = documentSnapshot.getLong("time_required");
            this.timeRequired = timeRequired.intValue();
        }

        // This checks presence only; a year map missing either start or periods still produces an
        // AbstractYear, just without start or periods assigned.
        if (documentSnapshot.contains("year"))
        {
            AbstractYear year = new AbstractYear();

            Map<String, Object> sourceYear = (Map<String, Object>)documentSnapshot.get("year");
            if (sourceYear.containsKey("start") && sourceYear.containsKey("periods"))
            {
                Date yearStart = ((Timestamp)sourceYear.get("start")).toDate();
                year.start = yearStart;

                List<AbstractYear.Period> periods = new ArrayList<>();
                List<Object> sourcePeriods = (List<Object>)sourceYear.get("periods");
                // Labels follow list order and count from one: the third entry is labelled with
                // the period string followed by 3.
                for(int k = 0; k < sourcePeriods.size(); k++)
                {
                    Map<String, Object> sourcePeriod = (Map<String, Object>)sourcePeriods.get(k);
                    AbstractYear.Period dest = new AbstractYear.Period();
                    dest.date = ((Timestamp) sourcePeriod.get("date")).toDate();
                    dest.label = this.getContext().getString(R.string.period) + " " + String.valueOf(k+1);

                    periods.add(dest);
                }

                // Each period starts the day after the previous one ends
                for(int k = 0; k < periods.size(); k++)
                {
                    // Worked through for period dates D1 and D2: period 1 runs from the year start
                    // to D1 plus one day, and period 2 from D1 plus one day to D2 plus one day.
                    AbstractYear.Period period = periods.get(k);
                    period.startDate = yearStart;
                    if (k > 0)
                    {
                        AbstractYear.Period previousPeriod = periods.get(k - 1);
                        period.startDate = EasyTime.getInstance().addDay(previousPeriod.date, 1);
                    }
                    period.endDate = EasyTime.getInstance().addDay(period.date, 1);
                }

                year.periods = periods;
            }

            this.year = year;
        }

        // Starts from GradesManager's default scale and is replaced only when the document has a
        // gradingSystem value.
        this.gradingSystem = GradesManager.getInstance().defaultScale.identifier;
        if (!this.fieldIsNull("gradingSystem"))
        {
            this.gradingSystem = documentSnapshot.getString("gradingSystem");
        }
    }

    public DocumentReference getTimetableReference() { return this.timetableReference; }
    public void setTimetableReference(DocumentReference timetableReference) { this.timetableReference = timetableReference; }
    public int getTimeRequired() { return this.timeRequired; }
    public void setTimeRequired(int timeRequired) { this.timeRequired = timeRequired; }
    public AbstractYear getYear() { return this.year;  }
    public String getGradingSystem() { return this.gradingSystem; }
    public void setGradingSystem(String gradingSystem) { this.gradingSystem = gradingSystem; }

    public static class Scheme extends FirObject.Scheme
    {
        protected void build()
        {
            super.build();

            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }
        public String collection()
        {
            return "preferences";
        }
    }
}
