/*
 * Represents a task document and picks its concrete subclass from the type field; the constructor
 * reads the common fields, with defaults for missing values. After construction, a caller runs
 * build to attach the cached subject and the matching category to user tasks, and buildReminder to
 * load the linked reminder. Both report through a BuildCallback. The reminder title and body are
 * formatted from the date and from displayTitle and displaySubtitle, which subclasses override.
 * Its Scheme queries the tasks collection, filtered to the current user.
 */
package app.studente.android.firebase.model;

import android.text.format.DateFormat;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.AbstractCategory;
import app.studente.android.util.CategoriesManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class FirTask extends FirObject {

    private String type;
    private Timestamp date;
    private boolean done;
    private boolean completable;
    private boolean doneEnabled;
    private Timestamp added;
    private int weight;
    private DocumentReference monthData;
    /**
     * Both reminder fields stay null when no reminder is linked; reminder is filled only by
     * buildReminder.
     */
    private DocumentReference reminderReference = null;
    private UserReminder reminder = null;

    protected FirTask(DocumentSnapshot document) {
        super(document);
        this.type = document.getString("type");
        this.date = document.getTimestamp("date");

        this.added = document.getTimestamp("added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);

        // Weight is read as a long and truncated to int; a missing or null field leaves it 0.
        this.weight = 0;
        if (!fieldIsNull("weight")) {
            this.weight = document.getLong("weight").intValue();
        }

        this.completable = false;
        if (!fieldIsNull("completable")) {
            this.completable = document.getBoolean("completable");
        }

        // doneEnabled records whether a done value exists at all, apart from done itself: a stored
        // false gives doneEnabled true and done false, while a missing field gives both false.
        this.doneEnabled = false;
        if (document.get("done") != null) {
            this.doneEnabled = true;
        }

        this.done = false;
        if (!fieldIsNull("done")) {
            this.done = document.getBoolean("done");
        }

        if (!fieldIsNull("reminder")) {
            this.reminderReference = document.getDocumentReference("reminder");
        }

        this.monthData = null;
        if (!fieldIsNull("month_data")) {
            this.monthData = document.getDocumentReference("month_data");
        }
    }

    public static FirTask.Scheme scheme() {
        return new FirTask.Scheme();
    }

    /**
     * Dispatches on type: "school" gives FirTaskSchool, "note" gives FirTaskNote, and any other
     * value, including a missing type, gives a plain FirTask, to which build adds nothing.
     */
    public static FirTask createWithDocument(DocumentSnapshot document) {
        String type = document.getString("type");
        if (type != null) {
            if (type.equals("school")) {
                return new FirTaskSchool(document);
            } else if (type.equals("note")) {
                return new FirTaskNote(document);
            }
        }
        return new FirTask(document);
    }

    public String getType() {
        return type;
    }

    public Timestamp getDate() {
        return date;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isCompletable() {
        return completable;
    }

    public boolean isDoneEnabled() {
        return doneEnabled;
    }

    public Timestamp getAdded() {
        return added;
    }

    public int getWeight() {
        return weight;
    }

    public DocumentReference getReminderReference() {
        return reminderReference;
    }

    public UserReminder getReminder() {
        return reminder;
    }

    public DocumentReference getMonthData() {
        return monthData;
    }

    @Override
    public void build(final FirObject.BuildCallback callback) {
        // Only user tasks have a subject and a category to resolve; any other task completes at
        // once with true.
        if (this instanceof FirTaskUser) {

            final FirTaskUser taskUser = (FirTaskUser) this;

            // Wait 2 requests before calling final completion callback
            final BuildScope scope = new BuildScope();
            // Each of the two branches below increments current_request once, and only the
            // increment that reaches 2 fires the callback, whichever branch finishes last.
            scope.total_request = 2;
            scope.current_request = 0;

            // Load the subject snapshot from cache if it was set
            DocumentReference referenceToExpand = taskUser.getSubjectReference();
            if (referenceToExpand != null) {
                referenceToExpand.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        // A failed or empty cache read leaves subject null but still counts as a
                        // finished request, so build does not stall on it.
                        if (FirebaseWrapper.documentSnapshotExists(task)) {
                            DocumentSnapshot document = task.getResult();
                            Subject subject = Subject.createWithDocument(document);
                            taskUser.subject = subject;
                        }
                        scope.current_request++;
                        if (scope.current_request >= scope.total_request) {
                            callback.onComplete(true);
                        }
                    }
                });
            } else {
                // With no subject reference this half finishes synchronously: the counter becomes
                // 1 here, and the category reload below brings it to 2.
                scope.current_request++;
                if (scope.current_request >= scope.total_request) {
                    callback.onComplete(true);
                }
            }

            CategoriesManager.getInstance().reloadWithCompletion(new CategoriesManager.ReloadCallback() {
                @Override
                public void onComplete(List<AbstractCategory> categories) {
                    // When no category index matches the task, the manager's fallbackCategory is
                    // assigned instead, so abstractCategory is set once this runs.
                    Integer foundIndex = CategoriesManager.getInstance().indexForTask(taskUser, categories);
                    AbstractCategory fallbackCategory = CategoriesManager.getInstance().fallbackCategory;
                    AbstractCategory category = foundIndex != null ? categories.get(foundIndex.intValue()) : fallbackCategory;
                    taskUser.setAbstractCategory(category);

                    scope.current_request++;
                    if (scope.current_request >= scope.total_request) {
                        callback.onComplete(true);
                    }
                }
            });
        } else {
            callback.onComplete(true);
        }
    }

    /**
     * Unlike build, this reads from the default source, so the server may be asked. A missing
     * document or a failed read sets reminder to null, and the callback always gets true.
     */
    public void buildReminder(final FirObject.BuildCallback callback) {
        DocumentReference referenceToExpand = this.getReminderReference();
        if (referenceToExpand != null) {
            referenceToExpand.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    UserReminder reminder = null;
                    if (FirebaseWrapper.documentSnapshotExists(task)) {
                        DocumentSnapshot document = task.getResult();
                        reminder = UserReminder.createWithDocument(document);
                    }
                    FirTask.this.reminder = reminder;
                    callback.onComplete(true);
                }
            });
        } else {
            this.reminder = null;
            callback.onComplete(true);
        }
    }

    public static class Scheme extends FirObject.Scheme {

        @Override
        protected void build() {
            super.build();
            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        @Override
        public String collection() {
            return "tasks";
        }
    }
    /**
     * Mutable counter shared by the two asynchronous callbacks in build; a local int could not be
     * changed from inside the anonymous classes.
     */
    private static class BuildScope {
        int current_request;
        int total_request;
    }

    public String taskReminderTitle() {
        // Asks Android for the locale's own order of day and full month name, formats the date
        // with it, and capitalizes each word, giving text such as "March 5", before inserting it
        // into the reminder_title string.
        String best_pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM");
        SimpleDateFormat formatter = new SimpleDateFormat(best_pattern, Locale.getDefault());
        String string_date = WordUtils.capitalize(formatter.format(date.toDate()));
        return this.getContext().getString(R.string.reminder_title, string_date);
    }

    public String taskReminderBody() {
        // Relies on subclass overrides. For a user task this joins the category-based title and
        // the text, e.g. "Homework Math: read chapter".
        return this.displayTitle() + ": " + this.displaySubtitle();
    }

    /**
     * Base tasks have no display text; subclasses override these two methods.
     */
    public String displaySubtitle() {
        return null;
    }

    public String displayTitle() {
        return null;
    }
}
