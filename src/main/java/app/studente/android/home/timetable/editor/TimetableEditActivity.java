/*
 * Creates or edits one timetable document in Firestore through a form with a name, start and end
 * times, a week-end choice and, in edit mode, a delete action. onCreate reads the intent extras.
 * In edit mode it listens to the document and rebuilds the form on each snapshot; otherwise it
 * builds the form at once. The save toolbar button submits the form, whose values are validated
 * and then written with update or add before the activity finishes. The snapshot listener is
 * removed before saving, before deleting and on destroy.
 */
package app.studente.android.home.timetable.editor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Timetable;
import app.studente.android.form.MyForm;
import app.studente.android.util.ConnectionManager;
import app.studente.android.util.EasyTime;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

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

public class TimetableEditActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {

    /**
     * Intent extra keys used by the caller that opens this activity for editing.
     */
    public static String EDIT_ARG = "edit";
    public static String TIMETABLE_PATH_ARG = "timetablePath";

    /**
     * True only until the first createForm call, so restored form state is kept at most once.
     */
    boolean firstLoad = true;

    private boolean edit = false;

    MyForm form;
    Timetable timetable;
    DocumentReference timetableReference;

    /**
     * Set only in edit mode and stays null when creating a new timetable.
     */
    ListenerRegistration firListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without this key, edit keeps its default false and the activity creates a new
            // timetable.
            if (extras.containsKey(EDIT_ARG)) {
                edit = extras.getBoolean(EDIT_ARG);
            }
            if (edit) {
                // The path extra becomes the document reference that the listener watches and that
                // the save updates.
                String timetablePath = extras.getString(TIMETABLE_PATH_ARG);
                timetableReference = FirebaseWrapper.getInstance().db.document(timetablePath);
            }
        }

        int title = edit ? R.string.edit_timetable : R.string.new_timetable;

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);

        // From the localized short day names, the loop keeps only positions 4, 5 and 6. Each entry
        // remembers its position as index, which is the value saved as weekEnd.
        List<String> localized = EasyTime.getInstance().preferredWeekDays(EasyTime.WeekDayFormat.SHORT);

        weekDays = new ArrayList<MyWeekDay>();
        for (int i = 4; i < 7; i++) {
            String weekDayName = localized.get(i);
            MyWeekDay model = new MyWeekDay();
            model.label = weekDayName;
            model.index = i;

            weekDays.add(model);
        }

        if (edit) {
            createListener();
        } else {
            createForm();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utility.ToolbarButton button = new Utility.ToolbarButton(this);
        button.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemButton) {
            form.submit();
            return true;
        }
        return false;
    }

    void createListener() {
        // On each change to the document, the model is rebuilt from the snapshot and the form is
        // rebuilt from the model. Snapshots of a missing document and error callbacks are ignored.
        firListener = timetableReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if (snapshot != null && snapshot.exists()) {
                    timetable = Timetable.createWithDocument(snapshot);
                    createForm();
                }
            }
        });
    }

    /**
     * Pairs a tab label with its position in the localized day list.
     */
    private static class MyWeekDay {
        public String label;
        public int index;
    }

    List<MyWeekDay> weekDays;

    void createForm() {
        // restore runs on every call, but its result only counts on the first one.
        boolean restored = form.restore();
        //se primo caricamento e form ripristinata
        boolean discardState = !firstLoad || !restored;
        firstLoad = false;

        // Example: a first call with restored state gives discardState false, so the restored
        // cells are only reloaded. Any later call, such as one from a new snapshot, rebuilds every
        // section from the timetable.
        if (discardState) {
            FormBuilder builder = form.createBuilder();

            //name
            {
                FormSection section = new FormSection();

                FormCellField name = new FormCellField();
                name.identifier = "name";
                name.reusable = false;
                name.name = getString(R.string.timetable_name);
                name.labelText = getString(R.string.name);
                name.iconDrawableId = R.drawable.ic_title_black_24dp;
                name.hintText = getString(R.string.timetable_name);

                if (!edit) {
                    name.requestFirstFocus = true;
                }

                if (edit) {
                    // timetable is set here in edit mode, because createForm is reached only from
                    // the snapshot listener after the document is parsed.
                    name.text = timetable.getName();
                }

                section.addCell(name);

                builder.addSection(section);
            }

            //start end time
            {
                FormCellTime timeStart = new FormCellTime();
                timeStart.iconDrawableId = R.drawable.ic_schedule_black_24dp;
                timeStart.identifier = "timeStart";
                timeStart.labelText = getString(R.string.event_start_time);
                if (edit) {
                    timeStart.setSeconds(timetable.getTimeStart());
                }
                else {
                    // Defaults for a new timetable are 8:00 (28800 seconds) to 16:00 (57600
                    // seconds).
                    timeStart.setSeconds(8 * 60 * 60);
                }

                FormCellTime timeEnd = new FormCellTime();
                timeEnd.identifier = "timeEnd";
                timeEnd.labelText = getString(R.string.event_end_time);
                if (edit) {
                    timeEnd.setSeconds(timetable.getTimeEnd());
                }
                else {
                    timeEnd.setSeconds(16 * 60 * 60);
                }

                FormSection section = new FormSection();
                section.addCell(timeStart);
                section.addCell(timeEnd);

                builder.addSection(section);
            }

            //weekEnd
            {
                List<FormCellTabs.Tab> tabs = new ArrayList<>();
                for (MyWeekDay myWeekDay : weekDays) {
                    FormCellTabs.Tab tab = new FormCellTabs.Tab();
                    tab.text = myWeekDay.label;
                    tabs.add(tab);
                }

                // The default is the second of the three tabs, the entry with index 5. It applies
                // to new timetables and when the stored weekEnd matches no tab.
                Integer selected = weekDays.size() - 2;

                if (edit) {
                    int weekEnd = timetable.getWeekEnd();
                    for (int i = 0; i < weekDays.size(); i++) {
                        MyWeekDay myWeekDay = weekDays.get(i);
                        if (myWeekDay.index == weekEnd) {
                            selected = i;
                            break;
                        }
                    }
                }

                FormCellTabs weekEnd = new FormCellTabs();
                weekEnd.identifier = "weekDay";
                weekEnd.reusable = false;
                weekEnd.iconDrawableId = R.drawable.ic_today_black_24dp;
                weekEnd.tabs = tabs;
                // A single-element list; on submit it is read back as selectedIndexes.get(0).
                weekEnd.selectedIndexes = Arrays.asList(selected);

                FormSection section = new FormSection();
                section.headerTitle = getString(R.string.week_end);
                section.addCell(weekEnd);

                builder.addSection(section);
            }

            //delete button
            if (edit) {
                FormCellAction deleteAction = new FormCellAction();
                deleteAction.identifier = "delete";
                deleteAction.labelText = getString(R.string.button_delete);

                FormSection section = new FormSection();
                section.addCell(deleteAction);

                builder.addSection(section);
            }
        }

        // Runs in both branches, so a restored form is also redrawn.
        form.reload();
    }

    @Override
    public void onSubmit(Form form) {
        //validation
        Form.ValidationResult validationResult = formValidation();
        if (validationResult.success()) {

            if (edit) {
                // Removing the listener first keeps the local write from firing a snapshot that
                // would rebuild the form while the activity closes.
                firListener.remove();
            }

            FormCellField name = (FormCellField)form.builder.findCellById("name");
            int timeStart = ((FormCellTime)form.builder.findCellById("timeStart")).getSeconds();
            int timeEnd = ((FormCellTime)form.builder.findCellById("timeEnd")).getSeconds();
            FormCellTabs weekDay = (FormCellTabs)form.builder.findCellById("weekDay");

            // Maps the selected tab position back through weekDays to the stored index; for
            // example, tab 1 gives weekEnd 5.
            int weekEnd = weekDays.get(weekDay.selectedIndexes.get(0)).index;

            Map<String, Object> data = new HashMap<>();
            data.put("timeStart", timeStart);
            data.put("timeEnd", timeEnd);
            data.put("name", name.textString());
            data.put("weekEnd", weekEnd);

            // owner and a server timestamp are added only on creation. An update touches only the
            // listed fields, so they stay as they were.
            if (!edit) {
                data.put("owner", FirebaseWrapper.getInstance().currentUserId());
                data.put("added", FieldValue.serverTimestamp());
            }

            if (edit) {
                timetableReference.update(data);
            }
            else {
                // The write is started without waiting for its result, and the activity closes
                // right away.
                Timetable.scheme().collectionReference().add(data);
            }

            finish();
        } else {
            Utility.presentValidationDialog(this, validationResult);
        }
    }

    Form.ValidationResult formValidation() {
        Form.ValidationResult result = form.createValidationResult();

        FormCellField name = (FormCellField)form.builder.findCellById("name");
        // A null optionalText counts as a missing name and is reported with the field's display
        // name.
        if (name.optionalText() == null) {
            result.createError().description = getString(R.string.field_required, name.name);
        }

        FormCellTime timeStart = (FormCellTime)form.builder.findCellById("timeStart");
        FormCellTime timeEnd = (FormCellTime)form.builder.findCellById("timeEnd");
        // Requires at least one hour between start and end. Example: 8:00 to 8:59 is 28800 to
        // 32340, only 3540 seconds apart, so it fails. An end before the start gives a negative
        // difference and also fails. Both errors can be reported together.
        if (timeEnd.getSeconds() - timeStart.getSeconds() < 60 * 60) {
            result.createError().description = getString(R.string.timetable_min_error, String.valueOf(60));
        }

        return result;
    }

    @Override
    public void onAction(Form form, FormAction action) {
        // Only a selection action on the cell whose identifier is delete opens the confirmation
        // dialog.
        if (action.identifier.equals(FormCell.actionSelection()) && action.state.identifierEquals("delete")) {
            Utility.presentDeleteDialog(this, new Utility.DeleteDialogCallback() {
                @Override
                public void onDelete() {
                    confirmDelete();
                }
            });
        }
    }

    void confirmDelete() {
        ConnectionManager manager = ConnectionManager.getInstance();
        // Deletion needs the network; without it an alert is shown and the activity stays open.
        if (manager.isNetworkAvailable()) {
            // The listener is removed, then the delete is started and the activity closes without
            // waiting for it.
            firListener.remove();
            timetable.document.getReference().delete();
            finish();
        }
        else {
            ConnectionManager.getInstance().presentConnectionRequiredAlert(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null in create mode, where no listener was registered.
        if (firListener != null) {
            firListener.remove();
        }
    }
}
