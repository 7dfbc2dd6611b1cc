/*
 * Edits an existing subject or creates a new one through a form and saves it to Firestore.
 * onCreate reads the intent extras. In edit mode it resolves the document path and waits for a
 * snapshot listener to load the Subject before building the form; otherwise it builds an empty
 * form at once. createForm lays out the fields and, when editing, fills them in and adds a delete
 * row. onSubmit validates, maps the cells to a field map, and either updates the document or adds
 * a new one. confirmDelete removes the document, and the listener is removed before writing or
 * deleting and again in onDestroy.
 */
package app.studente.android.home.settings.subjects;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Subject;
import app.studente.android.form.MyForm;
import app.studente.android.util.Colors;
import app.studente.android.util.ConnectionManager;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellAmount;
import net.selvirix.android.wfform.cell.FormCellColor;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.cell.FormCellText;

public class SubjectActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {

    /**
     * Intent extra keys. SubjectsActivity passes both, with the path being the Firestore document
     * path of the subject to edit.
     */
    public static String SUBJECT_PATH_ARG = "subjectPath";
    public static String EDIT_ARG = "edit";

    DocumentReference subjectReference;
    Subject subject;
    /**
     * True until createForm first runs. A form restored from saved state survives that first
     * build, but later snapshot updates force a rebuild.
     */
    boolean firstLoad = true;
    MyForm form;

    boolean edit = false;

    /**
     * Registration of the edit-mode snapshot listener; it stays null when creating a subject.
     */
    ListenerRegistration firListener = null;
    /**
     * Palette order shared by the color cell and onSubmit. A selected index maps back to the entry
     * at that position, so both must read this same list.
     */
    List<Colors.PaletteColor> subjectsColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);

        Bundle extras = getIntent().getExtras();
        // Only the presence of the EDIT_ARG key leads to reading the path; edit itself takes that
        // extra's boolean value.
        if (extras != null && extras.containsKey(EDIT_ARG)) {
            edit = extras.getBoolean(EDIT_ARG);
            String path = extras.getString(SUBJECT_PATH_ARG);
            subjectReference = FirebaseWrapper.getInstance().db.document(path);
        }

        int titleId;
        if (edit) {
            titleId = R.string.edit_subject;
        } else {
            titleId = R.string.new_subject;
        }

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleId);

        this.form = findViewById(R.id.form);
        this.form.setOnSubmitListener(this);
        this.form.setOnActionListener(this);

        subjectsColors = Colors.manager().paletteColors;

        // If it is this activity has been requested to edit a subject, create the firestore listener to receive the data
        // otherwise create the form immediately
        if (edit) {
            createFirListener();
        } else {
            createForm();
        }
    }

    /**
     * Each snapshot of an existing document replaces subject and rebuilds the form, so remote
     * changes refill the fields. Snapshots of a missing document and error events are ignored, and
     * the form stays as it was.
     */
    void createFirListener() {
        firListener = subjectReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                if (value != null && value.exists()) {
                    subject = Subject.createWithDocument(value);
                    createForm();
                }
            }
        });
    }

    void createForm() {
        // On the first call, a true result from form.restore() keeps whatever the form recovered.
        // Any later call, such as for a second snapshot, sets reload to true and rebuilds the
        // cells from subject.
        boolean formRestored = form.restore();
        // Skip rebuilding only when the form was restored on the first load
        boolean reload = !(firstLoad && formRestored);
        // Cleared before building, so every later call rebuilds.
        firstLoad = false;

        if (reload) {
            FormBuilder b = form.createBuilder();
            FormSection section;

            // Section 0

            section = new FormSection();

            FormCellField nameCell = new FormCellField();
            // Identifiers are how onSubmit and formValidation look cells up again, so these
            // strings must match those lookups.
            nameCell.identifier = "name";
            nameCell.reusable = false;
            nameCell.name = getString(R.string.subject_name);
            // Keyboard focus goes to the name field only for a new subject.
            if (!edit) {
                nameCell.requestFirstFocus = true;
            }
            nameCell.iconDrawableId = R.drawable.ic_title_black_24dp;
            nameCell.hintText = getString(R.string.subject_name);
            if (edit) {
                nameCell.text = subject.getName();
            }

            // The choices are the palette's inverse dynamic colors in palette order, so index i of
            // the cell matches subjectsColors.get(i).
            List<Integer> colorsInt = new ArrayList<>();
            for (Colors.PaletteColor color: subjectsColors) {
                colorsInt.add(color.dynamicColorInverse());
            }

            // Stays null, meaning no selection, for a new subject, a subject with no colorID, or
            // an ID the palette manager does not find.
            Integer selectedIndex = null;
            if (edit) {
                String colorID = subject.colorID;
                if (colorID != null) {
                    Colors.PaletteColor pc = Colors.manager().findPaletteColor(colorID);
                    if (pc != null) {
                        for (int i = 0; i < subjectsColors.size(); i++) {
                            // Compared by reference: the found palette color must be the same
                            // instance held in the list. Example: if it is the third palette
                            // entry, selectedIndex becomes 2.
                            if (subjectsColors.get(i) == pc) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }
            }

            FormCellColor colorCell = new FormCellColor();
            colorCell.identifier = "color";
            colorCell.reusable = false;
            colorCell.colors = colorsInt;
            // The default palette color, in the same inverse form as the choices.
            colorCell.defaultColor = Colors.manager().defaultPaletteColor.dynamicColorInverse();
            colorCell.selectedIndex = selectedIndex;

            section.addCell(nameCell);
            section.addCell(colorCell);
            b.addSection(section);

            // Section 1

            section = new FormSection();

            FormCellAmount bonusCell = new FormCellAmount();
            bonusCell.identifier = "bonus";
            bonusCell.iconDrawableId = R.drawable.ic_add_circle_outline_black_24dp;
            bonusCell.labelText = getString(R.string.bonus_justifies);
            if (edit) {
                bonusCell.value = subject.getBonus();
            }
            section.addCell(bonusCell);
            b.addSection(section);

            // Section 2

            section = new FormSection();

            FormCellText textCell = new FormCellText();
            textCell.identifier = "text";
            textCell.reusable = false;
            textCell.style = FormCellText.Style.COMPACT;
            textCell.iconDrawableId = R.drawable.ic_notes_black_24dp;
            textCell.hintText = getString(R.string.notes);
            if (edit) {
                textCell.text = subject.getNotes();
            }
            section.addCell(textCell);
            b.addSection(section);

            // Section 3

            String length = Integer.valueOf(Subject.abbreviationLength()).toString();

            section = new FormSection();
            // The footer shows the abbreviation limit, with length being
            // Subject.abbreviationLength() as a decimal string. The same number sets the field's
            // maxLength below.
            section.footerTitle = getString(R.string.subject_abbreviation_hint, length);

            FormCellField abbreviationCell = new FormCellField();
            abbreviationCell.identifier = "abbreviation";
            abbreviationCell.name = getString(R.string.subject_abbreviation);
            abbreviationCell.reusable = false;
            abbreviationCell.iconDrawableId = R.drawable.ic_title_black_24dp;
            abbreviationCell.hintText = getString(R.string.subject_abbreviation);
            abbreviationCell.maxLength = Subject.abbreviationLength();
            if (edit) {
                abbreviationCell.text = subject.getAbbreviation();
            }

            section.addCell(abbreviationCell);
            b.addSection(section);

            // Section 4

            section = new FormSection();
            section.headerTitle = getString(R.string.teacher);

            FormCellField teacherName = new FormCellField();
            teacherName.identifier = "teacherName";
            teacherName.reusable = false;
            teacherName.iconDrawableId = R.drawable.ic_school_black_24dp;
            teacherName.hintText = getString(R.string.teacher_name);
            if (edit) {
                teacherName.text = subject.getTeacherName();
            }

            FormCellField teacherContact = new FormCellField();
            teacherContact.identifier = "teacherContact";
            teacherContact.reusable = false;
            teacherContact.hintText = getString(R.string.teacher_contact);
            if (edit) {
                teacherContact.text = subject.getTeacherContact();
            }

            section.addCell(teacherName);
            section.addCell(teacherContact);
            b.addSection(section);

            // Section delete (optional)

            if (edit) {
                // The delete row exists only in edit mode; onAction reacts when the row with this
                // identifier is selected.
                FormCellAction deleteCell = new FormCellAction();
                deleteCell.identifier = "delete";
                deleteCell.labelText = getString(R.string.button_delete);

                FormSection deleteSection = new FormSection();
                deleteSection.addCell(deleteCell);
                b.addSection(deleteSection);
            }
        }
        // Runs even when the builder was not rebuilt, so a restored form is still displayed.
        form.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utility.ToolbarButton btn = new Utility.ToolbarButton(this);
        btn.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Save button is inflated with id itemButton. Tapping it calls submit, which
        // leads back into onSubmit.
        if (item.getItemId() == R.id.itemButton) {
            this.form.submit();
            return true;
        }
        return false;
    }

    @Override
    public void onSubmit(Form form) {
        FormBuilder b = form.builder;

        Form.ValidationResult result = formValidation();
        if (result.success()) {

            if (edit) {
                // Removed before writing so the update produces no further snapshot that would
                // rebuild the form while the activity closes.
                firListener.remove();
            }

            // Read form fields

            FormCellField nameCell = (FormCellField) b.findCellById("name");
            FormCellColor colorCell = (FormCellColor) b.findCellById("color");
            FormCellAmount bonusCell = (FormCellAmount) b.findCellById("bonus");
            FormCellText textCell = (FormCellText) b.findCellById("text");
            FormCellField abbreviationCell = (FormCellField) b.findCellById("abbreviation");
            FormCellField teacherNameCell = (FormCellField) b.findCellById("teacherName");
            FormCellField teacherContactCell = (FormCellField) b.findCellById("teacherContact");

            // Example: with a five-color palette, index 2 stores the third color's identifier. A
            // null index or one past the end saves colorID as null.
            Integer selectedIndex = colorCell.selectedIndex;
            String colorCode = null;
            if (selectedIndex != null) {
                if (selectedIndex < subjectsColors.size()) {
                    Colors.PaletteColor pc = subjectsColors.get(selectedIndex);
                    colorCode = pc.identifier;
                }
            }

            // Keys are the Firestore field names. Every editable field is written, including a
            // null colorID.
            Map<String, Object> data = new HashMap<>();
            data.put("name", nameCell.textString());
            data.put("colorID", colorCode);
            data.put("bonus", bonusCell.value);
            data.put("notes", textCell.textString());
            data.put("abbreviation", abbreviationCell.textString());
            data.put("teacherName", teacherNameCell.textString());
            data.put("teacherContact", teacherContactCell.textString());

            // New documents also get ownership, parent, active, timestamp and version fields;
            // updates leave those fields untouched.
            if (!edit) {
                String currentUID = FirebaseWrapper.getInstance().currentUserId();
                data.put("owner", currentUID); // set owner
                data.put("parent", null); // init parent
                data.put("active", true); // new object is active
                data.put("added", FieldValue.serverTimestamp()); // creation timestamp
                data.put("version", 1); // init version
            }

            if (edit) {
                // Updates go to the document of the last loaded snapshot. New subjects are added
                // to the collection from Subject.scheme(), which assigns a generated ID.
                DocumentReference reference = subject.document.getReference();
                reference.update(data);
            } else {
                CollectionReference reference = Subject.scheme().collectionReference();
                reference.add(data);
            }

            // The write tasks are not observed, so the activity finishes at once and a failed
            // write is not reported here.
            finish();
        } else {
            Utility.presentValidationDialog(this, result);
        }
    }

    /**
     * Only the name is required. A missing optionalText adds one error whose text names the field.
     */
    Form.ValidationResult formValidation() {
        Form.ValidationResult res = form.createValidationResult();

        FormCellField nameCell = (FormCellField) form.builder.findCellById("name");
        if (nameCell.optionalText() == null) {
            res.createError().description = getString(R.string.field_required, nameCell.name);
        }

        return res;
    }

    @Override
    public void onAction(Form form, FormAction action) {
        // Only selection actions on the row with identifier "delete" are handled; approving the
        // confirmation dialog runs confirmDelete.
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
     * Deleting needs a network connection; without one an alert is shown and the activity stays
     * open. The listener is removed first so no further snapshots arrive once the document is
     * gone.
     */
    void confirmDelete() {
        if (ConnectionManager.getInstance().isNetworkAvailable()) {
            firListener.remove();
            subject.document.getReference().delete();
            finish();
        } else {
            ConnectionManager.getInstance().presentConnectionRequiredAlert(this);
        }
    }

    /**
     * Stops the snapshot listener when the screen closes without saving or deleting. In create
     * mode firListener is null and nothing is removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firListener != null) {
            firListener.remove();
        }
    }
}
