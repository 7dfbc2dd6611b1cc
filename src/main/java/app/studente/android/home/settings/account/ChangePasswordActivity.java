/*
 * Lets a signed-in user set a new password on their Firebase account after confirming the current
 * one. onCreate installs the toolbar and form, createForm lays out the new-password and
 * current-password cells, and the confirm button's form.submit() reaches onSubmit. There the
 * fields are validated, the user is reauthenticated with their stored email and the old password,
 * and updatePassword runs only once that task succeeds. Unlike the email screen, success shows a
 * message dialog and the activity finishes only when its OK button is pressed; each failure shows
 * an alert titled after the step that failed.
 */
package app.studente.android.home.settings.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.form.MyForm;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellField;

/**
 * Acts as its own Form.OnSubmitListener, registered in onCreate, so a submit triggered from the
 * toolbar ends in onSubmit.
 */
public class ChangePasswordActivity extends AppCompatActivity implements Form.OnSubmitListener {

    //// UI Connections
    ViewGroup rootView;
    /**
     * Found in onCreate; onSubmit works through its parameter of the same name, while createForm
     * and formValidation use this field.
     */
    MyForm form;

    //// Properties
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// Inflates Layout
        setContentView(R.layout.activity_change_password);

        //// UI Connections
        rootView = findViewById(R.id.rootView);

        //// Setup Toolbar
        MaterialToolbar innerToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(innerToolbar);
        // Relies on setSupportActionBar having run first; before that call getSupportActionBar()
        // would return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_password);

        //// Setup Form
        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        createForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single toolbar button built here is the only item onOptionsItemSelected acts on,
        // identified by R.id.itemButton.
        Utility.ToolbarButton itemButton = new Utility.ToolbarButton(this);
        itemButton.setText(R.string.button_confirm);
        Utility.inflateToolbarButton(this, menu, itemButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemButton) {
            // The keyboard is hidden before submitting so it does not cover the loading, error or
            // validation dialog that may follow.
            Utility.hideKeyboardFrom(this, rootView);
            form.submit();
            return true;
        }
        // Returns false for every other item, including the Up arrow, leaving them unhandled here.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    //// Custom Methods

    void createForm() {
        // On the first call a successful restore() keeps the saved cells and skips the rebuild;
        // because firstLoad becomes false right away, any later call builds a fresh builder
        // regardless of what restore() returns.
        boolean formRestored = form.restore();
        boolean resetForm = firstLoad && formRestored;
        firstLoad = false;
        if (!resetForm) {
            //// Build the form, unless it was restored on first load.

            FormBuilder formBuilder = form.createBuilder();

            FormSection formSection = new FormSection();

            FormCellField cell = new FormCellField();
            // "new_password" and "password" are the lookup keys used by onSubmit and
            // formValidation; they must stay in step across all three methods.
            cell.identifier = "new_password";
            cell.iconDrawableId = R.drawable.ic_lock_black_24dp;
            cell.reusable = false;
            cell.type = FormCellField.Type.PASSWORD;
            cell.name = getString(R.string.new_password);
            cell.hintText = getString(R.string.new_password);
            formSection.addCell(cell);

            formBuilder.addSection(formSection);
            formSection = new FormSection();

            // The current password gets its own section so this footer applies to it alone.
            formSection.footerTitle = getString(R.string.password_required);
            cell = new FormCellField();
            cell.identifier = "password";
            cell.iconDrawableId = R.drawable.ic_lock_black_24dp;
            cell.reusable = false;
            cell.type = FormCellField.Type.PASSWORD;
            cell.name = getString(R.string.password);
            cell.hintText = getString(R.string.password);
            formSection.addCell(cell);

            formBuilder.addSection(formSection);
        }
        // Called whether or not the cells were rebuilt, so the form always redraws.
        form.reload();
    }


    //////////////////////////////////////////////////////////////////////////
    //// Implementations

    // Form.OnSubmitListener
    @Override
    public void onSubmit(Form form) {
        final FormBuilder formBuilder = form.builder;

        // Validation happens before any Firebase call; with an empty field only the validation
        // dialog is shown.
        final Form.ValidationResult validationResult = formValidation();
        if (validationResult.success()) {
            FormCellField oldPasswordField = (FormCellField) formBuilder.findCellById("password");
            FormCellField newPasswordField = (FormCellField) formBuilder.findCellById("new_password");

            String oldPass = oldPasswordField.textString();
            final String newPass = newPasswordField.textString();
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // The stored email is needed for the credential below, so with no user or no email
            // nothing further happens and no dialog appears.
            if (user != null && user.getEmail() != null){
                final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                        .setView(R.layout.dialog_loading)
                        .show();

                // Builds the credential from the account's own email and the typed old password; a
                // wrong old password makes reauthenticate fail.
                AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), oldPass);
                user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // updatePassword is only started after reauthentication succeeds, since
                        // Firebase can refuse it for a session that is not recent.
                        if (task.isSuccessful()) {
                            user.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task2) {
                                    // The loading dialog stays up through both tasks and is
                                    // dismissed here once the second finishes, or in the else
                                    // branch below if the first fails.
                                    loadingDialog.dismiss();
                                    if (task2.isSuccessful()) {
                                        // The rest of the app is told the user changed; the
                                        // activity stays open until the success dialog's OK button
                                        // calls finish().
                                        FirebaseWrapper.getInstance().triggerCurrentUserChange();
                                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                                .setMessage(R.string.password_changed_success)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Closing the screen is tied to this button, so
                                                        // dismissing the dialog any other way leaves the
                                                        // user on the form.
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        Exception e = task2.getException();
                                        String errorText = FirebaseWrapper.getInstance().readableFirebaseException(e);
                                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                                .setTitle(R.string.new_password_error)
                                                .setMessage(errorText)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                }
                            });

                        } else {
                            // Reauthentication failed, so the message is titled as a
                            // current-password error and the new password is never sent.
                            loadingDialog.dismiss();
                            Exception e = task.getException();
                            String errorText = FirebaseWrapper.getInstance().readableFirebaseException(e);
                            new AlertDialog.Builder(ChangePasswordActivity.this)
                                    .setTitle(R.string.current_password_error)
                                    .setMessage(errorText)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                });
            }

        } else {
            Utility.presentValidationDialog(this, validationResult);
        }
    }

    /**
     * Creates one error per empty field, checking the current password before the new one, so the
     * dialog lists them in that order; a cell counts as empty when optionalText() returns null.
     */
    Form.ValidationResult formValidation() {
        final Form.ValidationResult result = form.createValidationResult();

        {
            FormCellField cell = (FormCellField) form.builder.findCellById("password");
            if (cell.optionalText() == null) {
                Form.ValidationError error = result.createError();
                error.description = getString(R.string.field_required, cell.name);
            }
        }
        {
            FormCellField cell = (FormCellField) form.builder.findCellById("new_password");
            if (cell.optionalText() == null) {
                Form.ValidationError error = result.createError();
                error.description = getString(R.string.field_required, cell.name);
            }
        }

        return result;
    }

}
