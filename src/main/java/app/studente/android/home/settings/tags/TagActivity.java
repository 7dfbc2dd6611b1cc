/*
 * Creates a new tag or edits an existing one through a single-field form saved from a toolbar
 * button. With the edit flag, the tag's document path becomes a reference and a snapshot listener
 * loads the tag and builds the form; otherwise the form is built at once, empty. Submitting checks
 * that a name is present, then updates the document or adds a new one, and closes. In edit mode a
 * delete cell asks for confirmation and deletes only when the network is available.
 */
package app.studente.android.home.settings.tags;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Tag;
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

public class TagActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {
    /**
     * Intent extra keys read in onCreate; TAG_PATH_ARG is only read when EDIT_ARG is present, and
     * it must hold a full document path.
     */
    public static String EDIT_ARG = "edit";
    public static String TAG_PATH_ARG = "tagPath";

    MyForm form;
    boolean edit = false;
    Tag tag;
    ListenerRegistration firListener;
    DocumentReference tagReference;

    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EDIT_ARG)) {
                edit = extras.getBoolean(EDIT_ARG);
                String tagPath = extras.getString(TAG_PATH_ARG);
                tagReference = FirebaseWrapper.getInstance().db.document(tagPath);
            }
        }

        int titleRes = edit ? R.string.edit_tag : R.string.new_tag;

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleRes);

        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);

        // In edit mode createForm waits for the first snapshot with an existing document, because
        // the name cell reads its text from tag, which is null until then.
        if (edit) {
            createFirListener();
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
        int button_id = item.getItemId();
        if (button_id == R.id.itemButton) {
            form.submit();
            return true;
        }

        return false;
    }

    void createFirListener() {
        firListener = tagReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                // Snapshots with an error arrive with a null value and are ignored, as are
                // snapshots of a missing or deleted document, so tag keeps its last loaded state.
                if (value != null && value.exists()) {
                    tag = Tag.createWithDocument(value);
                    // Every later snapshot also calls createForm, which then rebuilds the cells
                    // from the newest tag data because firstLoad is already false.
                    createForm();
                }
            }
        });
    }

    void createForm() {
        boolean rebuild = true;
        boolean restored = form.restore();
        // Only the very first call may skip rebuilding, and only when restore returns true; for
        // example, a first call with restored true keeps the form, while a later snapshot call
        // with restored true still rebuilds.
        if (firstLoad && restored) rebuild = false;
        firstLoad = false;

        if (rebuild) {
            FormBuilder builder = form.createBuilder();

            FormSection section = new FormSection();
            FormCellField nameCell = new FormCellField();
            nameCell.identifier = "name";
            nameCell.reusable = false;
            nameCell.name = getString(R.string.tag_name);
            // A new tag gets focus on the name field at once; in edit mode the field is pre-filled
            // from the loaded tag instead.
            if (!edit) nameCell.requestFirstFocus = true;
            nameCell.iconDrawableId = R.drawable.ic_title_black_24dp;
            nameCell.hintText = getString(R.string.tag_name);
            if (edit) nameCell.text = tag.getName();
            section.addCell(nameCell);
            builder.addSection(section);

            if (edit) {
                FormCellAction deleteCell = new FormCellAction();
                deleteCell.identifier = "delete";
                deleteCell.labelText = getString(R.string.button_delete);
                FormSection deleteSection = new FormSection();
                deleteSection.addCell(deleteCell);
                builder.addSection(deleteSection);
            }
        }

        form.reload();
    }

    @Override
    public void onSubmit(Form form) {
        FormBuilder builder = form.builder;
        Form.ValidationResult result = formValidation();
        if (result.success()) {
            if (edit) {
                // The listener is removed before writing so the snapshot caused by this update
                // does not rebuild the form of a finishing activity.
                firListener.remove();
            }
            FormCellField nameCell = (FormCellField) builder.findCellById("name");
            String name = nameCell.textString();

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);

            // Owner and the added server timestamp are set only on creation; an edit updates just
            // the name.
            if (!edit) {
                String uid = FirebaseWrapper.getInstance().currentUserId();
                map.put("owner", uid);
                FieldValue date = FieldValue.serverTimestamp();
                map.put("added", date);
            }
            if (edit) {
                tagReference.update(map);
            } else {
                Tag.scheme().collectionReference().add(map);
            }
            finish();
        } else {
            Utility.presentValidationDialog(this, result);
        }
    }

    Form.ValidationResult formValidation() {
        Form.ValidationResult validationResult = form.createValidationResult();
        FormCellField nameCell = (FormCellField) form.builder.findCellById("name");
        // A null optionalText marks the name as missing, which adds one error whose description
        // names the field.
        if (nameCell.optionalText() == null) {
            validationResult.createError().description = getString(R.string.field_required, nameCell.name);
        }
        return validationResult;
    }

    @Override
    public void onAction(Form form, FormAction action) {
        FormBuilder builder = form.builder;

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

    void confirmDelete() {
        // Without a network the document is left untouched and an alert is shown; the listener is
        // stopped before deleting so the deletion snapshot causes no further updates.
        if (ConnectionManager.getInstance().isNetworkAvailable()) {
            firListener.remove();
            tag.document.getReference().delete();
            finish();
        } else {
            ConnectionManager.getInstance().presentConnectionRequiredAlert(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // firListener is null when no listener was created, as in create mode, hence the check.
        if (firListener != null) {
            firListener.remove();
        }
    }
}
