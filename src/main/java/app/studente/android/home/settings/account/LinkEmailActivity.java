/*
 * Links an email address and password to the current Firebase user, giving the account an email
 * sign-in. onCreate installs the toolbar and form, createForm lays out an email cell and a
 * password cell, and the confirm button's form.submit() reaches onSubmit. After both fields pass
 * validation, an EmailAuthProvider credential is built from the typed values and passed to
 * linkWithCredential while a loading dialog is shown. On success a verification email is
 * requested, the app is told the user changed, and the screen closes; on failure an alert shows
 * the readable error.
 */
package app.studente.android.home.settings.account;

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
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellField;

/**
 * Registered as the form's submit listener in onCreate, so submits triggered from the toolbar come
 * back to onSubmit.
 */
public class LinkEmailActivity extends AppCompatActivity implements Form.OnSubmitListener {

    //// UI Connections
    ViewGroup rootView;
    /**
     * The form from the layout; onSubmit's parameter shadows this name, while createForm and
     * formValidation use the field.
     */
    MyForm form;

    //// Properties
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// Inflates Layout
        setContentView(R.layout.activity_link_email);

        //// UI Connections
        rootView = findViewById(R.id.rootView);

        //// Setup Toolbar
        MaterialToolbar innerToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(innerToolbar);
        // Works only because setSupportActionBar has already installed the toolbar as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.link_email);

        //// Setup Form
        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        createForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Creates the single confirm button that onOptionsItemSelected recognises by
        // R.id.itemButton.
        Utility.ToolbarButton itemButton = new Utility.ToolbarButton(this);
        itemButton.setText(R.string.button_confirm);
        Utility.inflateToolbarButton(this, menu, itemButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemButton) {
            // The keyboard is closed first so it does not stay over any dialog that onSubmit
            // opens.
            Utility.hideKeyboardFrom(this, rootView);
            form.submit();
            return true;
        }
        // Other items, the Up arrow among them, are left unhandled by this method.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    //// Custom Methods

    void createForm() {
        // Only the first call can keep state brought back by restore(); firstLoad is cleared
        // straight away, so later calls rebuild the cells.
        boolean formRestored = form.restore();
        boolean resetForm = firstLoad && formRestored;
        firstLoad = false;
        if (!resetForm) {
            //// Build the form, unless it was restored on first load.

            FormBuilder formBuilder = form.createBuilder();

            FormSection formSection = new FormSection();

            FormCellField cell = new FormCellField();
            // "email" and "password" are the keys used by onSubmit and formValidation; changing
            // one here means changing it there too.
            cell.identifier = "email";
            cell.iconDrawableId = R.drawable.ic_email_black_24dp;
            cell.reusable = false;
            cell.type = FormCellField.Type.EMAIL;
            cell.name = getString(R.string.email);
            cell.hintText = getString(R.string.email);
            formSection.addCell(cell);

            formBuilder.addSection(formSection);
            // The password is placed in its own section below the email.
            formSection = new FormSection();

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
        // Redraws the form on both paths, restored or rebuilt.
        form.reload();
    }


    //////////////////////////////////////////////////////////////////////////
    //// Implementations

    // Form.OnSubmitListener
    @Override
    public void onSubmit(Form form) {
        final FormBuilder formBuilder = form.builder;

        // Nothing is sent to Firebase until both fields have text; otherwise only the validation
        // dialog appears.
        final Form.ValidationResult validationResult = formValidation();
        if (validationResult.success()) {
            FormCellField emailField = (FormCellField) formBuilder.findCellById("email");
            FormCellField passwordField = (FormCellField) formBuilder.findCellById("password");

            String email = emailField.textString();
            String password = passwordField.textString();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Only a current user is required, since the credential is built from the typed email
            // rather than one already on the account; with no user nothing further happens.
            if (user != null){
                //// Show Loading Dialog
                final AlertDialog loadingDialog = new AlertDialog.Builder(this)
                        .setView(R.layout.dialog_loading)
                        .show();

                //// Link Email and Password
                AuthCredential credential = EmailAuthProvider.getCredential(email, password);
                // Attaches the new email and password credential to the existing user instead of
                // signing in as a different one, so no reauthentication step is needed here.
                user.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // A single task is involved, so the loading dialog is dismissed first on
                        // both outcomes.
                        loadingDialog.dismiss();
                        if (task.isSuccessful()) {
                            // A verification email is requested and the app is told the current
                            // user changed before the screen closes without a confirmation dialog.
                            FirebaseWrapper.getInstance().sendEmailVerification();
                            FirebaseWrapper.getInstance().triggerCurrentUserChange();
                            finish();
                        }
                        else {
                            // Any linking error is turned into text by readableFirebaseException
                            // and shown under a generic error title; the form stays open for
                            // another attempt.
                            Exception exception = task.getException();
                            String text = FirebaseWrapper.getInstance().readableFirebaseException(exception);
                            new AlertDialog.Builder(LinkEmailActivity.this)
                                    .setTitle(R.string.error)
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
     * Adds an error for each field whose optionalText() is null, email before password, so the
     * dialog lists them in that order for onSubmit's success() check.
     */
    Form.ValidationResult formValidation() {
        final Form.ValidationResult result = form.createValidationResult();

        {
            FormCellField cell = (FormCellField) form.builder.findCellById("email");
            if (cell.optionalText() == null) {
                Form.ValidationError error = result.createError();
                error.description = getString(R.string.field_required, cell.name);
            }
        }
        {
            FormCellField cell = (FormCellField) form.builder.findCellById("password");
            if (cell.optionalText() == null) {
                Form.ValidationError error = result.createError();
                error.description = getString(R.string.field_required, cell.name);
            }
        }

        return result;
    }
}
