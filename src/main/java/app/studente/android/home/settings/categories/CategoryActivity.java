/*
 * Form screen that creates a custom category, or edits and deletes an existing one, depending on
 * the intent extras. In add mode the form is built at once. In edit mode a document snapshot
 * listener loads the category and rebuilds the form on each snapshot. The toolbar save button
 * submits the form. onSubmit checks that a name is present, detaches the listener when editing,
 * writes the name and three flags with update or add, and finishes. onAction keeps the organizer
 * and done switches consistent.
 */
package app.studente.android.home.settings.categories;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Category;
import app.studente.android.form.MyForm;
import app.studente.android.util.ConnectionManager;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.cell.FormCellSwitch;
import net.selvirix.android.wfform.view.FormCellSwitchView;

public class CategoryActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {
    /**
     * Intent keys: the presence of EDIT_ARG selects edit mode, and CATEGORY_PATH_ARG carries the
     * document path, which is expected alongside it.
     */
    public static String EDIT_ARG = "edit";
    public static String CATEGORY_PATH_ARG = "categoryPath";
    MyForm form;
    boolean edit = false;
    DocumentReference categoryReference;
    Category category;
    ListenerRegistration fireListener;
    /**
     * Lets createForm keep a restored form only on its first call.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // ARGS
        Bundle extras = getIntent().getExtras();
        // Edit mode is read only when EDIT_ARG is present; the path extra is then turned into the
        // document reference the listener and the update use.
        if (extras != null && extras.containsKey(EDIT_ARG)) {
            this.edit = extras.getBoolean(EDIT_ARG);
            String categoryPath = extras.getString(CATEGORY_PATH_ARG);
            categoryReference = FirebaseWrapper.getInstance().db.document(categoryPath);
        }
        // TOOLBAR
        int title = R.string.new_category;
        if (edit) {
            title = R.string.edit_category;
        }
        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        // FORM
        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);
        // In edit mode the form stays unbuilt until the first snapshot arrives, because its fields
        // are filled from category.
        if (!edit) {
            createForm();
        } else {
            createFirListener();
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
        // The injected toolbar button sends its taps to the form's submit, which leads to
        // onSubmit.
        if (item.getItemId() == R.id.itemButton) {
            form.submit();
            return true;
        }
        return false;
    }

    void createFirListener() {
        fireListener = this.categoryReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                // Snapshots for a missing document are ignored; each existing one replaces
                // category and rebuilds the form from the server values.
                if (value != null && value.exists()) {
                    category = Category.createWithDocument(value);
                    createForm();
                }
            }
        });
    }

    void createForm() {
        boolean restored = form.restore();
        // rebuild unless the first load restored a saved form
        boolean setup = (!firstLoad || !restored);
        // Example: the first call with a restored form gives setup false and keeps the restored
        // state; every later snapshot gives setup true and resets the fields to the document's
        // values.
        firstLoad = false;
        if (setup) {
            FormBuilder builder = form.createBuilder();
            // name
            FormSection section1 = new FormSection();
            FormCellField nameField = new FormCellField();
            nameField.identifier = "name";
            nameField.reusable = false;
            nameField.name = getString(R.string.category_name);
            // Focus goes to the name only when creating; editing opens without focus.
            if (!this.edit) nameField.requestFirstFocus = true;
            nameField.iconDrawableId = R.drawable.ic_title_black_24dp;
            nameField.hintText = getString(R.string.category_name);
            // Safe to read here because in edit mode createForm is called only from the listener,
            // after category is set.
            if (this.edit) { nameField.text = category.getName(); }
            section1.addCell(nameField);
            builder.addSection(section1);
            // section2
            FormSection section2 = new FormSection();
            // subject
            FormCellSwitch subjectSwitch = new FormCellSwitch();
            subjectSwitch.identifier = "subject";
            subjectSwitch.iconDrawableId = R.drawable.ic_tune_black_24dp;
            subjectSwitch.labelText = getString(R.string.subject);
            if (this.edit) { subjectSwitch.checked = category.isSubject(); }
            section2.addCell(subjectSwitch);
            // organizer
            FormCellSwitch organizerSwitch = new FormCellSwitch();
            organizerSwitch.identifier = "organizer";
            organizerSwitch.labelText = getString(R.string.organizer);
            if (this.edit) { organizerSwitch.checked = category.isOrganizer(); }
            section2.addCell(organizerSwitch);
            // done enabled
            FormCellSwitch doneSwitch = new FormCellSwitch();
            doneSwitch.identifier = "done";
            doneSwitch.labelText = getString(R.string.done_enabled_label);
            if (this.edit) { doneSwitch.checked = category.isDone(); }
            section2.addCell(doneSwitch);
            builder.addSection(section2);
            // delete button
            if (this.edit) {
                // The delete action appears only in edit mode, where a stored document exists.
                FormSection section3 = new FormSection();
                FormCellAction deleteAction = new FormCellAction();
                deleteAction.identifier = "delete";
                deleteAction.labelText = getString(R.string.button_delete);
                section3.addCell(deleteAction);
                builder.addSection(section3);
            }
        }
        // Runs whether the form was rebuilt or restored.
        form.reload();
    }

    @Override
    public void onSubmit(Form form) {
        FormBuilder builder = form.builder;
        Form.ValidationResult result = formValidation();
        if (result.success()) {
            if (this.edit) {
                // Stops listening before the write so the update's own snapshot cannot rebuild the
                // form while the screen closes.
                fireListener.remove();
            }
            // get fields
            String name = ((FormCellField) builder.findCellById("name")).textString();
            FormCellSwitch subjectSwitch = (FormCellSwitch) builder.findCellById("subject");
            FormCellSwitch organizerSwitch = (FormCellSwitch) builder.findCellById("organizer");
            FormCellSwitch doneEnabledSwitch = (FormCellSwitch) builder.findCellById("done");
            boolean subject = subjectSwitch.checked;
            boolean organizer = organizerSwitch.checked;
            boolean doneEnabled = doneEnabledSwitch.checked;
            // Organizer implies done, so the saved done flag is true whenever organizer is true,
            // whatever the done switch shows.
            if (organizer) {
                doneEnabled = true;
            }
            // create map
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("organizer", organizer);
            map.put("subject", subject);
            map.put("done", doneEnabled);
            // only if not edit
            if (!this.edit) {
                // Owner and creation time are set only when adding, so edits leave them unchanged.
                map.put("owner", FirebaseWrapper.getInstance().currentUserId());
                map.put("added", FieldValue.serverTimestamp());
            }
            // then perform action
            if (this.edit) {
                // Neither write is awaited; the activity finishes right after starting it.
                categoryReference.update(map);
            } else {
                Category.scheme().collectionReference().add(map);
            }
            finish();
        } else {
            Utility.presentValidationDialog(this, result);
        }
    }

    Form.ValidationResult formValidation() {
        Form.ValidationResult result = form.createValidationResult();
        FormCellField nameField = (FormCellField) form.builder.findCellById("name");
        // A null optional text counts as a missing name, and the field's display name is filled
        // into the required-field message.
        if (nameField.optionalText() == null) {
            result.createError().description = getString(R.string.field_required, nameField.name);
        }
        return result;
    }

    @Override
    public void onAction(Form form, FormAction action) {
        FormBuilder builder = form.builder;
        // Two action kinds are handled: switch value changes and cell selections.
        if (action.identifier.equals(FormCell.actionChanged())) {
            FormCellSwitch doneSwitch = (FormCellSwitch) builder.findCellById("done");
            FormCellSwitch organizerSwitch = (FormCellSwitch) builder.findCellById("organizer");
            if (action.state.identifierEquals("organizer")) {
                if (organizerSwitch.checked) {
                    doneSwitch.checked = true;
                    // The model switch is set first; the on-screen switch is updated only when
                    // cellViewFor returns a view for that cell.
                    FormCellSwitchView doneView = (FormCellSwitchView) form.cellViewFor(doneSwitch);
                    if (doneView != null) {
                        doneView.setSwitchChecked(true, true);
                    }
                }
            } else if (action.state.identifierEquals("done")) {
                // The reverse of the organizer rule: turning done off also clears organizer.
                if (!doneSwitch.checked) {
                    organizerSwitch.checked = false;
                    FormCellSwitchView organizerView = (FormCellSwitchView) form.cellViewFor(organizerSwitch);
                    if (organizerView != null) {
                        organizerView.setSwitchChecked(false, true);
                    }
                }
            }
        } else if (action.identifier.equals(FormCell.actionSelection())) {
            if (action.state.identifierEquals("delete")) {
                // present dialog
                Utility.presentDeleteDialog(this, new Utility.DeleteDialogCallback() {
                    @Override
                    public void onDelete() {
                        confirmDelete();
                    }
                });
            }
        }
    }

    void confirmDelete() {
        // Deleting requires a network connection; without one, an alert is shown and nothing is
        // removed.
        if (ConnectionManager.getInstance().isNetworkAvailable()) {
            fireListener.remove();
            // The reference comes from the snapshot the listener last delivered, so it is the
            // document being edited.
            DocumentReference docRef = category.document.getReference();
            docRef.delete();
            finish();
        } else {
            ConnectionManager.getInstance().presentConnectionRequiredAlert(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null in add mode, where no listener is created.
        if (fireListener != null) {
            fireListener.remove();
        }
    }
}
