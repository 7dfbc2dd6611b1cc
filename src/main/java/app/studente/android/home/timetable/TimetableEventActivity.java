/*
 * Screen that creates or edits one timetable event stored in Firestore through a form. Intent
 * extras pick the mode: edit gets an event document path, create gets a timetable path plus
 * optional proposed weekday and times. In edit mode a MultipleListener watches the event and the
 * subject query; each notification makes refresh re-read the event and rebuild the form through
 * createForm. Submitting validates the subject and the minimum duration, writes an update or a new
 * document, and finishes. The delete action does the same after a confirmation dialog, and the
 * listener is removed before writes and in onDestroy.
 */
package app.studente.android.home.timetable;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.adv.MyAdvManager;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Subject;
import app.studente.android.firebase.model.TimetableEvent;
import app.studente.android.form.MyForm;
import app.studente.android.form.cell.FormCellAdBanner;
import app.studente.android.form.cell.FormCellSubject;
import app.studente.android.util.AppConfig;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.EasyTime;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.cell.FormCellTabs;
import net.selvirix.android.wfform.cell.FormCellTime;

public class TimetableEventActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {

    /**
     * Intent extra keys; EVENT_PATH_ARG is read only in edit mode, and the timetable path and
     * proposed values only in create mode.
     */
    public static String EVENT_PATH_ARG = "eventPath";
    public static String TIMETABLE_PATH_ARG = "timetablePath";
    public static String TIME_START_ARG = "timeStart";
    public static String TIME_END_ARG = "timeEnd";
    public static String WEEKDAY_ARG = "weekDay";
    public static String EDIT_ARG = "edit";

    /**
     * Only one of these references is set: eventReference in edit mode, timetableReference in
     * create mode.
     */
    DocumentReference eventReference;
    DocumentReference timetableReference;
    /**
     * Token of the newest refresh, so that slower, older refreshes can tell they were superseded.
     */
    AsyncRequestID requestID;

    MyForm form;

    /**
     * Lets only the first createForm call keep a form state restored by form.restore.
     */
    boolean firstLoad = true;
    private boolean edit = false;

    /**
     * Proposed values from the intent, null when the extra is absent; they are ignored in edit
     * mode.
     */
    Integer proposedTimeStart = null;
    Integer proposedTimeEnd = null;
    Integer proposedWeekDay = null;

    /**
     * Set only by refresh, so it is null in create mode and is read only on edit paths.
     */
    TimetableEvent timetableEvent;
    /**
     * Stays null in create mode, which is why onDestroy checks it.
     */
    private MultipleListener multipleListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_event);

        Bundle b = getIntent().getExtras();
        // Without extras, edit stays false and timetableReference stays null.
        if (b != null) {

            // An absent EDIT_ARG means create mode.
            if (b.containsKey(EDIT_ARG))
                edit = b.getBoolean(EDIT_ARG);

            if (edit) {

                String eventPath = b.getString(EVENT_PATH_ARG);
                eventReference = FirebaseWrapper.getInstance().db.document(eventPath);
            }

            if (!edit) {

                String timetablePath = b.getString(TIMETABLE_PATH_ARG);
                timetableReference = FirebaseWrapper.getInstance().db.document(timetablePath);

                if (b.containsKey(TIME_START_ARG))
                    proposedTimeStart = b.getInt(TIME_START_ARG);

                if (b.containsKey(TIME_END_ARG))
                    proposedTimeEnd = b.getInt(TIME_END_ARG);

                if (b.containsKey(WEEKDAY_ARG))
                    proposedWeekDay = b.getInt(WEEKDAY_ARG);
            }
        }

        int titleId = edit ? R.string.edit_timetable_event : R.string.new_timetable_event;

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleId);

        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);

        // Edit mode cannot build the form yet because the fields need timetableEvent, so the build
        // waits for the listener's first delivery; create mode builds at once.
        if (edit)
            createListener();
        else
            createForm();
    }

    void refresh() {

        // Each call replaces the token; the callback below compares the field with its captured
        // copy. For example, if refreshes A and B overlap, A's result is dropped because requestID
        // now holds B's token.
        this.requestID = new AsyncRequestID();
        final AsyncRequestID currentRequestID = requestID;

        // Reads only the local cache (Source.CACHE), not the server.
        eventReference.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                // A failed read or a missing document leaves the form as it is.
                if (!FirebaseWrapper.documentSnapshotExists(task))
                    return;

                TimetableEvent event = TimetableEvent.createWithDocument(task.getResult());
                event.build(new FirObject.BuildCallback() {
                    @Override
                    public void onComplete(boolean success) {

                        // Ignore results of requests superseded by a newer refresh
                        if (!success || requestID != currentRequestID)
                            return;

                        timetableEvent = event;
                        createForm();
                    }
                });
            }
        });
    }

    void createListener() {

        // Two queries: the single event document matched by id, and the subject query, so subject
        // changes also rebuild the form.
        Query query = FirebaseWrapper.getInstance().documentQuery(TimetableEvent.scheme().collectionReference(), eventReference.getId());
        multipleListener = new MultipleListener();
        multipleListener.queries = Arrays.asList(query, Subject.scheme().query);
        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener abstractListener, @Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                // The snapshot and error arguments are ignored; every notification simply triggers
                // a fresh cached read through refresh.
                refresh();
            }
        });
        multipleListener.commit();
    }

    void createForm() {

        // On the first call, a successful restore skips the rebuild and only reloads, e.g.
        // firstLoad true and restored true give createForm false. Every later call, such as one
        // from a listener update, rebuilds from timetableEvent.
        boolean restored = form.restore();
        // Rebuild the form unless the first load restored a saved state
        boolean createForm = (!firstLoad || !restored);
        firstLoad = false;

        if (createForm) {

            FormBuilder builder = form.createBuilder();

            // The ad banner section comes first and is added only when the ad manager allows it.
            if (MyAdvManager.getInstance().canPresentAd()) {

                FormSection adSection = new FormSection();

                FormCellAdBanner adCell = new FormCellAdBanner();
                adCell.adUnitId = MyAdvManager.getInstance().tableBannerAdUnitId;
                adSection.addCell(adCell);

                builder.addSection(adSection);
            }

            {
                FormSection section = new FormSection();

                FormCellSubject subjectCell = new FormCellSubject();
                subjectCell.identifier = "subject";
                subjectCell.name = getString(R.string.subject);
                subjectCell.iconDrawableId = R.drawable.ic_school_black_24dp;
                subjectCell.subject = null;

                // In create mode the subject stays null, which formValidation reports as a
                // required field.
                if (edit)
                    subjectCell.subject = timetableEvent.getSubject();

                section.addCell(subjectCell);
                builder.addSection(section);
            }

            {
                FormSection section = new FormSection();

                List<FormCellTabs.Tab> tabs = new ArrayList<>();
                for (String text : EasyTime.getInstance().preferredWeekDays(EasyTime.WeekDayFormat.SHORT)) {
                    FormCellTabs.Tab t = new FormCellTabs.Tab();
                    t.text = text;
                    tabs.add(t);
                }

                FormCellTabs weekDayCell = new FormCellTabs();
                weekDayCell.identifier = "weekDay";
                weekDayCell.reusable = false;
                weekDayCell.iconDrawableId = R.drawable.ic_today_black_24dp;
                weekDayCell.tabs = tabs;

                // The index refers to the tab order of preferredWeekDays. onSubmit writes
                // selectedIndexes.get(0) back unchanged, so the stored weekDay is that tab
                // position; it defaults to 0.
                Integer selectedWeekday = 0;

                if (edit)
                    selectedWeekday = timetableEvent.getWeekDay();
                else if (proposedWeekDay != null)
                    selectedWeekday = proposedWeekDay;

                weekDayCell.selectedIndexes = Arrays.asList(selectedWeekday);
                weekDayCell.requestFirstScroll = true;
                section.addCell(weekDayCell);

                builder.addSection(section);
            }

            {
                FormSection section = new FormSection();

                // Times are handled in seconds. The default start is 43200 seconds (12 hours), and
                // the default end is one hour (3600 seconds) after whichever start was chosen: a
                // proposed start of 30000 with no proposed end gives 33600.
                Integer startDefault = 43200;
                if (proposedTimeStart != null)
                    startDefault = proposedTimeStart;

                FormCellTime cellStart = new FormCellTime();
                cellStart.iconDrawableId = R.drawable.ic_schedule_black_24dp;
                cellStart.identifier = "timeStart";
                cellStart.labelText = getString(R.string.event_start_time);

                // Edit mode uses the stored times and ignores any proposed ones.
                if (edit)
                    cellStart.setSeconds(timetableEvent.getTimeStart());
                else
                    cellStart.setSeconds(startDefault);

                Integer endDefault = startDefault + 3600;
                if (proposedTimeEnd != null)
                    endDefault = proposedTimeEnd;

                FormCellTime cellEnd = new FormCellTime();
                cellEnd.identifier = "timeEnd";
                cellEnd.labelText = getString(R.string.event_end_time);

                if (edit)
                    cellEnd.setSeconds(timetableEvent.getTimeEnd());
                else
                    cellEnd.setSeconds(endDefault);

                section.addCell(cellStart);
                section.addCell(cellEnd);
                builder.addSection(section);
            }

            {
                FormSection section = new FormSection();

                FormCellField subtitleCell = new FormCellField();
                subtitleCell.identifier = "subtitle";
                subtitleCell.reusable = false;
                subtitleCell.labelText = getString(R.string.timetable_subtitle);
                subtitleCell.iconDrawableId = R.drawable.ic_title_black_24dp;
                subtitleCell.hintText = getString(R.string.timetable_subtitle);

                if (edit)
                    subtitleCell.text = timetableEvent.getSubtitle();

                section.addCell(subtitleCell);
                builder.addSection(section);
            }

            // Deletion is offered only when an existing event is being edited.
            if (edit) {

                FormCellAction deleteAction = new FormCellAction();
                deleteAction.identifier = "delete";
                deleteAction.labelText = getString(R.string.button_delete);

                FormSection section = new FormSection();
                section.addCell(deleteAction);
                builder.addSection(section);
            }
        }

        // Runs in both branches, showing either the restored cells or the freshly built ones.
        form.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A single Save button; its item is matched by R.id.itemButton in onOptionsItemSelected.
        Utility.ToolbarButton button = new Utility.ToolbarButton(this);
        button.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item is left unhandled by returning false.
        if (item.getItemId() != R.id.itemButton)
            return false;

        // The form reports back through the submit listener registered in onCreate, which is this
        // activity's onSubmit.
        form.submit();

        return true;
    }

    @Override
    public void onSubmit(Form form) {

        // All validation errors are shown in one dialog, and nothing is written while any error
        // remains.
        Form.ValidationResult result = formValidation();
        if (!result.success()) {
            Utility.presentValidationDialog(this, result);
            return;
        }

        // The listener is removed before writing, so the activity's own update cannot trigger a
        // refresh and form rebuild while it is finishing.
        if (edit)
            multipleListener.remove();

        FormBuilder builder = form.builder;
        FormCellSubject subjectCell = builder.findCellById("subject");
        FormCellTabs weekDayCell = builder.findCellById("weekDay");
        FormCellTime timeStartCell = builder.findCellById("timeStart");
        FormCellTime timeEndCell = builder.findCellById("timeEnd");
        FormCellField subtitleCell = builder.findCellById("subtitle");

        Subject subject = subjectCell.subject;
        // The weekday cell carries a single selection, so its first index is the chosen day.
        Integer weekDay = weekDayCell.selectedIndexes.get(0);
        int timeStart = timeStartCell.getSeconds();
        int timeEnd = timeEndCell.getSeconds();
        String subtitle = subtitleCell.textString();

        Map<String, Object> map = new HashMap<>();
        // subject is non-null here because validation rejects a missing subject; the event stores
        // a reference to the subject's document.
        map.put("subject", subject.document.getReference());
        map.put("subtitle", subtitle);
        map.put("weekDay", weekDay);
        map.put("timeStart", timeStart);
        map.put("timeEnd", timeEnd);

        // owner, the server timestamp and the timetable link are set only on creation. Firestore's
        // update changes only the given fields, so edits leave them untouched.
        if (!edit) {
            map.put("owner", FirebaseWrapper.getInstance().currentUserId());
            map.put("added", FieldValue.serverTimestamp());
            map.put("timetable", timetableReference);
        }

        if (edit) {
            // Neither write is awaited; the activity finishes immediately after issuing it.
            eventReference.update(map);
        }
        else {
            CollectionReference collection = TimetableEvent.scheme().collectionReference();
            collection.add(map);
        }

        finish();
    }

    Form.ValidationResult formValidation() {
        // Checks run independently and each adds its own error, so both problems can be reported
        // together.
        Form.ValidationResult result = form.createValidationResult();

        FormCellSubject subjectCell = form.builder.findCellById("subject");
        if (subjectCell.subject == null)
            result.createError().description = getString(R.string.field_required, subjectCell.name);

        FormCellTime timeStartCell = form.builder.findCellById("timeStart");
        FormCellTime timeEndCell = form.builder.findCellById("timeEnd");
        // The end must be at least minDiff minutes after the start. If minimumTimetableMinutes
        // returned 30, a start of 43200 and an end of 44400 give a diff of 1200, below 1800, so an
        // error is added. An end before the start gives a negative diff and also fails.
        int diff = timeEndCell.getSeconds() - timeStartCell.getSeconds();
        int minDiff = AppConfig.minimumTimetableMinutes();
        if (diff < (minDiff * 60))
            result.createError().description = getString(R.string.timetable_event_min_error, String.valueOf(minDiff));

        return result;
    }

    @Override
    public void onAction(Form form, FormAction action) {

        // Only a selection on the cell with identifier "delete" opens the confirmation dialog;
        // other actions are ignored.
        if (action.identifier.equals(FormCell.actionSelection())) {
            if (action.state.identifierEquals("delete")) {

                Utility.presentDeleteDialog(TimetableEventActivity.this, new Utility.DeleteDialogCallback() {
                    @Override
                    public void onDelete() {
                        confirmDelete();
                    }
                });
            }
        }
    }

    void confirmDelete() {

        // Reached only from the delete cell, which exists only in edit mode, so multipleListener
        // is set. It is removed first so the deletion does not trigger a refresh.
        multipleListener.remove();

        // Deletes through the loaded event's own document reference and, like the saves, finishes
        // without awaiting the result.
        DocumentReference ref = timetableEvent.document.getReference();
        ref.delete();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers create mode, where no listener is ever created.
        if (multipleListener != null) {
            multipleListener.remove();
        }
    }
}
