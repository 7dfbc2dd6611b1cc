/*
 * Turns one month_tasks document, stored under the user document from DataUser, into a map of
 * calendar tasks, each tagged with one of five fixed calendar types or a shared fallback type. The
 * nested Scheme gives the collection path, builds the query, derives the per-month document ID
 * from a date, and resolves a type string to its CalendarType during parsing. Each CalendarType
 * reads a color from the app context when it is built, so that context must be set before any
 * scheme or task is parsed.
 */
package app.studente.android.firebase.model;

import android.content.Context;

import app.studente.android.R;
import app.studente.android.util.AppManager;
import app.studente.android.util.EasyTime;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthTask extends FirObject
{
    /**
     * Keyed by the entry keys of the document's tasks map; stays an empty map when that field is
     * null.
     */
    private Map<String, Task> tasks = new HashMap<>();

    public static MonthTask.Scheme scheme()
    {
        return new MonthTask.Scheme();
    }
    public static MonthTask createWithDocument(DocumentSnapshot documentSnapshot)
    {
        return new MonthTask(documentSnapshot);
    }

    protected MonthTask(DocumentSnapshot documentSnapshot)
    {
        super(documentSnapshot);

        if (!this.fieldIsNull("tasks"))
        {
            Map<String, Task> destTasks = new HashMap<>();
            // Each entry of the tasks field must itself be a map holding date and type, since the
            // casts assume that shape.
            Map<String, Object> sourceTasks = (Map<String, Object>)documentSnapshot.get("tasks");
            for(Map.Entry<String, Object> entry : sourceTasks.entrySet())
            {
                String key = entry.getKey();
                Map<String, Object> value = (Map<String, Object>)entry.getValue();
                Task dest = new Task();
                dest.date = (Timestamp)value.get("date");
                dest.type = (String)value.get("type");
                // An unknown or missing type string resolves to the scheme's undefined type
                // instead of a match.
                dest.calendarType = scheme().findCalendarType(dest.type);
                // The added field is read by dotted path rather than from the raw map so that
                // ESTIMATE applies: a server timestamp still pending on this device comes back as
                // a local estimate instead of null.
                dest.added = (Timestamp)documentSnapshot.get("tasks." + key + ".added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);

                destTasks.put(key, dest);
            }
            this.tasks = destTasks;
        }
    }

    public Map<String, Task> getTasks()
    {
        return this.tasks;
    }

    public static class Scheme extends FirObject.Scheme
    {
        /**
         * The five user task types are matched by identifier in findCalendarType;
         * undefinedTaskType has no identifier and serves as the fallback.
         */
        List<CalendarType> taskTypes;
        CalendarType undefinedTaskType;

        protected void build()
        {
            super.build();

            // Month documents live in a subcollection of the user document, not in a top-level
            // collection as the other models here do.
            this.query = this.privateQuery(this.userCollectionReference());
        }
        public String collection()
        {
            return "month_tasks";
        }

        protected void customInit()
        {
            super.customInit();

            this.taskTypes = new ArrayList<>();

            this.undefinedTaskType = new CalendarType();

            CalendarType homeworkTaskType = new CalendarType();
            homeworkTaskType.identifier = "user-homework";
            this.taskTypes.add(homeworkTaskType);

            CalendarType oralTaskType = new CalendarType();
            oralTaskType.identifier = "user-oral";
            this.taskTypes.add(oralTaskType);

            CalendarType testTaskType = new CalendarType();
            testTaskType.identifier = "user-test";
            this.taskTypes.add(testTaskType);

            CalendarType noteTaskType = new CalendarType();
            noteTaskType.identifier = "user-note";
            this.taskTypes.add(noteTaskType);

            CalendarType taskTaskType = new CalendarType();
            taskTaskType.identifier = "user-task";
            this.taskTypes.add(taskTaskType);
        }
        /**
         * Returns midnight on the first day of the month containing date, in EasyTime's default
         * calendar; any moment in mid-March maps to March 1 at 00:00.
         */
        public Date monthBaseDate(Date date)
        {
            Calendar dateCalendar = EasyTime.defaultCalendar();
            dateCalendar.setTime(date);

            Calendar calendar = EasyTime.defaultCalendar();
            // Clearing first zeroes hour, minute, second and millisecond; without it set() would
            // keep the current time of day.
            calendar.clear();
            calendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), 1);
            return calendar.getTime();
        }

        /**
         * Linear scan by identifier; a null or unmatched id returns the shared undefinedTaskType,
         * because equals never matches null.
         */
        private CalendarType findCalendarType(String id)
        {
            for(CalendarType search : this.taskTypes)
            {
                if (search.identifier.equals(id))
                    return search;
            }
            return this.undefinedTaskType;
        }
        public CollectionReference userCollectionReference()
        {
            return DataUser.scheme().userDocumentReference().collection(this.collection());
        }
        /**
         * Points at the one document for the month containing date, named by documentIDWithMonth.
         */
        public DocumentReference userDocumentReferenceDate(Date date)
        {
            String identifier = this.documentIDWithMonth(date);
            return this.userCollectionReference().document(identifier);
        }
        /**
         * Builds the ID as year, underscore, one-based month without zero padding: a date in March
         * of year Y gives Y_3, one in December gives Y_12.
         */
        public String documentIDWithMonth(Date date)
        {
            Calendar dateCalendar = EasyTime.defaultCalendar();
            dateCalendar.setTime(date);

            int y = dateCalendar.get(Calendar.YEAR);
            // Calendar.MONTH counts January as 0, hence the plus one.
            int m = dateCalendar.get(Calendar.MONTH) + 1;
            return (String.valueOf(y) + "_" + String.valueOf(m));
        }
    }

    public static class Task
    {
        public Timestamp date;
        public String type;
        public CalendarType calendarType;
        public Timestamp added;
    }
    /**
     * Color starts as the app's primary color and can be replaced by value or by resource id;
     * identifier is only assigned inside Scheme.customInit.
     */
    public static class CalendarType
    {
        private String identifier;
        private int color;

        CalendarType()
        {
            // Requires AppManager's context to be set already, because every CalendarType,
            // including those made in customInit, reads it here.
            this.color = getContext().getColor(R.color.colorPrimary);
        }
        Context getContext()
        {
            return AppManager.getInstance().context;
        }

        public String getIdentifier() { return this.identifier; }
        public int getColor() { return this.color; }
        public void setColor(int value) { this.color = value; }
        /**
         * Resolves the resource to a color through the app context, then stores it the same way
         * setColor does.
         */
        public void setColorResource(int idResource)
        {
            Context context = this.getContext();
            int color = context.getColor(idResource);
            this.setColor(color);
        }
    }
}
