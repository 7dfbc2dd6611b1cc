/*
 * Extends a task with the fields a user enters: category, free text, subject, organizer settings,
 * days and tags. Each is read from the snapshot, with a default when it is missing or malformed.
 * The subject and the abstract category are not read here; FirTask.build fills them in later, from
 * cache and from CategoriesManager. displayTitle and displaySubtitle turn these fields into the
 * text used for reminders.
 */
package app.studente.android.firebase.model;

import app.studente.android.R;
import app.studente.android.util.AbstractCategory;
import app.studente.android.util.OrganizerManager;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirTaskUser extends FirTask {

    private String category;
    private DocumentReference categoryCustom;
    private AbstractCategory abstractCategory;
    private String text;
    private boolean subjectEnabled;
    private DocumentReference subjectReference = null;
    private boolean organizer;
    private int priority;
    private int priorityIndex;
    private int timeRequired;
    private List<Integer> days;
    private List<DocumentReference> tagsReferences;
    /**
     * Left null until FirTask.build finds the subject document in cache; it is protected so that
     * build can assign it.
     */
    protected Subject subject = null;

    protected FirTaskUser(DocumentSnapshot document) {
        super(document);
        this.subjectEnabled = false;
        this.organizer = false;
        this.abstractCategory = null;

        this.category = document.getString("category");
        this.categoryCustom = document.getDocumentReference("categoryCustom");

        this.text = document.getString("text");

        // subjectEnabled is true whenever the key exists, even with a null value, while
        // subjectReference needs a non-null value; a stored null therefore gives enabled with no
        // reference.
        if (document.contains("subject")) {
            this.subjectEnabled = true;
        }
        if (!fieldIsNull("subject")) {
            this.subjectReference = document.getDocumentReference("subject");
        }

        if (!fieldIsNull("organizer")) {
            this.organizer = document.getBoolean("organizer");
        }

        this.priority = 0;
        // Without a priority field the index comes from OrganizerManager's default; with one, the
        // index is looked up from the stored value.
        this.priorityIndex = OrganizerManager.getInstance().getDefaultPriorityIndex();
        this.timeRequired = 0;
        this.days = defaultDaysValue();

        if (!fieldIsNull("priority")) {
            this.priority = document.getLong("priority").intValue();
            this.priorityIndex = OrganizerManager.getInstance().priorityIndexByValue(this.priority);
        }
        if (!fieldIsNull("timeRequired")) {
            // Stored as a floating-point number and truncated, e.g. 1.9 becomes 1.
            this.timeRequired = document.getDouble("timeRequired").intValue();
        }
        if (!fieldIsNull("days")) {
            Object daysObj = document.get("days");
            if (daysObj instanceof List<?>) {
                // Days are only taken when every element is a number
                boolean isValid = true;
                List<Integer> tmpDays = new ArrayList<>();
                for (Object day : (List<?>) daysObj) {
                    if (day instanceof Number) {
                        // Any numeric type is accepted and truncated, e.g. [1, 3.0] becomes [1,
                        // 3], while [1, "x"] keeps the default.
                        tmpDays.add(((Number) day).intValue());
                    } else {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    this.days = tmpDays;
                }
            }
        }

        // Unlike days, tags keep every DocumentReference element and skip the rest. A missing or
        // non-list field gives an empty list, never null.
        List<DocumentReference> tmpReferences = new ArrayList<>();
        if (!fieldIsNull("tags")) {
            Object tagsObject = document.get("tags");
            if (tagsObject instanceof List<?>) {
                for (Object tag : (List<?>) tagsObject) {
                    if (tag instanceof DocumentReference) {
                        tmpReferences.add((DocumentReference) tag);
                    }
                }

            }
        }
        this.tagsReferences = tmpReferences;
    }

    public DocumentReference getSubjectReference() {
        return subjectReference;
    }

    public Subject getSubject() {
        return subject;
    }

    public boolean isSubjectEnabled() {
        return subjectEnabled;
    }

    public String getText() {
        return text;
    }

    public String getCategory() {
        return category;
    }

    public DocumentReference getCategoryCustom() {
        return categoryCustom;
    }

    public AbstractCategory getAbstractCategory() {
        return abstractCategory;
    }

    public void setAbstractCategory(AbstractCategory abstractCategory) {
        this.abstractCategory = abstractCategory;
    }

    public int getPriority() {
        return priority;
    }

    public int getPriorityIndex() {
        return priorityIndex;
    }

    public int getTimeRequired() {
        return timeRequired;
    }

    public boolean isOrganizer() {
        return organizer;
    }

    public List<DocumentReference> getTagsReferences() {
        return tagsReferences;
    }

    public List<Integer> getDays() {
        return days;
    }

    public static List<Integer> defaultDaysValue() {
        // A fixed-size list holding just 1, used when days is missing or invalid; callers cannot
        // add or remove elements.
        return Arrays.asList(1);
    }

    @Override
    public String displayTitle() {
        // Uses "Generic" until build assigns a category, then appends the subject name when one
        // was loaded, e.g. label "Homework" and subject "Math" give "Homework Math".
        String title = this.abstractCategory != null ? this.abstractCategory.label : "Generic";
        if (subject != null) {
            title = title + " " + subject.getName();
        }
        return title;
    }

    @Override
    public String displaySubtitle() {
        // An empty text is replaced by the no_text string resource, read through the app-wide
        // context.
        if (text.equals("")) {
            return this.getContext().getString(R.string.no_text);
        } else {
            return text;
        }
    }
}
