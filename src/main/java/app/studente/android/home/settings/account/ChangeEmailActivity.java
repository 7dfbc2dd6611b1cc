/*
 * Lets a signed-in user replace the email address on their Firebase account. onCreate wires the
 * toolbar and the form, createForm builds two sections (new email, then current password), and the
 * toolbar's confirm button calls form.submit, which comes back through onSubmit. onSubmit
 * validates first, then reauthenticates with the user's current email and the typed password, and
 * only after that succeeds calls updateEmail, chaining the two asynchronous tasks. A loading
 * dialog stays up across both tasks and is dismissed on every outcome; failures are shown in an
 * alert, and success closes the screen.
 */
package app.studente.android.home.settings.account;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.form.MyForm;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellField;

/**
 * Registers itself as the form's submit listener in onCreate, so form.submit() from the toolbar
 * lands in onSubmit below.
 */
public class ChangeEmailActivity extends AppCompatActivity implements Form.OnSubmitListener {

    //// UI Connections
    ViewGroup rootView;
    /**
     * Taken from the layout in onCreate; onSubmit's parameter of the same name shadows it, while
     * createForm and formValidation read this field directly.
     */
    MyForm form;

    //// Properties
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// Inflates Layout
        setContentView(R.layout.activity_change_email);

        //// UI Connections
        rootView = findViewById(R.id.rootView);

        //// Setup Toolbar
        MaterialToolbar innerToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(innerToolbar);
        // getSupportActionBar() only returns the toolbar because setSupportActionBar ran on the
        // line before; swapping these lines would leave it null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_email);

        //// Setup Form
        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        createForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single text button stands in for a menu resource; onOptionsItemSelected reacts to it
        // by matching R.id.itemButton.
        Utility.ToolbarButton itemButton = new Utility.ToolbarButton(this);
        itemButton.setText(R.string.button_confirm);
        Utility.inflateToolbarButton(this, menu, itemButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemButton) {
            // Closes the keyboard before submitting so it does not stay open under the validation,
            // loading or error dialog that onSubmit may show.
            Utility.hideKeyboardFrom(this, rootView);
            form.submit();
            return true;
        }
        // Any other item, such as the Up arrow enabled in onCreate, is reported as not handled
        // here.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    //// Custom Methods

    void createForm() {
        // restore() tells whether saved form state was brought back. Only on the very first call
        // does a successful restore skip the rebuild and keep what restore() put back. firstLoad
        // is cleared at once, so every later call builds the cells again from scratch.
        boolean formRestored = form.restore();
        boolean resetForm = firstLoad && formRestored;
        firstLoad = false;
        if (!resetForm) {
            //// Build the form, unless it was restored on first load.

            FormBuilder formBuilder = form.createBuilder();

            FormSection formSection = new FormSection();

            FormCellField cell = new FormCellField();
            // "new_email" and "password" are the keys onSubmit and formValidation pass to
            // findCellById; renaming one here without the others would make those lookups miss and
            // the casts fail on null.
            cell.identifier = "new_email";
            cell.iconDrawableId = R.drawable.ic_email_black_24dp;
            cell.reusable = false;
            cell.type = FormCellField.Type.EMAIL;
            cell.name = getString(R.string.new_email);
            cell.hintText = getString(R.string.new_email);
            formSection.addCell(cell);

            formBuilder.addSection(formSection);
            // A separate section lets the current password sit under its own footer, which
            // explains why it is asked for.
            formSection = new FormSection();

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
        // Runs on both paths, so a restored form is redrawn as well as a freshly built one.
        form.reload();
    }


    //////////////////////////////////////////////////////////////////////////
    //// Implementations

    // Form.OnSubmitListener
    @Override
    public void onSubmit(Form form) {
        final FormBuilder formBuilder = form.builder;

        // No network call is made until every field has text; otherwise the collected errors go to
        // presentValidationDialog and nothing is sent.
        final Form.ValidationResult validationResult = formValidation();
        if (validationResult.success()) {
            FormCellField emailField = (FormCellField) formBuilder.findCellById("new_email");
            FormCellField passwordField = (FormCellField) formBuilder.findCellById("password");

            final String newEmail = emailField.textString();
            final String password = passwordField.textString();
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // The current email is needed to build the reauthentication credential, so with no
            // user or no email the method stops here without showing anything.
            if (user != null && user.getEmail() != null) {
                //// Show Loading Dialog
                final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                        .setView(R.layout.dialog_loading)
                        .show();

                //// Reauthenticate user
                user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password)).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> reauthTask) {
                        // Firebase can reject updateEmail on a session that is not recent, so the
                        // typed password is checked first; a wrong password ends in the else
                        // branch and updateEmail is never called.
                        if (reauthTask.isSuccessful()) {
                            //// If successfully reauthenticated, we can proceed with updating the email.

                            user.updateEmail(newEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> updateEmailTask) {
                                    // The loading dialog shown before reauthentication is
                                    // dismissed only here or in the failure branch, so it covers
                                    // both tasks.
                                    loadingDialog.dismiss();

                                    if (updateEmailTask.isSuccessful()) {
                                        // On success a verification email is requested and the
                                        // rest of the app is told the current user changed, then
                                        // the screen closes without a confirmation dialog.
                                        FirebaseWrapper.getInstance().sendEmailVerification();
                                        FirebaseWrapper.getInstance().triggerCurrentUserChange();
                                        finish();
                                    } else {
                                        Exception exception = updateEmailTask.getException();
                                        String text = FirebaseWrapper.getInstance().readableFirebaseException(exception);
                                        // An invalid-credentials error from updateEmail is shown
                                        // with the app's invalid-email text instead of the generic
                                        // readable message.
                                        if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                            text = getString(R.string.invalid_email_error);
                                        }
                                        new AlertDialog.Builder(ChangeEmailActivity.this)
                                                .setTitle(R.string.new_email_error)
                                                .setMessage(text)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                }
                            });

                        } else {
                            // Reauthentication failed, so this is the only dismissal on this path.
                            loadingDialog.dismiss();

                            final Exception exception = reauthTask.getException();
                            String text = FirebaseWrapper.getInstance().readableFirebaseException(exception);
                            new AlertDialog.Builder(ChangeEmailActivity.this)
                                    .setTitle(R.string.current_password_error)
                                    .setMessage(text)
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
     * Adds one error per field whose optionalText() is null, password first and new email second,
     * so the dialog lists them in that order. The returned result is what onSubmit tests with
     * success().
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
            FormCellField cell = (FormCellField) form.builder.findCellById("new_email");
            if (cell.optionalText() == null) {
                Form.ValidationError error = result.createError();
                error.description = getString(R.string.field_required, cell.name);
            }
        }

        return result;
    }
}
