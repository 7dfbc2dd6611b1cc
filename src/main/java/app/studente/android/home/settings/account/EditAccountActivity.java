/*
 * Shows the signed-in user's profile name in an editable form and saves changes to their profile
 * document in Firestore. onCreate sets up the toolbar and form but builds no cells;
 * createFirListener subscribes to the profile document, and each snapshot that exists replaces
 * profile and calls refreshForm to fill the name cell. Saving validates the name with MyForm's
 * profile-name check, writes only the "name" key, and closes the screen. onDestroy removes the
 * subscription so no snapshot reaches a destroyed activity.
 */
package app.studente.android.home.settings.account;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Profile;
import app.studente.android.form.MyForm;
import app.studente.android.util.ProfileHelper;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellField;

/**
 * Its own submit listener, so form.submit() from the Save button ends in onSubmit.
 */
public class EditAccountActivity extends AppCompatActivity implements Form.OnSubmitListener {

    //// Firebase
    ListenerRegistration firListener;

    //// Data
    Profile profile;

    //// UI Connections
    MyForm form;

    //// Properties
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /// Inflate Layout
        setContentView(R.layout.activity_edit_account);

        //// Setup Toolbar
        MaterialToolbar innerToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(innerToolbar);
        // setSupportActionBar must come first, or getSupportActionBar() would return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_account);

        //// Setup Form
        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);

        // The form stays empty until the first snapshot arrives, because only the listener's
        // callback calls refreshForm.
        createFirListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utility.ToolbarButton itemButton = new Utility.ToolbarButton(this);
        itemButton.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, itemButton);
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

    //////////////////////////////////////////////////////////////////////////
    //// Custom Methods

    void createFirListener() {
        DocumentReference profileRef = ProfileHelper.getInstance().profileReference();
        // Kept in firListener so onDestroy can remove it.
        firListener = profileRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // A null snapshot (as when an error is reported) or a missing document is ignored,
                // leaving the current profile and form as they are.
                if (snapshot != null && snapshot.exists()) {
                    profile = Profile.createWithDocument(snapshot);
                    refreshForm();
                }
            }
        });
    }

    void refreshForm() {
        boolean formRestored = form.restore();
        boolean resetForm = firstLoad && formRestored;
        firstLoad = false;
        // On the first snapshot a restored form is kept as is; firstLoad is then cleared, so every
        // later snapshot rebuilds the cell with the latest profile name, replacing whatever was
        // typed.
        if (!resetForm) {
            //// Build the form, unless it was restored on first load.

            FormBuilder formBuilder = form.createBuilder();

            FormSection formSection = new FormSection();

            FormCellField cell = new FormCellField();
            cell.identifier = "name";
            cell.iconDrawableId = R.drawable.ic_person_black_24dp;
            cell.reusable = false;
            cell.name = getString(R.string.full_name);
            cell.hintText = getString(R.string.full_name);
            cell.labelText = getString(R.string.full_name);
            // profile is always set before refreshForm is called, since the listener assigns it
            // first.
            cell.text = profile.getName();
            formSection.addCell(cell);

            formBuilder.addSection(formSection);
        }
        form.reload();
    }


    //////////////////////////////////////////////////////////////////////////
    //// Implementations

    // Form.OnSubmitListener
    @Override
    public void onSubmit(Form form) {
        final FormBuilder formBuilder = form.builder;

        final Form.ValidationResult validationResult = formValidation();
        if (validationResult.success()) {
            // "name" is also the identifier formValidation looks up; both must match the one set
            // in refreshForm.
            FormCellField nameField = (FormCellField) formBuilder.findCellById("name");

            String name = nameField.textString();

            Map<String, Object> props = new HashMap<>();
            props.put("name", name);

            // The update task is neither awaited nor checked; the activity finishes straight after
            // issuing it.
            ProfileHelper.getInstance().profileReference().update(props);

            finish();

        } else {
            Utility.presentValidationDialog(this, validationResult);
        }
    }

    Form.ValidationResult formValidation() {
        final Form.ValidationResult result = form.createValidationResult();

        FormCellField nameField = (FormCellField) form.builder.findCellById("name");
        // The rules for a valid name live in MyForm.profileNameValidation, which adds any errors
        // to result.
        form.profileNameValidation(nameField, result);

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // firListener is null only if onCreate never reached createFirListener.
        if (firListener != null) {
            firListener.remove();
        }
    }
}
