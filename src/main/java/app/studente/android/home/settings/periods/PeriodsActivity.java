/*
 * Edits the school year's start date and the ordered list of period start dates held in the user's
 * preference document. A snapshot listener loads the preference and copies its year into a
 * ViewModel. refreshForm then builds three sections from that copy: the start date, one row per
 * period, and an add button. onAction and the swipe and long-click removals change the copy
 * directly and rebuild the form. Save checks that the dates rise strictly from the start, writes
 * the whole year map, stops listening and finishes.
 */
package app.studente.android.home.settings.periods;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.studente.android.R;
import app.studente.android.firebase.model.Preference;
import app.studente.android.form.MyForm;
import app.studente.android.util.AbstractYear;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;
import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellDate;

public class PeriodsActivity extends AppCompatActivity implements Form.OnActionListener, Form.OnSubmitListener {

    /**
     * Holds the working copy of the year. It is null until the first snapshot and survives
     * recreation of the activity, so unsaved edits persist.
     */
    public static class MyModel extends ViewModel {
        AbstractYear targetYear = null;
    }

    /**
     * Pairs a dialog row's visible title with the identifier the click handler tests.
     */
    private static class DialogItem {
        String identifier;
        String title;
    }

    /**
     * Every Firestore read, validation and save path runs only when the data source is CURRENT.
     */
    public enum DataSource {
        CURRENT
    }

    Preference preferenceEntity;
    AsyncRequestID requestID;
    ListenerRegistration firListener = null;

    MyForm form;

    MyModel viewModel;

    public DataSource dataSource = DataSource.CURRENT;

    private AbstractYear getTargetYear() {
        return viewModel.targetYear;
    }

    /**
     * Lets the first snapshot keep a copy or form already restored; cleared after the first
     * refreshForm.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_periods);

        // ViewModelProvider returns the same MyModel for a recreated activity, which is how an
        // edited targetYear is kept.
        viewModel = new ViewModelProvider(this).get(MyModel.class);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_periods);

        form = findViewById(R.id.form);
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);

        createFirListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utility.ToolbarButton button = new Utility.ToolbarButton(this);
        button.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.itemButton) {
            form.submit();
            return true;
        }
        return false;
    }

    void createFirListener() {
        if (dataSource == DataSource.CURRENT) {
            final AsyncRequestID snapshotRequestID = new AsyncRequestID();
            requestID = snapshotRequestID;

            firListener = UserPreference.getInstance().preferenceReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                    if (value != null && value.exists() && requestID == snapshotRequestID) {
                        preferenceEntity = Preference.createWithDocument(value);

                        // On a fresh start targetYear is null, so the stored year is copied. After
                        // recreation with an existing copy on the first snapshot, the edited copy
                        // is kept. Every later snapshot replaces the copy with the stored year.
                        boolean reloadOptions = !(firstLoad && viewModel.targetYear != null);
                        if (reloadOptions) {
                            // Edits go to the copy, so the preference's own year changes only when
                            // onSubmit writes it.
                            viewModel.targetYear = preferenceEntity.getYear().copy();
                        }
                        refreshForm();
                        // Cleared only after refreshForm, because refreshForm also reads firstLoad
                        // to decide whether to keep a restored form.
                        firstLoad = false;
                    }
                }
            });
        }
    }

    void refreshForm() {
        boolean restoredForm = form.restore();
        // The same first-load rule as for the year: a restored form is kept only on the first
        // refresh.
        boolean reloadFormCells = !(firstLoad && restoredForm);

        if (reloadFormCells) {
            FormBuilder formBuilder = form.createBuilder();

            {
                FormSection formSection = new FormSection();

                FormCellDate dateCell = new FormCellDate();
                dateCell.identifier = "year_start";
                dateCell.iconDrawableId = R.drawable.ic_date_range_black_24dp;
                // targetYear is set before the first refresh, and later refreshes come from user
                // actions on the form that refresh built.
                dateCell.setDate(getTargetYear().start);
                dateCell.labelText = getString(R.string.year_start);
                HashMap<String,Object> userInfo = new HashMap<>();
                // The "type" value tells onAction which field a changed date cell writes back to.
                userInfo.put("type", "start");
                dateCell.userInfo = userInfo;
                formSection.addCell(dateCell);

                formBuilder.addSection(formSection);
            }

            {
                List<AbstractYear.Period> periods = getTargetYear().periods;
                int index = 0;
                if (periods.size() > 0) {
                    FormSection formSection = new FormSection();
                    formSection.identifier = "periods";

                    for (AbstractYear.Period period : periods) {
                        // Labels count from one. For example, the third period has index 2 and its
                        // label ends in " 3".
                        String cellLabel = getString(R.string.period) + " " + String.valueOf((index + 1));

                        // The first period gets neither a swipe action nor a long click, so the
                        // removal paths cannot remove it.
                        boolean canRemove = (index > 0);

                        TableCellView.SwipeAction remAction = null;

                        if (canRemove) {
                            // Periods are the only cells in this section and are added in list
                            // order, so path.row is the period's index in the list.
                            remAction = form.tableView.swipeAction();
                            remAction.deleteAction();
                            remAction.setOnSwipeListener(new TableCellView.SwipeAction.OnSwipeListener() {
                                @Override
                                public void onSwipe(TableView.Path path) {
                                    removePeriodAt(path.row);
                                }
                            });
                        }

                        FormCellDate dateCell = new FormCellDate();
                        dateCell.setDate(period.date);
                        dateCell.labelText = cellLabel;
                        dateCell.swipeAction = remAction;

                        HashMap<String,Object> userInfo = new HashMap<>();
                        userInfo.put("type", "period");
                        // The Period object itself is stored, so a date change writes into the
                        // same object held in the targetYear list.
                        userInfo.put("period", period);
                        dateCell.userInfo = userInfo;

                        if (canRemove) dateCell.longClickEnabled = true;

                        formSection.addCell(dateCell);

                        index = index + 1;
                    }
                    // When there are no periods, the section is left out entirely.
                    formBuilder.addSection(formSection);
                }
            }

            {
                FormSection formSection = new FormSection();
                FormCellAction cellAction = new FormCellAction();
                cellAction.identifier = "add_period";
                cellAction.labelText = getString(R.string.add_period);
                formSection.addCell(cellAction);
                formBuilder.addSection(formSection);
            }
        }
        form.reload();
    }

    @Override
    public void onAction(Form form, FormAction action) {
        FormCell cell = action.state;
        if (action.identifier.equals(FormCell.actionSelection())) {
            if (cell.identifierEquals("add_period")) {
                // The new period is appended and the form rebuilt. firstLoad is already false
                // after the first refresh, so the cells are always rebuilt.
                AbstractYear.Period newPeriod = getTargetYear().createPeriod();
                getTargetYear().periods.add(newPeriod);
                refreshForm();
            }
        }
        else if (action.identifier.equals(FormCell.actionLongClick())) {
            // Long click is enabled only on removable period cells, so the row is an index of at
            // least 1 in the periods list.
            final int row = cell.path.row;
            showRemoveDialog(row);
        }
        else if (action.identifier.equals(FormCell.actionChanged())) {
            // The edited date is copied into targetYear at once, so a later rebuild or submit sees
            // it.
            if (action.state instanceof FormCellDate) {
                FormCellDate dateCell = (FormCellDate) action.state;
                HashMap<String,Object> userInfo = dateCell.userInfo;
                String type = (String)userInfo.get("type");
                if (type.equals("start")) {
                    getTargetYear().start = dateCell.getDate();
                }
                else if (type.equals("period")) {
                    AbstractYear.Period period = (AbstractYear.Period)userInfo.get("period");
                    period.date = dateCell.getDate();
                }
            }
        }
    }

    @Override
    public void onSubmit(Form form) {
        Form.ValidationResult validationResult = formValidation();

        if (validationResult.success()) {
            if (dataSource == DataSource.CURRENT) {
                // The listener is removed before writing, so the snapshot of this write cannot
                // replace targetYear or rebuild the form.
                firListener.remove();
                List<Map<String,Object>> periodsMaps = new ArrayList<>();
                for (AbstractYear.Period period : getTargetYear().periods) {
                    Map<String,Object> aMap = new HashMap<>();
                    // Each period becomes a map holding only its date as a Firestore Timestamp.
                    aMap.put("date", new Timestamp(period.date));
                    periodsMaps.add(aMap);
                }

                Map<String,Object> data = new HashMap<>();
                Map<String,Object> yearDataMap = new HashMap<>();
                yearDataMap.put("start", new Timestamp( getTargetYear().start ));
                yearDataMap.put("periods", periodsMaps);
                data.put("year", yearDataMap);
                // The nested map is written as the value of the "year" field, which sets start and
                // the full periods list together. The screen closes without waiting for the write.
                preferenceEntity.document.getReference().update(data);
                finish();
            }
        } else {
            Utility.presentValidationDialog(this, validationResult);
        }
    }

    Form.ValidationResult formValidation() {
        Form.ValidationResult validationResult = form.createValidationResult();

        if (dataSource == DataSource.CURRENT) {
            // Adds a single error with the periods message when the dates are not in order.
            if (!periodsAreValid()) {
                validationResult.createError().description = getString(R.string.error_periods);
            }
        }

        return validationResult;
    }

    /**
     * Builds the dialog rows from DialogItems, so a click index maps back to an identifier through
     * the same list.
     */
    void showRemoveDialog(final int row) {
        List<DialogItem> items = new ArrayList<>();

        DialogItem dialogItem = new DialogItem();
        dialogItem.identifier = "remove";
        dialogItem.title = getString(R.string.remove);

        items.add(dialogItem);

        List<String> titles = new ArrayList<>();
        for (DialogItem item : items) {
            titles.add(item.title);
        }
        final String[] itemTitles = titles.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(itemTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignores a click index outside the item list.
                if (which < items.size()) {
                    DialogItem item = items.get(which);
                    if (item.identifier.equals("remove")) {
                        removePeriodAt(row);
                    }
                }
            }
        });
        builder.show();
    }

    void removePeriodAt(int row) {
        // A row beyond the list is ignored.
        if (row < getTargetYear().periods.size()) {
            getTargetYear().periods.remove(row);
            refreshForm();
        }
    }

    /**
     * The first period must come after the year start, and each period after the one before it. An
     * empty list is invalid. Equal dates fail because compareTo returns 0. For example, a start of
     * Sep 1 with periods Sep 10 and Jan 15 passes, while periods Jan 15 and Jan 10 fail at the
     * second one.
     */
    boolean periodsAreValid() {
        List<AbstractYear.Period> periods = getTargetYear().periods;
        if (periods.size() > 0) {
            boolean periodsAreValid = true;
            Date lastDate = getTargetYear().start;
            for (int index = 0 ; index < periods.size() ; index++) {
                AbstractYear.Period period = periods.get(index);
                if (lastDate.compareTo(period.date) >= 0) {
                    periodsAreValid = false;
                    break;
                }
                lastDate = period.date;
            }
            return periodsAreValid;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The registration is removed here as well, since onSubmit only removes it on a successful
        // save.
        if (firListener != null) {
            firListener.remove();
        }
    }
}
