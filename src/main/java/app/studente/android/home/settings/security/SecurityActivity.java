/*
 * Shows a one-row settings table whose only action deletes the signed-in account after two
 * confirmations. onCreate connects a TableView to MyDataSource, which reads the shared sections
 * list that refresh rebuilds. Tapping the row with identifier "delete" opens showDeleteDialog,
 * then confirmDelete asks for the password, and reAuthenticate signs in again with email and
 * password before calling delete. A loading dialog stays up across both asynchronous Firebase
 * tasks and is dismissed on every completion path. Failures appear as readable error dialogs, and
 * success opens the landing screen.
 */
package app.studente.android.home.settings.security;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.ui.PasswordInputDialog;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.TableView.Path;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.TableCellView;

public class SecurityActivity extends AppCompatActivity {

    /**
     * Log tag, used here only for the successful-deletion message.
     */
    static String TAG = "SecurityActivity";
    /**
     * Fragment tag under which the password dialog is added to the support fragment manager.
     */
    static String DIALOG_TAG = "dialog";

    TableView tableView;
    /**
     * Backing model for MyDataSource: each TableSection is one table section and its cells are the
     * rows. refresh replaces the whole list, so the data source reads the field on every call
     * instead of keeping a copy.
     */
    List<TableSection> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_security);

        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.setGroupSections(true);
        // The "simple" prototype name must match the type that every SimpleCell sets in its
        // constructor, or the table has no view for those rows. Both are set up before refresh
        // triggers the first reload.
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.tableAdapter().registerPrototype(Utility.simpleCellPrototype("simple"));

        refresh();
    }

    /**
     * Rebuilds the model from scratch with one section holding one action-styled row, then reloads
     * the adapter so MyDataSource reads the new list. The identifier "delete" is the value
     * didSelectCell switches on.
     */
    void refresh() {
        sections = new ArrayList<>();

        SimpleCell cell;

        cell = new SimpleCell();
        cell.identifier = "delete";
        cell.label = getString(R.string.delete_account);
        cell.style = SimpleCell.Style.ACTION;

        TableSection section = new TableSection();
        section.cells.add(cell);
        sections.add(section);

        tableView.tableAdapter().reload();
    }

    /**
     * First confirmation: only the positive button goes on to the password prompt. Cancel has no
     * listener, so the dialog just closes.
     */
    void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_account)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDelete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Second confirmation: whatever password the dialog confirms goes to reAuthenticate, which
     * does its own empty and user checks.
     */
    void confirmDelete() {
        FragmentManager fm = getSupportFragmentManager();
        PasswordInputDialog dialog = new PasswordInputDialog();
        dialog.setOnConfirmListener(new PasswordInputDialog.OnConfirmListener() {
            @Override
            public void onConfirm(PasswordInputDialog dialog, String password) {
                reAuthenticate(password);
            }
        });
        dialog.show(fm, DIALOG_TAG);
    }

    /**
     * The account is deleted only inside the success branch of reauthenticate, so a rejected
     * password never reaches delete.
     */
    void reAuthenticate(String password) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An email credential needs both a current user and that user's email. Without either, the
        // method returns and shows nothing.
        if (user == null || user.getEmail() == null) {
            return;
        }

        // An empty password is rejected before the loading dialog appears, so this path has
        // nothing to dismiss.
        if (password.isEmpty()) {
            return;
        }

        // Shown before the first network call and dismissed in each of the three outcomes below:
        // re-authentication failure, delete failure and delete success.
        final AlertDialog loadingDialog = new AlertDialog.Builder(this).setView(R.layout.dialog_loading).show();

        AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), password);
        user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Dismissed before branching, so it closes whether the delete
                            // succeeded or failed.
                            loadingDialog.dismiss();
                            if (task.isSuccessful()) {
                                Log.i(TAG, "user deleted");
                                Utility.openLandingActivity(SecurityActivity.this, true);
                            } else {
                                new AlertDialog.Builder(SecurityActivity.this)
                                        .setTitle(R.string.error)
                                        .setMessage(FirebaseWrapper.getInstance().readableFirebaseException(task.getException()))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    });
                } else {
                    // Re-authentication failed, so delete is never attempted and the error appears
                    // under the current-password title.
                    loadingDialog.dismiss();
                    String errorMessage = FirebaseWrapper.getInstance().readableFirebaseException(task.getException());
                    new AlertDialog.Builder(SecurityActivity.this)
                            .setTitle(R.string.current_password_error)
                            .setMessage(errorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Callbacks index sections by Path.section and cells by Path.row, so each path the table
     * passes must fall within the sizes the first two methods report.
     */
    class MyDataSource extends TableDataSource {

        @Override
        public int numberOfSections() {
            return sections.size();
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return sections.get(section).cells.size();
        }

        @Override
        public String cellTypeAt(Path path) {
            // The returned type string chooses the registered prototype; every SimpleCell reports
            // "simple".
            return sections.get(path.section).cells.get(path.row).type;
        }

        @Override
        public void configureCell(TableCellView cellToBeDisplayed, Path path) {
            TableCell cell = sections.get(path.section).cells.get(path.row);
            Integer iconId = cell.icon;

            // Only SimpleCellView rows are styled here. The cast to SimpleCell relies on each row
            // of that view type being built as a SimpleCell.
            if (cellToBeDisplayed instanceof SimpleCellView) {
                SimpleCell simpleCell = (SimpleCell) cell;
                SimpleCellView view = (SimpleCellView) cellToBeDisplayed;
                view.getIcon().setDrawableResource(iconId);
                view.titleLabel.setText(simpleCell.label);

                TypedValue typedValue = new TypedValue();
                // Resolves the theme's primary text color to a resource id for DEFAULT rows.
                // Typeface and color are set on every bind, so a recycled view never keeps an
                // earlier row's style.
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                Typeface typeface = Typeface.DEFAULT;
                int colorId = typedValue.resourceId;

                switch (simpleCell.style) {
                    case DEFAULT:
                        break;
                    // ACTION rows, such as the delete row, switch to a medium sans-serif face and
                    // the secondary color.
                    case ACTION:
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                        colorId = R.color.colorSecondary;
                        break;
                }
                view.titleLabel.setTypeface(typeface);
                view.titleLabel.setTextColor(getColor(colorId));
            }
        }

        @Override
        public void didSelectCell(Path path) {
            // Dispatch goes by identifier. Rows with a null or unmatched identifier get only the
            // base selection handling.
            super.didSelectCell(path);
            TableCell cell = sections.get(path.section).cells.get(path.row);

            if (cell.identifier != null) {
                switch (cell.identifier) {
                    case "delete":
                        showDeleteDialog();
                        break;
                }
            }
        }
    }

    /**
     * Plain row model: type picks the prototype, identifier drives selection, and icon holds a
     * drawable resource id or null.
     */
    private static class TableCell {
        public String type;
        public String identifier;
        public Integer icon = null;
    }

    /**
     * Labelled row with a style. The constructor fixes type to "simple", the prototype registered
     * in onCreate.
     */
    private static class SimpleCell extends TableCell {
        public enum Style {
            DEFAULT,
            ACTION
        }

        SimpleCell() {
            super();
            type = "simple";
        }

        public String label;
        public Style style = Style.DEFAULT;
    }

    private static class TableSection {
        List<TableCell> cells = new ArrayList<>();
    }

}
