package app.studente.android.task;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.cell.FormCellExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The task editor (TaskActivity) as the diary opens it: add, edit, reminder, + Category / + Tag,
 * delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskEditorJobsTest {

    String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signedInUser("Ada", "Math", "History");
    }

    static TaskActivity open(Intent intent) {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The row of this form cell, scrolled into view. */
    static View row(TaskActivity activity, FormCell cell) {
        layoutTall(activity.getWindow().getDecorView());
        View row = activity.form.cellViewFor(cell).itemView;
        return row;
    }

    /** Lays the window out tall enough that every row of the form is built. */
    static void layoutTall(View root) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        idle();
    }

    static FormCell expander(TaskActivity activity) {
        for (FormCell cell : activity.form.builder.cells()) {
            if (cell instanceof FormCellExpander) {
                return cell;
            }
        }
        throw new AssertionError("no organizer section");
    }

    static View row(TaskActivity activity, String id) {
        return row(activity, activity.form.builder.findCellById(id));
    }

    /** Taps the chip with this text in a tabs cell (category, tags). */
    static void tapTab(TaskActivity activity, String id, String text) {
        RecyclerView strip = row(activity, id).findViewById(R.id.recyclerView);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            strip.scrollToPosition(i);
            strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 480, 100);
            RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(i);
            List<String> texts = texts(holder.itemView);
            if (texts.contains(text)) {
                View chip = ((ViewGroup) holder.itemView).getChildAt(0);
                (chip instanceof Chip ? chip : holder.itemView.findViewById(R.id.button)).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + text + " in " + id);
    }

    /** Picks a date in the DatePickerDialog just shown. */
    static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void typeInto(View row, String text) {
        ((EditText) row.findViewById(R.id.editText)).setText(text);
    }

    static void save(TaskActivity activity) {
        MaterialToolbar toolbar = activity.findViewById(R.id.innerToolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static DocumentSnapshot doc(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult();
    }

    static List<DocumentSnapshot> all(String collection) {
        return FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments();
    }

    static String monthId(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1);
    }

    static Calendar midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c;
    }

    /** The texts of the diary, in its 30-day list view. */
    static List<String> diaryList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.listButton).performClick();
        idle();
        View root = home.getWindow().getDecorView();
        layoutTall(root);
        return texts(root);
    }

    @Test
    public void addATaskFromTheDiary() throws Exception {
        Map<String, Object> tag = new HashMap<>();
        tag.put("name", "Exam");
        tag.put("owner", uid);
        FirebaseFirestore.getInstance().collection("tags").document("t1").set(tag);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        Date proposed = (Date) intent.getSerializableExtra(TaskActivity.PROPOSED_DATE_ARG);
        assertEquals(midnight(0).getTime(), proposed);

        // A test in Math with a tag, organizer values and a due date tomorrow.
        TaskActivity activity = open(intent);
        tapTab(activity, "category", "Test");
        row(activity, "subject").performClick();
        idle();
        AlertDialog subjects = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("History", "Math", activity.getString(R.string.subject_none)),
                texts(subjects.getListView()));
        shadowOf(subjects.getListView()).performItemClick(1);
        idle();
        typeInto(row(activity, "text"), "Chapter 4");
        tapTab(activity, "tags", "Exam");
        row(activity, expander(activity)).performClick();
        idle();
        ViewGroup priorities = row(activity, "priority").findViewById(R.id.toggleGroup);
        priorities.getChildAt(2).performClick();
        row(activity, "time_required").performClick();
        idle();
        NumberPicker hours = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getDialog().findViewById(R.id.pickerHour);
        hours.setValue(2);
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 2);
        RecyclerView strip = row(activity, "organizer_schedule").findViewById(R.id.recyclerView);
        strip.getChildAt(strip.getChildCount() - 3).performClick();
        Calendar tomorrow = midnight(1);
        row(activity, "date").performClick();
        pickDate(tomorrow);
        save(activity);
        assertTrue(activity.isFinishing());

        DocumentSnapshot test = all("tasks").get(0);
        assertEquals(uid, test.getString("owner"));
        assertEquals("school", test.getString("type"));
        assertEquals("test", test.getString("category"));
        assertEquals("Chapter 4", test.getString("text"));
        assertEquals("Math", ((DocumentReference) test.get("subject")).get().getResult().getString("name"));
        assertEquals(Arrays.asList(FirebaseFirestore.getInstance().document("tags/t1")), test.get("tags"));
        assertEquals(Boolean.TRUE, test.getBoolean("organizer"));
        assertEquals(100L, (long) test.getLong("priority"));
        // 2 hours in the picker, the default 30 minutes kept.
        assertEquals(9000L, (long) test.getLong("timeRequired"));
        assertEquals(Arrays.asList(1L, 2L), test.get("days"));
        assertEquals(Boolean.FALSE, test.getBoolean("done"));
        assertEquals(tomorrow.getTime(), test.getTimestamp("date").toDate());
        assertFalse(test.contains("title"));
        DocumentSnapshot month = doc("data_users/" + uid + "/month_tasks/" + monthId(tomorrow.getTime()));
        assertEquals("user-test", month.getString("tasks." + test.getId() + ".type"));
        assertEquals(tomorrow.getTime(), month.getTimestamp("tasks." + test.getId() + ".date").toDate());

        // A note with a title, on the proposed day.
        activity = open(intent);
        tapTab(activity, "category", "Note");
        typeInto(row(activity, "title"), "Trip");
        typeInto(row(activity, "text"), "Bring the form");
        save(activity);
        assertEquals(2, all("tasks").size());
        DocumentSnapshot note = all("tasks").get(0).getId().equals(test.getId()) ? all("tasks").get(1) : all("tasks").get(0);
        assertEquals("note", note.getString("type"));
        assertEquals("Trip", note.getString("title"));
        assertFalse(note.contains("subject"));
        assertFalse(note.contains("organizer"));
        assertEquals(proposed, note.getTimestamp("date").toDate());

        List<String> diary = diaryList();
        assertTrue(diary.toString(), diary.contains("Chapter 4"));
        assertTrue(diary.toString(), diary.contains("Bring the form"));
    }
}
