/*
 * Shows a grading settings screen whose form holds a single selectable row and opens
 * GradingSystemActivity when that row is selected. onCreate sets up the toolbar, registers this
 * activity as the form's action listener and only then builds the form, so selections from the
 * first display already reach onAction.
 */
package app.studente.android.home.settings.grades;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.form.MyForm;

import com.google.android.material.appbar.MaterialToolbar;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellLabel;

public class GradesSettingsActivity extends AppCompatActivity implements Form.OnActionListener {

    MyForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grades_settings);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_grades);

        form = findViewById(R.id.form);
        // Registered before createForm runs, so the form that reload shows already reports its
        // actions here.
        form.setOnActionListener(this);

        createForm();
    }

    /**
     * Each call starts a new builder; the new section only appears once reload is called at the
     * end.
     */
    void createForm() {
        FormBuilder formBuilder = form.createBuilder();

        FormCellLabel labelCell = new FormCellLabel();
        labelCell.identifier = "scales";
        labelCell.labelText = getString(R.string.grading_system);
        // Without selection enabled, taps would not produce the selection action that onAction
        // tests for.
        labelCell.allowSelection = true;
        labelCell.iconDrawableId = R.drawable.ic_tune_black_24dp;

        FormSection formSection = new FormSection();
        formSection.addCell(labelCell);
        formBuilder.addSection(formSection);

        form.reload();
    }

    @Override
    public void onAction(Form form, FormAction action) {
        FormCell cell = action.state;
        // Only selection actions are handled; every other action kind is ignored.
        if (action.identifier.equals(FormCell.actionSelection())) {
            // Matches the identifier given to the label cell in createForm.
            if (cell.identifierEquals("scales")) {
                Intent intent = new Intent(this, GradingSystemActivity.class);
                startActivity(intent);
            }
        }
    }
}
