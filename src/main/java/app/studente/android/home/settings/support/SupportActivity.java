/*
 * Shows a contact-support screen built as a form: one section displays the support email address
 * with an icon, and a second holds a selectable action cell. The activity registers itself as the
 * form's action listener before building the cells. Selecting the action cell opens an email
 * composer addressed to the support address with a preset subject.
 */
package app.studente.android.home.settings.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.form.MyForm;
import app.studente.android.util.AppConfig;

import com.google.android.material.appbar.MaterialToolbar;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellLabel;

public class SupportActivity extends AppCompatActivity implements Form.OnActionListener {
    MyForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contact_support);

        // The listener is set before createForm so selections are routed to onAction from the
        // moment the cells are loaded.
        form = findViewById(R.id.form);
        form.setOnActionListener(this);

        createForm();
    }

    void createForm() {
        FormBuilder builder = form.createBuilder();

        FormSection section = new FormSection();
        FormCellLabel emailCell = new FormCellLabel();
        emailCell.labelText = AppConfig.supportEmail();
        emailCell.iconDrawableId = R.drawable.ic_email_black_24dp;
        section.headerTitle = "Email";
        section.addCell(emailCell);
        builder.addSection(section);

        section = new FormSection();
        FormCellAction writeCell = new FormCellAction();
        // This identifier is the one onAction matches against, so both strings must change
        // together.
        writeCell.identifier = "email_button";
        writeCell.allowSelection = true;
        writeCell.labelText = getString(R.string.write_email);
        writeCell.iconDrawableId = R.drawable.ic_baseline_edit_24;
        section.addCell(writeCell);
        builder.addSection(section);

        form.reload();
    }

    @Override
    public void onAction(Form form, FormAction action) {
        // Only selection actions are handled; any other action identifier is ignored, as is a
        // selection of the label cell, which has no identifier set here.
        if (action.identifier.equals(FormCell.actionSelection())) {
            if (action.state.identifierEquals("email_button")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // EXTRA_EMAIL expects a String array of recipients, so the single support address
                // is wrapped in a one-element array.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.supportEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_mail_title));
                // Verify that the intent will resolve to an activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Without a matching activity startActivity would throw
                    // ActivityNotFoundException, so when no email app is installed the tap does
                    // nothing.
                    startActivity(intent);
                }
            }
        }
    }
}
