/*
 * Builds a day-by-day study plan from the user's organizer tasks. OrganizerCalculator holds the
 * base day and the window sizes, builds a Firestore query for tasks due inside the window, and
 * packages these settings into a Request. Request.start reads the query from the local cache and
 * builds every task document. calculate then places each task on the days before its due date,
 * sorts each day's tasks, sums their time and labels each day. It hands the first limitDays + 1
 * days to the callback, so setOnCompleteRequest must be called before start.
 */
package app.studente.android.util;

import android.text.format.DateFormat;

import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.FirTask;
import app.studente.android.firebase.model.FirTaskUser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class OrganizerCalculator {

    /**
     * Last day of the extended window, always baseDate plus extendedDays days; recomputed by
     * updateData whenever either setting changes.
     */
    private Date endDate;

    /**
     * One placement of a task on one day: the same FirTaskUser produces one Task for every offset
     * in its days list, plus a forced offset 1 when that list lacks it.
     */
    public static class Task {

        public FirTaskUser task;
        public int timeRequired; //seconds
        /**
         * Full time divided by the size of the task's original days list, rounded; 0 when that
         * list is empty.
         */
        public int timeRequiredPartial; //seconds
        public Date added;
        public int priority;
        /**
         * Short hours/minutes text for timeRequiredPartial.
         */
        public String timeRequiredPartialShortString;

        /**
         * False only for the forced offset-1 placement; such placements are listed on their day
         * but never added to Day.timeRequired.
         */
        public boolean calcEnabled;

        @Nullable
        public String dateTimeString;

        /**
         * Short hours/minutes text for the task's full time.
         */
        public String timeRequiredString;

    }

    /**
     * One calendar day of the window, filled by calculate with its placed tasks, total work and
     * display labels.
     */
    public static class Day {

        /**
         * True only on the first day of a month; monthString is set only in that case, as the
         * upper-cased month name.
         */
        public boolean isMonth = false;
        public String monthString;
        public String dayString;

        public Date date;

        /**
         * Set when at least one placement on this day has calcEnabled false.
         */
        public boolean ghostsTasks = false;

        public String primaryLabel;
        public String secondaryLabel;
        /**
         * Sum in seconds of timeRequiredPartial over counted placements of tasks not yet done.
         */
        public int timeRequired = 0;
        /**
         * timeRequired divided by the largest timeRequired among the returned days, or 0 when that
         * largest value is 0.
         */
        public float relativeProgress = 0;

        /**
         * Every placement on this day; imminentTasks receives those with offset 1 and
         * scheduledTasks all the others.
         */
        public List<Task> tasks = new ArrayList<>();
        public List<Task> imminentTasks = new ArrayList<>();
        public List<Task> scheduledTasks = new ArrayList<>();

        public @Nullable String suggestionString;

        /**
         * Day key produced by EasyTime.serializeDay for this date.
         */
        private String identifier;
    }

    /**
     * Holds a copy of the calculator's settings at the time request() was called, together with
     * the query to run.
     */
    public static class Request {

        public Date baseDate;
        public int limitDays;
        public int extendedDays;

        public Query query;

        /**
         * Every day of the extended window, not only the returned ones; findItem searches it, and
         * each calculate replaces it.
         */
        private List<Day> buildItems = new ArrayList<>();

        public interface OnCompleteRequest {

            void onComplete(List<Day> response);

        }

        /**
         * calculate calls this without checking it, so it must be set before start.
         */
        private OnCompleteRequest callback;

        /**
         * Reads only from the local cache; if the read fails or yields no result, the callback is
         * never called.
         */
        public void start() {

            query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                    if(task.isSuccessful() && task.getResult() != null) {

                        QuerySnapshot querySnapshot = task.getResult();

                        RequestScope scope = new RequestScope();
                        scope.current_request = 0;
                        // One build is expected per document; calculate runs when this many builds
                        // have reported back.
                        scope.total_requests = querySnapshot.getDocuments().size();

                        if(scope.total_requests > 0) {

                            scope.tasks = new ArrayList<>();

                            //inizializza preventivamente la lista delle task
                            for(int i = 0; i < scope.total_requests; i++) {
                                // Pre-filling with nulls lets each build callback store its task
                                // at its query position with set, whatever the order the builds
                                // finish, so the date ordering of the query is kept.
                                scope.tasks.add(null);
                            }

                            for(int i = 0; i < scope.total_requests; i++) {

                                FirTaskUser taskUser = (FirTaskUser) FirTask.createWithDocument(querySnapshot.getDocuments().get(i));

                                final FirTaskUser finalTaskUser = taskUser;
                                final int finalI = i;
                                taskUser.build(new FirObject.BuildCallback() {
                                    @Override
                                    public void onComplete(boolean success) {

                                        // The success flag is ignored: a failed build still stores
                                        // the task and counts toward completion.
                                        scope.tasks.set(finalI, finalTaskUser);
                                        scope.current_request++;

                                        // Only the callback that brings the counter to the total
                                        // triggers calculate, so it runs once per start.
                                        if(scope.current_request >= scope.total_requests) {

                                            calculate(scope.tasks);

                                        }

                                    }
                                });

                            }

                        }
                        else {

                            //risponde immediatamente con una raccolta di task vuota
                            calculate(new ArrayList<FirTaskUser>());

                        }

                    }
                }
            });

        }

        /**
         * Counters and the result list for one start call, shared by all of its build callbacks.
         */
        private static class RequestScope {
            //lifespan entro la start()

            int current_request;
            int total_requests;

            List<FirTaskUser> tasks;

        }

        /**
         * Receives the built tasks in query order and reports the returned days through the
         * callback.
         */
        private void calculate(List<FirTaskUser> firTasks) {

            /*
             * Fase di costruzione base: crea i Day con le informazioni di base
             * */

            List<Day> buildItems = new ArrayList<>();

            // The bound is inclusive, so extendedDays + 1 days are built; with limitDays 1 and 14
            // planned days this is 16 days.
            for(int i = 0; i <= extendedDays; i++) {

                Date currentDate = EasyTime.getInstance().addDay(baseDate, i);

                Day item = new Day();
                item.identifier = EasyTime.getInstance().serializeDay(currentDate);
                item.date = currentDate;

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
                item.dayString = simpleDateFormat.format(currentDate);

                //controllo se sta cominciando il nuovo mese
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(currentDate);
                // A day-of-month of 1 marks the start of a month, which gets a month header.
                if(dateCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    //questo giorno sta iniziando un nuovo mese...
                    //aggiunge la altra cella in cui segna il nome del mese
                    item.isMonth = true;
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
                    item.monthString = monthFormat.format(currentDate).toUpperCase();
                }

                //calcola suggerimento date completo (es. Giovedì 29 Agosto)
                String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE d MMMM");
                SimpleDateFormat fullFormatter = new SimpleDateFormat(bestPattern, Locale.getDefault());
                // Full weekday, day and month text shown as the suggestion for this day.
                item.suggestionString = WordUtils.capitalize(fullFormatter.format(currentDate));

                buildItems.add(item);

            }
            // Stored in the field before placing tasks, because findItem searches this field and
            // not the local list.
            this.buildItems = buildItems;

            /*
             * Fase di elaborazione task
             * */

            for(FirTaskUser firTaskUser : firTasks) {

                // Due date of the task; every placement date is counted backwards from it.
                Date taskDate = firTaskUser.getDate().toDate();

                // Each entry is a number of days before the due date on which to work on the task;
                // 1 means the day before.
                List<Integer> taskDaysListOriginal = firTaskUser.getDays();

                //controlla 'days' for the special value 1

                int indexOfOne = taskDaysListOriginal.indexOf(1);
                final boolean imminentTasksAvailable = (indexOfOne >= 0);

                // A copy is used so that adding the forced offset does not change the task's own
                // list.
                List<Integer> taskDaysList = new ArrayList<>(taskDaysListOriginal);

                if(!imminentTasksAvailable) {
                    //l'elenco non contiene un task imminente --> lo aggiunge forzatamente
                    //(questo task non influenzerà il timeRequiredPartial)
                    taskDaysList.add(1);
                }

                int taskTimeRequiredPartial = 0;

                // Guards the division; a task with an empty days list gets a partial time of 0 and
                // only its forced offset-1 placement.
                if(taskDaysListOriginal.size() != 0) {

                    // For example, 7200 s over days [1, 3, 5] gives 2400 s per day; over [3, 5] it
                    // gives 3600 s, and the forced day-1 placement adds nothing.
                    taskTimeRequiredPartial = Math.round((float) firTaskUser.getTimeRequired() / (float) taskDaysListOriginal.size());

                }

                // Joda periods take milliseconds, hence the factor 1000.
                Period partialTimePeriod = new Period(taskTimeRequiredPartial * 1000);

                // Prints only hours and minutes, so any seconds left over after rounding are not
                // shown.
                PeriodFormatter periodFormatterShort = new PeriodFormatterBuilder()
                        .appendHours()
                        .appendSuffix(" " + getString(R.string.interval_format_hour_short))
                        .appendSeparator(" ")
                        .appendMinutes()
                        .appendSuffix(" " + getString(R.string.interval_format_minute_short))
                        .toFormatter();
                String timeRequiredPartialString = periodFormatterShort.print(partialTimePeriod);

                final String timeRequiredString = periodFormatterShort.print(new Period(firTaskUser.getTimeRequired()*1000));

                String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM");
                SimpleDateFormat fullFormatter = new SimpleDateFormat(bestPattern, Locale.getDefault());
                String fullTaskDateString = WordUtils.capitalize(fullFormatter.format(taskDate));

                for(int dayOffset : taskDaysList) {

                    Task task = new Task();
                    task.task = firTaskUser;
                    task.priority = firTaskUser.getPriority();
                    task.timeRequired = firTaskUser.getTimeRequired();
                    task.added = firTaskUser.getAdded().toDate();

                    // Placement day: the due date moved back by the offset, so offset 3 on a task
                    // due the 10th lands on the 7th.
                    Date dayDate = EasyTime.getInstance().addDay(taskDate, -dayOffset);

                    // False only for the offset 1 that was added because the task's own list
                    // lacked it.
                    boolean toCalculate = !(dayOffset == 1 && !imminentTasksAvailable);
                    task.calcEnabled = toCalculate;
                    task.timeRequiredPartial = taskTimeRequiredPartial;
                    task.timeRequiredPartialShortString = timeRequiredPartialString;
                    task.dateTimeString = fullTaskDateString;
                    task.timeRequiredString = timeRequiredString;

                    // Only an exact date match with a built day counts; a placement outside the
                    // extended window matches nothing and is dropped.
                    Day dayForTask = findItem(dayDate);

                    if(dayForTask != null) {

                        dayForTask.tasks.add(task);

                        if(dayOffset == 1) {
                            dayForTask.imminentTasks.add(task);
                        }
                        else {
                            dayForTask.scheduledTasks.add(task);
                        }

                        if(!toCalculate) {
                            dayForTask.ghostsTasks = true;
                        }
                    }

                }

            }

            /*
             * Si restituisce solo il periodo di limite (i primi limitDays + 1 giorni),
             * mentre il periodo esteso serve a distribuire i task sui giorni.
             * */

            List<Day> items = new ArrayList<>();

            // Only days 0 to limitDays are returned. The later days exist because the query also
            // covers tasks due up to extendedDays ahead, whose earlier placements can fall inside
            // the returned range.
            for(int i = 0; i <= limitDays; i++) {
                Day dayItem = buildItems.get(i);
                items.add(dayItem);
            }

            /*
             * Calcolo delle quantità di base
             * */

            for(Day dayItem : items) {

                // Orders by higher priority first, then larger daily time, then earlier added
                // date.
                Collections.sort(dayItem.imminentTasks, new Comparator<Task>() {
                    @Override
                    public int compare(Task t1, Task t2) {
                        int result = Integer.compare(t2.priority, t1.priority);
                        if(result == 0) {
                            //i task hanno medesima priorità
                            result = Integer.compare(t2.timeRequiredPartial, t1.timeRequiredPartial);
                            if(result == 0) {
                                //i task hanno medesimo tempo richiesto
                                result = t1.added.compareTo(t2.added);
                            }
                        }
                        return result;
                    }
                });

                Collections.sort(dayItem.scheduledTasks, new Comparator<Task>() {
                    @Override
                    public int compare(Task t1, Task t2) {
                        int result = Integer.compare(t2.priority, t1.priority);
                        if(result == 0) {
                            //i task hanno medesima priorità
                            result = Integer.compare(t2.timeRequiredPartial, t1.timeRequiredPartial);
                            if(result == 0) {
                                //i task hanno medesimo tempo richiesto
                                result = t1.added.compareTo(t2.added);
                            }
                        }
                        return result;
                    }
                });

            }

            // Largest daily total among the returned days; relativeProgress is scaled against it.
            int maxDailyWorkPeriodDuration = 0;

            for(Day dayItem : items) {
                //si calcolano i tempi dedicati per ogni giorno

                int workPeriod = 0;

                for(Task task : dayItem.tasks) {
                    FirTaskUser taskUser = task.task;

                    // Forced placements and finished tasks stay listed but add no time.
                    if(task.calcEnabled && !taskUser.isDone()) {

                        int dailyDurationOfTask = task.timeRequiredPartial;

                        workPeriod += dailyDurationOfTask;

                    }
                }

                dayItem.timeRequired = workPeriod;
                maxDailyWorkPeriodDuration = Math.max(maxDailyWorkPeriodDuration, workPeriod);
            }

            for(Day dayItem : items) {
                float relativeProgress = 0;

                float fraction = dayItem.timeRequired;
                // When no returned day has any time, every day keeps a relativeProgress of 0.
                if(maxDailyWorkPeriodDuration != 0) {
                    relativeProgress = fraction / maxDailyWorkPeriodDuration;
                }

                dayItem.relativeProgress = relativeProgress;
            }

            /*
             * Calcola le etichette di ogni giorno
             * */

            for(Day dayItem : items) {

                // Default label for a day without tasks; it is replaced below when the day has
                // placements.
                String primaryLabel = getString(R.string.organizer_no_tasks);

                //check if there are tasks
                if(dayItem.tasks.size() > 0) {

                    // A positive total shows the duration; tasks with a zero total (all done, or
                    // only forced placements) show the completed text instead.
                    if(dayItem.timeRequired > 0) {

                        //there are scheduled tasks for this day
                        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                                .appendHours()
                                .appendSuffix(
                                        " " + getString(R.string.interval_format_hour),
                                        " " + getString(R.string.interval_format_hours)
                                )
                                .appendSeparator(", ")
                                .appendMinutes()
                                .appendSuffix(
                                        " " + getString(R.string.interval_format_minute),
                                        " " + getString(R.string.interval_format_minutes)
                                )
                                .toFormatter();
                        primaryLabel = periodFormatter.print(new Period(dayItem.timeRequired*1000));
                    }
                    else {

                        //there is nothing scheduled for this day, but there are some task
                        primaryLabel = getString(R.string.organizer_tasks_completed);

                    }
                }

                dayItem.primaryLabel = primaryLabel;
                // The secondary label always shows the full weekday, day and month, whatever the
                // primary label says.
                String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE d MMMM");
                SimpleDateFormat fullFormatter = new SimpleDateFormat(bestPattern, Locale.getDefault());
                dayItem.secondaryLabel = WordUtils.capitalize(fullFormatter.format(dayItem.date));

            }

            // Reports only the returned days, which are already sorted, summed and labelled.
            callback.onComplete(items);

        }

        /**
         * Linear search over the extended days by exact Date equality; returns null when no day
         * matches.
         */
        private Day findItem(Date date) {

            for(Day day : buildItems) {
                Date d = day.date;

                if(d.compareTo(date) == 0) {
                    return day;
                }
            }

            return null;

        }

        public void setOnCompleteRequest(OnCompleteRequest callback) {
            this.callback = callback;
        }

        public OnCompleteRequest getOnCompleteRequest() {
            return callback;
        }

        private String getString(int res) {
            // Uses the application context held by AppManager.
            return AppManager.getInstance().context.getString(res);
        }

    }

    /**
     * The returned window spans limitDays + 1 days, so the default 1 gives today and tomorrow.
     */
    private int limitDays = 1;

    public void setLimitDays(int days) {
        this.limitDays = days;
        // Each setter recomputes extendedDays and endDate immediately.
        updateData();
    }

    private Date baseDate = new Date();

    public void setBaseDate(Date date) {
        // The base day is stored at its start, so the query range and the day list begin at
        // midnight.
        this.baseDate = EasyTime.getInstance().dateAtStartOfDay(date);
        updateData();
    }

    private int extendedDays;

    /**
     * extendedDays equals the planned-days span plus limitDays; with 14 and 1 it is 15, and
     * endDate falls 15 days after baseDate.
     */
    private void updateData() {
        this.extendedDays = OrganizerManager.getInstance().getMaxPlannedDays() + limitDays;

        this.endDate = EasyTime.getInstance().addDay(baseDate, extendedDays);
    }

    /**
     * setLimitDays runs updateData before setBaseDate, which relies on the baseDate field
     * initializer having already set a date.
     */
    public OrganizerCalculator() {

        setLimitDays(1);
        setBaseDate(new Date());

    }

    /**
     * Selects organizer tasks whose due date lies on a day from baseDate through endDate, ordered
     * by date.
     */
    public Query buildQuery() {

        Query query = FirTask.scheme().query;

        Timestamp baseTimestamp = new Timestamp(baseDate);
        // The upper bound is exclusive and one day past endDate, so tasks due at any time on the
        // last day are included.
        Timestamp endTimestamp = new Timestamp(EasyTime.getInstance().addDay(endDate, 1));

        query = query.whereEqualTo("organizer", true)
                .whereGreaterThanOrEqualTo("date", baseTimestamp)
                .whereLessThan("date", endTimestamp)
                .orderBy("date");

        return query;

    }

    /**
     * Copies the current settings into a new Request; the caller still has to set its callback and
     * call start.
     */
    public Request request() {
        Request request = new Request();
        request.baseDate = baseDate;
        request.query = buildQuery();
        request.limitDays = limitDays;
        request.extendedDays = extendedDays;
        return request;
    }

}
