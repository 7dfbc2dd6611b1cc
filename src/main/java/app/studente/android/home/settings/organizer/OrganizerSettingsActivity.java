/*
 * Edits the user's default time required, stored in seconds, through a form with one interval
 * cell. A Firestore snapshot listener on the preference document rebuilds preferenceEntity from
 * each existing snapshot and calls createForm. The toolbar Save button submits the form, and
 * onSubmit validates it, writes the seconds to "time_required" and closes the screen. firstLoad
 * and form.restore together let the first snapshot keep a restored form instead of overwriting it.
 */
package app.studente.android.home.settings.organizer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Preference;
import app.studente.android.form.MyForm;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellInterval;

public class OrganizerSettingsActivity extends AppCompatActivity implements Form.OnSubmitListener {

    MyForm form;

    Preference preferenceEntity;
    AsyncRequestID requestID;
    ListenerRegistration firListener = null;

    /**
     * Cleared by the first createForm call.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organizer_settings);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_organizer);

        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);

        createFirListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item id handled in onOptionsItemSelected comes from this inflated toolbar
        // button.
        Utility.ToolbarButton button = new Utility.ToolbarButton(this);
        button.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.itemButton) {
            // Calls back into onSubmit through the listener registered in onCreate.
            form.submit();
            return true;
        }
        return false;
    }

    /**
     * The request ID is created once, before the listener is added, so every event of this
     * listener is compared with the same ID.
     */
    void createFirListener() {
        final AsyncRequestID snapshotRequestID = new AsyncRequestID();
        requestID = snapshotRequestID;

        firListener = UserPreference.getInstance().preferenceReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                // A missing or nonexistent snapshot is ignored, so the form is built only once a
                // preference document exists.
                if (value != null && value.exists() && requestID == snapshotRequestID) {
                    preferenceEntity = Preference.createWithDocument(value);
                    createForm();
                }
            }
        });
    }

    void createForm() {
        // restore is attempted on every call, but its result only matters on the first one. A
        // first load with a restored form keeps the restored cells. Any other call rebuilds the
        // cell from the stored value, so a later snapshot replaces an unsaved edit.
        boolean restoredForm = form.restore();
        boolean reloadFormCells = !(firstLoad && restoredForm);
        firstLoad = false; // only relevant the first time

        if (reloadFormCells) {
            FormBuilder formBuilder = form.createBuilder();
            FormSection formSection = new FormSection();

            FormCellInterval cellInterval = new FormCellInterval();
            cellInterval.identifier = "time_required";
            cellInterval.labelText = getString(R.string.time_required_default);
            cellInterval.iconDrawableId = R.drawable.ic_schedule_black_24dp;
            cellInterval.setSeconds(preferenceEntity.getTimeRequired());
            formSection.addCell(cellInterval);

            formBuilder.addSection(formSection);
        }
        // Reload runs in both branches so the restored or rebuilt cells are displayed.
        form.reload();
    }

    @Override
    public void onSubmit(Form form) {
        FormBuilder currentBuilder = form.builder;
        Form.ValidationResult validationResult = formValidation();

        if (validationResult.success()) {
            // The lookup identifier must match the one given to the interval cell in createForm.
            FormCellInterval cellInterval = (FormCellInterval) currentBuilder.findCellById("time_required");
            int secondsValue = cellInterval.getSeconds();

            final Map<String,Object> data = new HashMap<>();
            // The stored value is the interval in seconds, and the screen closes without waiting
            // for the update.
            data.put("time_required", secondsValue);
            UserPreference.getInstance().preferenceReference().update(data);
            finish();
        } else {
            Utility.presentValidationDialog(this, validationResult);
        }
    }

    /**
     * No checks are added beyond what the form's own validation result holds.
     */
    Form.ValidationResult formValidation() {
        Form.ValidationResult validationResult = form.createValidationResult();
        return validationResult;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (firListener != null) {
            firListener.remove();
        }
    }
}
