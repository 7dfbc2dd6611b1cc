/*
 * Robolectric tests that build a Form in a themed AppCompatActivity, or in a themed context with
 * no activity, describe its content with a FormBuilder, sections and cells, call reload and run
 * the main looper, then check both the cell views and the cell objects. showForm stores the
 * activity and form in fields and records every reported FormAction in actions; one test replaces
 * that listener with its own. validate reads the "name" cell back through the builder to decide
 * the result. The tests cover a text field and date row with validation, building with no
 * activity, an expander showing and hiding cells, and single tab selection.
 */
package net.selvirix.android.wfform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import net.selvirix.android.wfform.action.FormActionExpand;
import net.selvirix.android.wfform.cell.FormCellDate;
import net.selvirix.android.wfform.cell.FormCellExpander;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.cell.FormCellLabel;
import net.selvirix.android.wfform.cell.FormCellTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A Form built and validated the way the app's editors (TagActivity, TaskActivity) do it. A plain
 * Application: the library needs nothing of the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormTest {

    private AppCompatActivity activity;
    private Form form;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<FormAction> actions = new ArrayList<>();

    private void showForm() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(app.studente.android.R.style.AppTheme);
        activity = controller.setup().get();
        form = new Form(activity);
        // Each action is appended, so the most recent one is the last element.
        form.setOnActionListener((form, action) -> actions.add(action));
        activity.setContentView(form, new ViewGroup.LayoutParams(320, 460));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * identifier and labelText are the same string, so assertRowsInOrder can identify rows by the
     * text in their title label.
     */
    private static FormCellLabel label(String identifier) {
        FormCellLabel cell = new FormCellLabel();
        cell.identifier = identifier;
        cell.labelText = identifier;
        return cell;
    }

    /** As TagActivity.formValidation: the name is required. */
    private static Form.ValidationResult validate(Form form) {
        Form.ValidationResult result = form.createValidationResult();
        FormCellField nameCell = form.builder.findCellById("name");
        // An empty field yields null here and a failing result; once the field holds "Anna" the
        // same check passes.
        if (nameCell.optionalText() == null) {
            // Built from the cell's name, giving "Name is required" for the cell configured below.
            result.createError().description = nameCell.name + " is required";
        }
        return result;
    }

    @Test
    public void showsAFieldAndADateAndReportsAnEmptyRequiredField() {
        showForm();
        List<Form.ValidationResult> results = new ArrayList<>();
        // Results are collected in submit order, so index 0 is the first submit and index 1 the
        // second.
        form.setOnSubmitListener(form -> results.add(validate(form)));

        FormBuilder builder = form.createBuilder();
        FormSection section = new FormSection();
        FormCellField name = new FormCellField();
        name.identifier = "name";
        name.name = "Name";
        name.hintText = "Name";
        section.addCell(name);
        FormCellDate date = new FormCellDate();
        date.identifier = "date";
        date.labelText = "Due";
        date.setDate(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime());
        section.addCell(date);
        builder.addSection(section);
        form.reload();
        idle();

        EditText field = form.cellViewFor(name).itemView.findViewById(R.id.editText);
        assertEquals("Name", field.getHint().toString());
        TextView dateTitle = form.cellViewFor(date).itemView.findViewById(R.id.titleLabel);
        TextView dateValue = form.cellViewFor(date).itemView.findViewById(R.id.subtitleLabel);
        assertEquals("Due", dateTitle.getText().toString());
        assertEquals("March 5, 2024", dateValue.getText().toString());
        // The date row must start at or below the name row's bottom edge.
        assertTrue(form.cellViewFor(date).itemView.getTop() >= form.cellViewFor(name).itemView.getBottom());

        // Next on the keyboard is left to the default handling, which moves the focus on.
        field.requestFocus();
        // The field is expected to lose focus, so the form does not consume the next action
        // itself.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(field.isFocused());

        form.submit();
        assertFalse(results.get(0).success());
        assertEquals("Name is required", results.get(0).errors.get(0).description);

        // Typing goes into the cell, so the next validation passes.
        field.setText("Anna");
        form.submit();
        assertTrue(results.get(1).success());
        // findCellById returns the same cell object, and its text now holds what was typed.
        assertEquals("Anna", ((FormCellField) builder.findCellById("name")).text);

        // A view last built with a short limit, rebuilt for a longer text, keeps all of it.
        name.maxLength = 4;
        form.reloadCells(Arrays.asList(name));
        name.maxLength = null;
        name.text = "Anna Maria";
        form.reloadCells(Arrays.asList(name));
        assertEquals("Anna Maria", name.text);
        assertEquals("Anna Maria", field.getText().toString());
    }

    @Test
    public void formBuildsOutsideAnAppCompatActivity() {
        // As in a layout preview: a themed context with no activity behind it.
        form = new Form(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), app.studente.android.R.style.AppTheme));
        // restore reports false before any builder exists and true once one with a section has
        // been created.
        assertFalse(form.restore());
        FormSection section = new FormSection();
        section.addCell(label("title"));
        form.createBuilder().addSection(section);
        assertTrue(form.restore());
        form.reload();
        // The label's row and the section's footer.
        assertEquals(2, form.tableView.getAdapter().getItemCount());
    }

    @Test
    public void expanderShowsAndHidesItsCellsInPlace() {
        showForm();
        // As TaskActivity's organizer section: the expander shows or hides the cells under it.
        form.setOnActionListener((form, action) -> {
            if (action.identifier.equals(FormCellExpander.actionExpand())) {
                // The cells are listed time before priority, yet they appear as priority then
                // time, so the rows follow their order in the section.
                List<FormCell> cells = Arrays.asList(form.builder.findCellById("time"), form.builder.findCellById("priority"));
                if (((FormActionExpand) action).expanded) form.showCells(cells);
                else form.hideCells(cells);
            }
        });
        FormBuilder builder = form.createBuilder();
        FormSection top = new FormSection();
        top.addCell(label("title"));
        builder.addSection(top);
        // A hidden section ahead of the organizer is not counted by the table.
        FormSection hiddenSection = new FormSection();
        // This section comes before the organizer; the row positions asserted later must not count
        // it.
        hiddenSection.hidden = true;
        hiddenSection.addCell(label("hidden"));
        builder.addSection(hiddenSection);
        FormSection organizer = new FormSection();
        FormCellExpander expander = new FormCellExpander();
        expander.labelText = "Organizer";
        organizer.addCell(expander);
        for (String id : new String[]{"priority", "time"}) {
            FormCellLabel cell = label(id);
            // priority and time start hidden, so neither has a view until the expander is tapped.
            cell.hidden = true;
            organizer.addCell(cell);
        }
        organizer.addCell(label("schedule"));
        builder.addSection(organizer);
        form.reload();
        idle();
        assertNull(form.cellViewFor(builder.findCellById("priority")));

        // The first tap expands and the second collapses, each reporting an expand action to the
        // listener above.
        form.cellViewFor(expander).itemView.performClick();
        idle();
        assertRowsInOrder("title", "expander", "priority", "time", "schedule");

        form.cellViewFor(expander).itemView.performClick();
        idle();
        assertNull(form.cellViewFor(builder.findCellById("time")));
        assertRowsInOrder("title", "expander", "schedule");
    }

    /** The cells shown, top to bottom, by their labels (the expander as "expander"). */
    private void assertRowsInOrder(String... labels) {
        List<String> shown = new ArrayList<>();
        RecyclerView table = form.tableView;
        for (int i = 0; i < table.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            // Header and footer holders fail this check, and so would a null holder for an unlaid
            // position, so only cell rows are collected.
            if (holder instanceof FormCellView) {
                TextView title = holder.itemView.findViewById(R.id.titleLabel);
                // The expander's layout has no titleLabel, so it is recorded as "expander".
                shown.add(title != null ? title.getText().toString() : "expander");
            }
        }
        assertEquals(Arrays.asList(labels), shown);
    }

    @Test
    public void tappingATabSelectsOnlyThatTab() {
        showForm();
        FormBuilder builder = form.createBuilder();
        FormSection section = new FormSection();
        FormCellTabs category = new FormCellTabs();
        category.identifier = "category";
        for (String text : new String[]{"Homework", "Test", "Note"}) {
            FormCellTabs.Tab tab = new FormCellTabs.Tab();
            tab.text = text;
            category.tabs.add(tab);
        }
        // As TaskActivity's category cell: one tab selected at a time.
        category.selectedIndexes = Arrays.asList(0);
        section.addCell(category);
        builder.addSection(section);
        form.reload();
        idle();

        RecyclerView strip = form.cellViewFor(category).itemView.findViewById(R.id.recyclerView);
        // Each child of the strip is a ViewGroup whose first child is the tab's Chip.
        Chip third = (Chip) ((ViewGroup) strip.getChildAt(2)).getChildAt(0);
        assertEquals("Note", third.getText().toString());
        third.performClick();
        idle();

        // After the tap the selection is replaced rather than extended, leaving only index 2 in
        // the list and only the third chip checked.
        assertEquals(Arrays.asList(2), category.selectedIndexes);
        for (int i = 0; i < 3; i++) {
            Chip chip = (Chip) ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
            assertEquals(i == 2, chip.isChecked());
        }
        // The tap must also report a tab-changed action, and it must be the latest one recorded.
        assertEquals(FormCellTabs.actionTabChanged(), actions.get(actions.size() - 1).identifier);
    }
}
