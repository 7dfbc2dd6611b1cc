/*
 * Drives the task editor, TaskActivity, under Robolectric the way the diary opens it, then checks
 * what Firestore holds. That covers the tasks collection, the per-month summary under
 * data_users/<uid>/month_tasks, user_reminders, categories and tags, plus the alarms and
 * NotificationsDb entries a reminder adds. Helpers lay the window out tall so the form's
 * RecyclerView binds every row, find rows by cell id, tap chips in tab strips, answer the date and
 * time pickers, and save through the toolbar item. Each step ends in idle() so Firestore callbacks
 * and posted work finish before anything is read. diaryList opens a fresh HomeActivity to check
 * what the diary lists after a change.
 */
package app.studente.android.task;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.settings.categories.CategoryActivity;
import app.studente.android.home.settings.tags.TagActivity;
import app.studente.android.notifications.NotificationsDb;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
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
        // The subject names become the user's subjects; the subject dialog lists them sorted, with
        // the none entry last, as the tests assert.
        uid = TestSupport.signedInUser("Ada", "Math", "History");
    }

    static TaskActivity open(Intent intent) {
        // setup() runs create, start and resume; the idle() after it lets the form load its
        // Firestore data.
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The row of this form cell, scrolled into view. */
    static View row(TaskActivity activity, FormCell cell) {
        // The window is laid out first so the cell's view holder is bound before cellViewFor is
        // asked for it.
        layoutTall(activity.getWindow().getDecorView());
        View row = activity.form.cellViewFor(cell).itemView;
        return row;
    }

    /** Lays the window out tall enough that every row of the form is built. */
    static void layoutTall(View root) {
        idle();
        // An exact 480 by 4000 pixel measure, tall enough that the RecyclerView binds every form
        // row without scrolling.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        idle();
    }

    static FormCell expander(TaskActivity activity) {
        // The first FormCellExpander found is the organizer section; clicking its row reveals
        // priority, time required and schedule.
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
        // For each position the strip is scrolled, measured and laid out at 480 by 100, because
        // findViewHolderForAdapterPosition only finds bound holders and would otherwise return
        // null.
        RecyclerView strip = row(activity, id).findViewById(R.id.recyclerView);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            strip.scrollToPosition(i);
            strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 480, 100);
            RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(i);
            List<String> texts = texts(holder.itemView);
            if (texts.contains(text)) {
                // The item's R.id.button is clicked if it has one, otherwise its first child (a
                // Chip, as editATaskFromItsRow shows).
                View button = holder.itemView.findViewById(R.id.button);
                (button != null ? button : ((ViewGroup) holder.itemView).getChildAt(0)).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + text + " in " + id);
    }

    /** Picks a date in the DatePickerDialog just shown. */
    static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based like Calendar.MONTH, so the fields pass straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour scale; pickTime(18, 0) means six in the evening.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void typeInto(View row, String text) {
        ((EditText) row.findViewById(R.id.editText)).setText(text);
    }

    static void save(TaskActivity activity) {
        MaterialToolbar toolbar = activity.findViewById(R.id.innerToolbar);
        // The save item's handler is called directly with the toolbar's own menu item, as a tap on
        // it would.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
    }

    /**
     * Collects texts depth-first, a view's own text before its children's; EditText and Chip are
     * TextViews, so typed text and chip labels are included.
     */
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
        // getResult is read at once, so callers must idle() first for the read to have completed.
        return FirebaseFirestore.getInstance().document(path).get().getResult();
    }

    static List<DocumentSnapshot> all(String collection) {
        return FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments();
    }

    static String monthId(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar months are zero-based, hence the + 1: a date in March gives "<year>_3", the
        // month summary document's id.
        return c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1);
    }

    static Calendar midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.setTime(TestSupport.day(daysFromToday));
        return c;
    }

    /** The texts of the diary, in its 30-day list view. */
    static List<String> diaryList() {
        // A fresh HomeActivity each call; listButton switches to the list view, and texts are
        // gathered from the whole laid-out window.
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
        // An "Exam" tag owned by the user, so the editor's tags strip offers it.
        Map<String, Object> tag = new HashMap<>();
        tag.put("name", "Exam");
        tag.put("owner", uid);
        FirebaseFirestore.getInstance().collection("tags").document("t1").set(tag);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        // The add button proposes today at midnight, carried as a Date extra.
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
        // Item 1 of the sorted list [History, Math, none] is Math.
        shadowOf(subjects.getListView()).performItemClick(1);
        idle();
        typeInto(row(activity, "text"), "Chapter 4");
        tapTab(activity, "tags", "Exam");
        // Expanding the organizer section builds the priority, time_required and
        // organizer_schedule rows used next.
        row(activity, expander(activity)).performClick();
        idle();
        ViewGroup priorities = row(activity, "priority").findViewById(R.id.toggleGroup);
        // The third toggle; the stored priority is asserted below as 100.
        priorities.getChildAt(2).performClick();
        row(activity, "time_required").performClick();
        idle();
        // The time-required picker is a DialogFragment, here the only fragment.
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand.
        NumberPicker hours = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getDialog().findViewById(R.id.pickerHour);
        hours.setValue(2);
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 2);
        RecyclerView strip = row(activity, "organizer_schedule").findViewById(R.id.recyclerView);
        // The third-from-last chip of the schedule strip; the stored days are asserted below.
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
        // The month summary is keyed by the due date's month and records the task under tasks.<id>
        // with type "user-test".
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
        // Collection order is not fixed, so the note is whichever of the two documents is not the
        // test.
        DocumentSnapshot note = all("tasks").get(0).getId().equals(test.getId()) ? all("tasks").get(1) : all("tasks").get(0);
        assertEquals("note", note.getString("type"));
        assertEquals("Trip", note.getString("title"));
        assertFalse(note.contains("subject"));
        assertFalse(note.contains("organizer"));
        // No date was picked, so the note keeps the proposed midnight.
        assertEquals(proposed, note.getTimestamp("date").toDate());

        List<String> diary = diaryList();
        assertTrue(diary.toString(), diary.contains("Chapter 4"));
        assertTrue(diary.toString(), diary.contains("Bring the form"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void priorityLabelReadsWholeOnAPhone() {
        // The "w360dp-h640dp" qualifier gives a phone-sized screen; the label must fit on one line
        // at that width.
        TaskActivity activity = open(newTaskIntent(midnight(0)));
        row(activity, expander(activity)).performClick();
        View priority = row(activity, "priority");
        // The screen's own width, in place of layoutTall's.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 4000);
        TextView label = priority.findViewById(R.id.label1);
        assertEquals("Priority", label.getText().toString());
        // One line means the label was not wrapped.
        assertEquals(1, label.getLineCount());
    }

    static Intent newTaskIntent(Calendar day) {
        // As DiaryPagesFragment.handleAdd.
        return new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra(TaskActivity.PROPOSED_DATE_ARG, day.getTime());
    }

    static Intent editIntent(String taskId) {
        // As DiaryEventsView.didSelectCell.
        return new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra(TaskActivity.EDIT_ARG, true)
                .putExtra(TaskActivity.TASK_PATH_ARG, "tasks/" + taskId);
    }

    /** Adds a task in the editor and returns its id. */
    static String addTask(Calendar day, String category, String text) {
        // Records the existing ids so the one new id can be found, whatever order the collection
        // returns.
        List<String> before = new ArrayList<>();
        for (DocumentSnapshot task : all("tasks")) {
            before.add(task.getId());
        }
        TaskActivity activity = open(newTaskIntent(day));
        tapTab(activity, "category", category);
        typeInto(row(activity, "text"), text);
        save(activity);
        for (DocumentSnapshot task : all("tasks")) {
            if (!before.contains(task.getId())) {
                return task.getId();
            }
        }
        throw new AssertionError("no task added");
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    static Date at(Calendar day, int hour, int minute) {
        // Cloned so the caller's day is not changed; seconds and milliseconds are kept as they are
        // in day.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    @Test
    public void editATaskFromItsRow() {
        Calendar today = midnight(0);
        TaskActivity activity = open(newTaskIntent(today));
        row(activity, "subject").performClick();
        idle();
        // Item 1 is Math; choosing a subject for homework is enough for organizer to be stored as
        // true, with no expander tap.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        typeInto(row(activity, "text"), "Read p. 10");
        save(activity);
        DocumentSnapshot stored = all("tasks").get(0);
        String id = stored.getId();
        assertEquals(Boolean.TRUE, stored.getBoolean("organizer"));

        // The form shows what is stored.
        activity = open(editIntent(id));
        assertEquals(activity.getString(R.string.edit_task), activity.getSupportActionBar().getTitle());
        RecyclerView tabs = row(activity, "category").findViewById(R.id.recyclerView);
        // Adapter position 0 of the category strip is the Homework chip, which must be checked for
        // the stored category.
        Chip homework = (Chip) ((ViewGroup) tabs.findViewHolderForAdapterPosition(0).itemView).getChildAt(0);
        assertEquals(activity.getString(R.string.category_homework), homework.getText().toString());
        assertTrue(homework.isChecked());
        assertTrue(texts(row(activity, "subject")).contains("Math"));
        assertEquals("Read p. 10", ((EditText) row(activity, "text").findViewById(R.id.editText)).getText().toString());
        assertTrue(texts(row(activity, "reminder")).contains(activity.getString(R.string.reminder_none)));

        // Now a note, in a later month: subject and organizer fields go, the month entry moves.
        tapTab(activity, "category", activity.getString(R.string.category_note));
        typeInto(row(activity, "title"), "Reading");
        // 40 days ahead always crosses at least one month end, since no month has more than 31
        // days, so the month entry must move.
        Calendar later = midnight(40);
        row(activity, "date").performClick();
        pickDate(later);
        save(activity);

        DocumentSnapshot task = doc("tasks/" + id);
        assertEquals("note", task.getString("type"));
        assertEquals("note", task.getString("category"));
        assertEquals("Reading", task.getString("title"));
        assertEquals("Read p. 10", task.getString("text"));
        assertEquals(later.getTime(), task.getTimestamp("date").toDate());
        // Fields that belong to homework and the organizer are removed when the task becomes a
        // note, not left stale.
        for (String gone : new String[]{"subject", "organizer", "timeRequired", "priority", "days"}) {
            assertFalse(gone, task.contains(gone));
        }
        assertEquals(Boolean.FALSE, task.getBoolean("done"));
        // Editing keeps the original added timestamp, both on the task and in the new month entry.
        assertEquals(stored.getTimestamp("added"), task.getTimestamp("added"));
        String months = "data_users/" + uid + "/month_tasks/";
        assertFalse(doc(months + monthId(today.getTime())).contains("tasks." + id));
        DocumentSnapshot month = doc(months + monthId(later.getTime()));
        assertEquals(month.getReference(), task.get("month_data"));
        assertEquals("user-note", month.getString("tasks." + id + ".type"));
        assertEquals(stored.getTimestamp("added"), month.getTimestamp("tasks." + id + ".added"));
    }

    @Test
    public void setChangeAndRemoveAReminder() {
        Calendar day = midnight(2);
        TaskActivity activity = open(newTaskIntent(day));
        typeInto(row(activity, "text"), "Essay");
        // The reminder row opens a date picker and then a time picker.
        row(activity, "reminder").performClick();
        idle();
        pickDate(day);
        pickTime(9, 30);
        save(activity);

        String id = all("tasks").get(0).getId();
        List<DocumentSnapshot> reminders = all("user_reminders");
        assertEquals(1, reminders.size());
        DocumentSnapshot first = reminders.get(0);
        assertEquals(uid, first.getString("owner"));
        assertEquals(at(day, 9, 30), first.getTimestamp("date").toDate());
        assertEquals(doc("tasks/" + id).getReference(), first.get("task"));
        assertEquals(first.getReference(), doc("tasks/" + id).get("reminder"));
        // Scheduling locally stores an entry named "user_" + the reminder document id, plus one
        // alarm at the chosen time.
        assertNotNull(NotificationsDb.getInstance().findEntry("user_" + first.getId()));
        assertEquals(1, alarms().size());
        assertEquals(at(day, 9, 30).getTime(), alarms().get(0).getTriggerAtMs());

        // Edit: the old reminder and its alarm give way to a new one.
        activity = open(editIntent(id));
        row(activity, "reminder").performClick();
        idle();
        // With a reminder set, item 0 of the reminder menu picks a new time; item 1, used further
        // down, removes it.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        pickDate(day);
        pickTime(18, 0);
        save(activity);
        reminders = all("user_reminders");
        assertEquals(1, reminders.size());
        DocumentSnapshot second = reminders.get(0);
        // Changing the reminder creates a new document rather than updating the old one, and the
        // old local entry and alarm are removed.
        assertNotEquals(first.getId(), second.getId());
        assertEquals(at(day, 18, 0), second.getTimestamp("date").toDate());
        assertEquals(second.getReference(), doc("tasks/" + id).get("reminder"));
        assertNull(NotificationsDb.getInstance().findEntry("user_" + first.getId()));
        assertNotNull(NotificationsDb.getInstance().findEntry("user_" + second.getId()));
        assertEquals(1, alarms().size());
        assertEquals(at(day, 18, 0).getTime(), alarms().get(0).getTriggerAtMs());

        // Remove: nothing is left.
        activity = open(editIntent(id));
        row(activity, "reminder").performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        assertTrue(texts(row(activity, "reminder")).contains(activity.getString(R.string.reminder_none)));
        save(activity);
        assertEquals(0, all("user_reminders").size());
        assertFalse(doc("tasks/" + id).contains("reminder"));
        assertEquals(0, NotificationsDb.getInstance().getEntries().size());
        assertEquals(0, alarms().size());
    }

    @Test
    public void addACategoryAndATagFromTheEditor() {
        TaskActivity activity = open(newTaskIntent(midnight(0)));
        // The strip's last chip, labelled with R.string.category, opens CategoryActivity rather
        // than selecting a category.
        tapTab(activity, "category", activity.getString(R.string.category));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        CategoryActivity categoryActivity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        layoutTall(categoryActivity.getWindow().getDecorView());
        ((EditText) categoryActivity.findViewById(R.id.editText)).setText("Lab");
        MaterialToolbar toolbar = categoryActivity.findViewById(R.id.innerToolbar);
        categoryActivity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
        assertTrue(categoryActivity.isFinishing());
        // The new category appears in the editor's strip without reopening the editor.
        assertTrue(texts(row(activity, "category")).contains("Lab"));

        tapTab(activity, "tags", activity.getString(R.string.tag));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());
        TagActivity tagActivity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        layoutTall(tagActivity.getWindow().getDecorView());
        ((EditText) tagActivity.findViewById(R.id.editText)).setText("Group");
        toolbar = tagActivity.findViewById(R.id.innerToolbar);
        tagActivity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
        assertTrue(texts(row(activity, "tags")).contains("Group"));

        tapTab(activity, "category", "Lab");
        tapTab(activity, "tags", "Group");
        typeInto(row(activity, "text"), "Titration");
        save(activity);
        DocumentSnapshot task = all("tasks").get(0);
        // A custom category leaves category null and points categoryCustom at the categories
        // document.
        assertNull(task.get("category"));
        assertEquals(all("categories").get(0).getReference(), task.get("categoryCustom"));
        assertEquals(Arrays.asList(all("tags").get(0).getReference()), task.get("tags"));
        DocumentSnapshot month = doc("data_users/" + uid + "/month_tasks/" + monthId(new Date()));
        // Tasks with a custom category are summarized as "user-task".
        assertEquals("user-task", month.getString("tasks." + task.getId() + ".type"));
    }

    @Test
    public void subjectDialogListensAgainAfterARotationAndStopsWhenClosed() throws Exception {
        // Firestore's private registrations list is read by reflection, so the number of active
        // listeners can be compared before and after.
        Field field = FirebaseFirestore.class.getDeclaredField("registrations");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(FirebaseFirestore.getInstance());
        int before = listeners.size();
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class,
                newTaskIntent(midnight(0))).setup();
        row(controller.get(), "subject").performClick();
        idle();
        // recreate() stands in for a rotation; the reopened dialog still lists the subjects, so it
        // has listened again.
        controller.recreate();
        idle();
        AlertDialog subjects = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("History", "Math", controller.get().getString(R.string.subject_none)),
                texts(subjects.getListView()));
        subjects.dismiss();
        controller.pause().stop().destroy();
        idle();
        // An equal count means every listener the editor and its dialog added has been removed.
        assertEquals(before, listeners.size());
    }

    @Test
    public void deleteATaskNeedsAConnection() {
        Calendar today = midnight(0);
        // Both tasks fall on today, so they share one month summary document.
        String keep = addTask(today, "Homework", "Keep me");
        String drop = addTask(today, "Oral test", "Drop me");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored for the online half.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the editor treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline: the delete is refused with the alert, and the task stays.
        TaskActivity activity = open(editIntent(drop));
        row(activity, "delete").performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming offline shows a second dialog with the connection-required message instead of
        // deleting.
        assertNotSame(confirm, alert);
        assertEquals(activity.getString(R.string.connection_required_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(doc("tasks/" + drop).exists());

        // Online: confirmed, the task is gone and the diary lists only the other one.
        alert.dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        row(activity, "delete").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(doc("tasks/" + drop).exists());
        assertTrue(doc("tasks/" + keep).exists());
        DocumentSnapshot month = doc("data_users/" + uid + "/month_tasks/" + monthId(today.getTime()));
        assertFalse(month.contains("tasks." + drop));
        assertTrue(month.contains("tasks." + keep));
        List<String> diary = diaryList();
        assertTrue(diary.toString(), diary.contains("Keep me"));
        assertFalse(diary.toString(), diary.contains("Drop me"));
    }
}
