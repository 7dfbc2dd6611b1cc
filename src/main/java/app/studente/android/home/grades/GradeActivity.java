/*
 * Runs the screen that creates a new grade or edits an existing one stored in Firestore. onCreate
 * reads the intent extras, and createListener watches the edited grade (edit mode only), the
 * subjects and the preferences. Each listener callback calls refresh, which reloads the grade from
 * the cache, then the user preferences, and then rebuilds the form in createForm. Saving first
 * validates the grade and weight, may warn about the date, and then addGrade writes a field map to
 * the grade document. The listener is removed before any write or delete and when the screen is
 * destroyed.
 */
package app.studente.android.home.grades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.adv.MyAdvManager;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Grade;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.form.cell.FormCellAdBanner;
import app.studente.android.form.cell.FormCellGrade;
import app.studente.android.form.cell.FormCellSubject;
import app.studente.android.form.cell.FormCellWeight;
import app.studente.android.util.GradesManager;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellDate;
import net.selvirix.android.wfform.cell.FormCellTabs;
import net.selvirix.android.wfform.cell.FormCellText;

import org.greenrobot.eventbus.EventBus;

public class GradeActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {


    /**
     * Intent extra keys: EDIT_ARG holds a boolean, GRADE_PATH_ARG is read only in edit mode, and
     * PROPOSED_SUBJECT_ARG is read only when creating a grade.
     */
    public static String EDIT_ARG = "edit";
    public static String GRADE_PATH_ARG = "gradePath";
    public static String PROPOSED_SUBJECT_ARG = "proposedSubject";

    /**
     * Stays false unless the extras contain EDIT_ARG, so a missing flag opens the screen in create
     * mode.
     */
    private boolean edit = false;
    DocumentReference gradeReference;
    DocumentReference proposedSubjectRef;

    Form form;
    /**
     * Assigned only by reloadGrade in edit mode; createForm and addGrade read it only when edit is
     * true.
     */
    Grade grade;
    /**
     * True until the first createForm call, so a restored form state is kept on that first build
     * only.
     */
    boolean firstLoad = true;

    /**
     * Removed before saving or deleting so that its callbacks stop calling refresh and rebuilding
     * the form while the screen finishes.
     */
    MultipleListener multipleListener = null;
    /**
     * Set by refresh before each createForm; it supplies the grading system and the school year
     * used in onSubmit and addGrade.
     */
    Preference preferenceEntity = null;

    /**
     * The tab order in the form follows this list, so a selected tab index maps back to a type
     * through it.
     */
    List<GradesManager.Type> gradeTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EDIT_ARG)) this.edit = extras.getBoolean(EDIT_ARG);

            if (this.edit) {
                String gradePath = extras.getString(GRADE_PATH_ARG);
                // In edit mode the extra is a full document path, which is resolved to the grade's
                // reference.
                this.gradeReference = FirebaseWrapper.getInstance().db.document(gradePath);

            }

            if (!this.edit) {
                String proposedSubjectPath = extras.getString(PROPOSED_SUBJECT_ARG);
                // In create mode the proposed subject becomes the subject field of the new grade
                // in addGrade.
                this.proposedSubjectRef = FirebaseWrapper.getInstance().db.document(proposedSubjectPath);
            }
        }

        String title = getString(R.string.new_grade);
        if (this.edit) title = getString(R.string.grade);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        // The types are fetched once, so the tab indexes and the type lookups in addGrade use the
        // same list.
        this.gradeTypes = GradesManager.getInstance().types;

        this.form = findViewById(R.id.form);
        this.form.setOnSubmitListener(this);
        this.form.setOnActionListener(this);

        // The listener is started last, after the form is found and wired, because its callbacks
        // lead to createForm using the form.
        this.createListener();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Utility.ToolbarButton buttonModel = new Utility.ToolbarButton(this);
        buttonModel.setText(R.string.save);

        Utility.inflateToolbarButton(this, menu, buttonModel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar Save button to the form's submit; this activity is the form's submit
        // listener.
        if (item.getItemId() == R.id.itemButton) {
            form.submit();
            return true;
        }
        return false;
    }

    /**
     * The query order is grade document (edit mode only), then subjects, then preferences. Any
     * callback, whatever its snapshot or exception, reruns the whole reload-and-rebuild chain.
     */
    void createListener() {
        List<Query> queries = new ArrayList<>();
        if (this.edit) {
            // Watches the single edited grade through a query on the grade collection, matched by
            // the reference's document id.
            Query query = FirebaseWrapper.getInstance().documentQuery(Grade.scheme().collectionReference(), this.gradeReference.getId());
            queries.add(query);
        }

        queries.add(Subject.scheme().query);
        queries.add(Preference.scheme().query);

        this.multipleListener = new MultipleListener();
        this.multipleListener.queries = queries;
        this.multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, QuerySnapshot snapshots, FirebaseFirestoreException exception) {
                refresh();
            }
        });

        this.multipleListener.commit();
    }

    /**
     * Builds an optional ad section, a type-and-grade section, a details section, a notes section
     * and, when editing, a delete section. The grade cell uses the grading scale named in the
     * preferences.
     */
    void createForm() {
        GradesManager.Scale scale = GradesManager.getInstance().findScaleById(this.preferenceEntity.getGradingSystem());

        boolean shouldCreate = true;

        // Reports whether the form brought back a saved state; with the next line, first load plus
        // a restored state gives shouldCreate false.
        boolean shouldRestore = this.form.restore();

        // on the first load a restored form is kept as it is
        shouldCreate = !this.firstLoad || !shouldRestore;


        // Cleared here, so every later refresh rebuilds the form from stored data. For example,
        // the first call with a restored state skips building, and the second call builds.
        this.firstLoad = false;

        // When building is skipped, the restored builder is only reloaded at the end.
        if (shouldCreate) {

            FormBuilder builder = this.form.createBuilder();

            // ads

            MyAdvManager am = MyAdvManager.getInstance();
            // The banner section is added first, so it appears above the fields.
            if (am.canPresentAd()) {

                FormSection section = new FormSection();
                FormCellAdBanner cell = new FormCellAdBanner();
                cell.adUnitId = am.tableBannerAdUnitId;
                section.addCell(cell);

                builder.addSection(section);

            }

            FormSection section = new FormSection();

            List<FormCellTabs.Tab> tabs = new ArrayList<>();
            // One tab per type, in gradeTypes order, labelled with the type's label.
            for (GradesManager.Type type : this.gradeTypes) {
                FormCellTabs.Tab t = new FormCellTabs.Tab();
                t.text = type.label;
                tabs.add(t);
            }

            FormCellTabs formCellTabs = new FormCellTabs();
            formCellTabs.identifier = "type";
            formCellTabs.iconDrawableId = R.drawable.ic_local_offer_black_24dp;
            formCellTabs.tabs = tabs;


            // Index 0 is the first type; it is used for new grades and for an edited grade whose
            // type matches no entry.
            Integer selected = 0;

            if (this.edit) {
                // Finds the edited grade's type by identifier. With types [a, b, c] and a grade of
                // type "b", selected becomes 1.
                for (int counter = 0; counter < this.gradeTypes.size(); counter++) {
                    if (this.gradeTypes.get(counter).identifier.equals(grade.getType())) {
                        selected = counter;
                        break;
                    }
                }
            }
            formCellTabs.selectedIndexes = Arrays.asList(selected);


            section.addCell(formCellTabs);


            FormCellGrade formCellGrade = new FormCellGrade();
            formCellGrade.identifier = "grade";
            formCellGrade.iconDrawableId = R.drawable.ic_emoji_events_black_24dp;
            formCellGrade.gradingScale = scale;

            if (this.edit) {
                // Fills the cell with the grade's value as read for the current scale.
                formCellGrade.updateTextWithValue(this.grade.readValue(scale));
            }

            section.addCell(formCellGrade);


            builder.addSection(section);

            /// details

            FormSection detailsSection = new FormSection();

            FormCellDate formCellDate = new FormCellDate();
            formCellDate.identifier = "date";
            formCellDate.iconDrawableId = R.drawable.ic_today_black_24dp;
            formCellDate.labelText = getString(R.string.date);
            // Only edited grades preset the date; a new grade keeps the cell's own default.
            if (this.edit) formCellDate.setDate(this.grade.getDate());
            detailsSection.addCell(formCellDate);

            // The subject cell exists only in edit mode; new grades take proposedSubjectRef
            // instead, and addGrade looks this cell up only when editing.
            if (this.edit) {
                FormCellSubject formCellSubject = new FormCellSubject();
                formCellSubject.identifier = "subject";
                formCellSubject.name = getString(R.string.subject);
                formCellSubject.iconDrawableId = R.drawable.ic_school_black_24dp;
                formCellSubject.subject = null;
                formCellSubject.subject = this.grade.getSubject();
                detailsSection.addCell(formCellSubject);
            }

            FormCellWeight formCellWeight = new FormCellWeight();
            formCellWeight.identifier = "weight";
            formCellWeight.iconDrawableId = R.drawable.ic_weight_icon;
            formCellWeight.hintText = GradesManager.getInstance().weightHint;
            formCellWeight.labelText = getString(R.string.grade_weight);
            if (this.edit) {
                // The weight is shown only if the grade stored one; a blank cell is saved as "no
                // weight" by addGrade.
                if (this.grade.isWeightExists()) formCellWeight.updateTextWithValue(this.grade.getWeight());
            }
            detailsSection.addCell(formCellWeight);

            builder.addSection(detailsSection);

            FormSection notesSection = new FormSection();

            FormCellText formCellText = new FormCellText();
            formCellText.identifier = "note";
            formCellText.reusable = false;
            formCellText.style = FormCellText.Style.COMPACT;
            formCellText.hintText = getString(R.string.notes);
            formCellText.iconDrawableId = R.drawable.ic_notes_black_24dp;
            if (this.edit) formCellText.text = this.grade.getNote();
            notesSection.addCell(formCellText);

            builder.addSection(notesSection);


            /// delete

            if (this.edit) {
                // Its identifier "delete" is what onAction matches to open the delete
                // confirmation.
                FormCellAction formCellAction = new FormCellAction();

                formCellAction.identifier = "delete";
                formCellAction.labelText = getString(R.string.button_delete);


                FormSection deleteSection = new FormSection();
                deleteSection.addCell(formCellAction);

                builder.addSection(deleteSection);
            }
        }

        // Runs on both paths, rendering either the new builder or the restored one.
        this.form.reload();

    }

    /**
     * Chains the grade reload, the preference reload and createForm. The form is rebuilt only when
     * the grade step succeeds and the preference is not null; otherwise the current form stays as
     * it is.
     */
    void refresh() {

        // Kept because `this` inside the anonymous callbacks refers to the callback object, not
        // the activity.
        final GradeActivity instance = this;

        this.reloadGrade(new ReloadCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
                        @Override
                        public void onComplete(Preference preference) {
                            if (preference != null) {
                                instance.preferenceEntity = preference;
                                instance.createForm();
                            }
                        }
                    });
                }
            }
        });


    }
    /**
     * In create mode it completes at once with true. In edit mode it reads the grade from the
     * local cache only, and if the cached document does not exist the callback is never called, so
     * no form is built on that pass.
     */
    void reloadGrade(final ReloadCallback callback) {

        if (!this.edit) {
            callback.onComplete(true);
        } else {
            final GradeActivity instance = this;

            this.gradeReference.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {

                    if (FirebaseWrapper.documentSnapshotExists(task)) {
                        final Grade g = Grade.createWithDocument(task.getResult());
                        // The grade is assigned only after build succeeds, so a failed build
                        // leaves the previous grade in place.
                        g.build(new FirObject.BuildCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    instance.grade = g;
                                    callback.onComplete(true);
                                } else {
                                    callback.onComplete(false);
                                }
                            }
                        });
                    }
                }
            });
        }

    }


    @Override
    public void onSubmit(Form form) {
        // Validation runs first; an invalid grade or weight shows the errors and stops the save.
        Form.ValidationResult validationResult = formValidation();

        if (!validationResult.success()) {
            Utility.presentValidationDialog(this, validationResult);
        } else {
            FormCellDate cellDate = (FormCellDate) form.builder.findCellById("date");
            Date date = cellDate.getDate();

            // A null period means the date falls in no period of the preference's year; the user
            // is warned but may still save.
            if (this.preferenceEntity.getYear().periodIncludedInDate(date) == null) {
                this.showWarningDialog();
            } else {
                this.addGrade();
            }
        }
    }

    @Override
    public void onAction(Form form, FormAction action) {
        // Only a selection on the delete cell asks for confirmation; all other actions are
        // ignored.
        if (action.identifier.equals(FormCell.actionSelection())) {
            if (action.state.identifierEquals("delete")) {
                Utility.presentDeleteDialog(this, new Utility.DeleteDialogCallback() {
                    @Override
                    public void onDelete() {
                        confirmDelete();
                    }
                });
            }
        }
    }

    /**
     * Save in the dialog stores the grade anyway, and Cancel leaves the user on the form.
     */
    void showWarningDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.notice_grade_period)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addGrade();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void confirmDelete() {

        // The listener is dropped first so that the deletion does not set off a refresh. The
        // delete is not awaited before the screen closes.
        this.multipleListener.remove();
        this.grade.document.getReference().delete();
        this.finish();

    }

    /**
     * Reads every cell by its identifier, builds the Firestore field map and closes the screen
     * without waiting for the write.
     */
    void addGrade() {
        this.multipleListener.remove();

        FormBuilder builder = this.form.builder;

        FormCellGrade formCellGrade = (FormCellGrade) builder.findCellById("grade");
        Double gradeValue = formCellGrade.gradeValue();

        FormCellDate formCellDate = (FormCellDate) builder.findCellById("date");
        Date date = formCellDate.getDate();

        FormCellText formCellText = (FormCellText) builder.findCellById("note");
        String note = formCellText.textString();

        FormCellWeight formCellWeight = (FormCellWeight) builder.findCellById("weight");
        // A blank weight is stored as weightMaximum with weightExists false; a filled one stores
        // its value with weightExists true.
        boolean weightExists = false;
        double weightValue = GradesManager.getInstance().weightMaximum;
        if (!formCellWeight.weightIsEmpty()) {
            weightValue = formCellWeight.weightValue();
            weightExists = true;
        }

        // Falls back to the first type when no tab is selected or the index is out of range. For
        // example, with 3 types and index 5, the first type is used.
        GradesManager.Type type = this.gradeTypes.get(0);

        FormCellTabs formCellTabs = (FormCellTabs) builder.findCellById("type");
        if (formCellTabs.selectedIndexes.size() > 0) {

            Integer selected = formCellTabs.selectedIndexes.get(0);

            if (selected < this.gradeTypes.size()) {
                type = this.gradeTypes.get(selected);
            }
        }

        String typeIdentifier = type.identifier;

        Map<String, Object> data = new HashMap<>();

        // New grades record the owner, a server timestamp and the proposed subject. Edits set the
        // subject only when the cell holds one, and update leaves owner and added unchanged.
        if (!this.edit) {
            data.put("owner", FirebaseWrapper.getInstance().currentUserId());
            data.put("added", FieldValue.serverTimestamp());

            data.put("subject", this.proposedSubjectRef);
        } else {

            FormCellSubject formCellSubject = (FormCellSubject) this.form.builder.findCellById("subject");

            if (formCellSubject.subject != null) {
                data.put("subject", formCellSubject.subject.document.getReference());
            }
        }

        data.put("date", date);
        data.put("value", gradeValue);
        data.put("type", typeIdentifier);
        data.put("note", note);
        // Stores which grading system the value belongs to, taken from the current preferences.
        data.put("system", this.preferenceEntity.getGradingSystem());
        data.put("weight", weightValue);
        data.put("weightExists", weightExists);

        if (this.edit) {
            this.grade.document.getReference().update(data);
        } else {
            // document() creates the id on the device, so the GradeAddedMessage can carry it
            // before the write is issued.
            DocumentReference r = Grade.scheme().collectionReference().document();

            Utility.GradeAddedMessage m = new Utility.GradeAddedMessage();
            m.documentID = r.getId();
            EventBus.getDefault().post(m);

            r.set(data);
        }

        this.finish();

    }

    /**
     * Both checks always run, so the grade and weight errors can be reported together.
     */
    Form.ValidationResult formValidation() {
        Form.ValidationResult result = this.form.createValidationResult();

        FormBuilder builder = this.form.builder;

        FormCellGrade formCellGrade = (FormCellGrade) builder.findCellById("grade");
        if (!formCellGrade.gradeIsValid()) {
            Form.ValidationError err = result.createError();
            err.description = getString(R.string.grade_invalid);
        }

        FormCellWeight formCellWeight = (FormCellWeight) builder.findCellById("weight");
        if (!formCellWeight.weightIsValid()) {
            Form.ValidationError err = result.createError();
            err.description = getString(R.string.weight_invalid);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Firestore listeners when the screen goes away, so no callbacks reach a
        // destroyed activity.
        if (this.multipleListener != null) this.multipleListener.remove();
    }

    /**
     * Used by reloadGrade to report whether the grade was loaded and built.
     */
    public interface ReloadCallback {
        void onComplete(boolean success);
    }
}
