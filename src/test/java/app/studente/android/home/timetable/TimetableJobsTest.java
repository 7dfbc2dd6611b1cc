/*
 * Robolectric tests that run the timetable section the way a user does and then check both the
 * Firestore documents and the grid's cells. Before each test, `setUp` signs a user in, finds that
 * user's two subjects by name and seeds two timetables; each test may then seed events and pick a
 * current timetable before it opens HomeActivity. The private steps build documents in the shape
 * the screens save them, send touches to the grid, and drive form cells, pickers, tabs and the
 * toolbar. The fields `db`, `uid`, the four references and the `added` clock are shared by the
 * steps within one test.
 */
package app.studente.android.home.timetable;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.timetable.editor.TimetableEditActivity;
import app.studente.android.home.timetable.editor.TimetableEditor;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.cell.FormCellTabs;
import net.selvirix.android.wfform.cell.FormCellTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The timetable jobs: the weekly grid of HomeActivity's Timetable section, adding an event from a
 * free slot or the toolbar, the event form, and the timetables editor.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every cell of the forms to be laid out.
@Config(qualifiers = "w360dp-h1200dp")
public class TimetableJobsTest {

    /**
     * The Firestore instance from `setUp`; every seeding step and every check reads or writes
     * through it.
     */
    private FirebaseFirestore db;
    /**
     * The signed-in user's id. It is stored as `owner` on every seeded document and is the id of
     * the preferences document that `select` writes.
     */
    private String uid;
    /** "Morning": 08:00-14:00, week to Friday. "Long": 08:00-16:00, week to Saturday. */
    private DocumentReference morning;
    private DocumentReference longWeek;
    /**
     * Filled in `setUp` by matching on subject name; `history` gets whichever subject is not named
     * "Math".
     */
    private DocumentReference math;
    private DocumentReference history;
    /** Seeded documents are added a second apart, in call order. */
    private long added = System.currentTimeMillis();

    /**
     * Runs before each test, so every test starts with the same user, the two subjects and the two
     * timetables.
     */
    @Before
    public void setUp() {
        // The reset comes first so that all the documents below are created on top of the state it
        // leaves.
        TestSupport.reset();
        uid = TestSupport.signedInUser("Ada", "Math", "History");
        db = FirebaseFirestore.getInstance();
        // Any subject not named "Math" is stored as `history`, so this loop assumes that
        // `signedInUser` created exactly these two subjects.
        for (DocumentSnapshot subject : db.collection("subjects").get().getResult().getDocuments()) {
            if ("Math".equals(subject.getString("name"))) math = subject.getReference();
            else history = subject.getReference();
        }
        // Times are seconds from midnight: 8 * 3600 = 28800 is 08:00 and 14 * 3600 = 50400 is
        // 14:00. Days count from Monday as 0, so a weekEnd of 4 is Friday, which gives the five
        // day columns the grid test expects.
        morning = timetable("Morning", 8 * 3600, 14 * 3600, 4);
        // A weekEnd of 5 is Saturday. That gives the six day columns checked after this timetable
        // is chosen.
        longWeek = timetable("Long", 8 * 3600, 16 * 3600, 5);
    }

    // ###############
    // STEPS
    // ###############

    /** A timetable as TimetableEditActivity saves it. */
    private DocumentReference timetable(String name, int start, int end, int weekEnd) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("timeStart", start);
        data.put("timeEnd", end);
        data.put("weekEnd", weekEnd);
        data.put("owner", uid);
        // `added` moves forward before it is used, so the first seeded document is one second past
        // the start value, the next is two seconds past, and so on. Because "Long" is added after
        // "Morning", it carries the later timestamp.
        data.put("added", new com.google.firebase.Timestamp(new java.util.Date(added += 1000)));
        // `getResult()` is read straight away without waiting, and a Task that has not finished
        // throws here. The step therefore relies on the add having completed when it returns.
        return db.collection("timetables").add(data).getResult();
    }

    /** An event as TimetableEventActivity saves it. */
    private DocumentReference event(DocumentReference timetable, DocumentReference subject, int weekDay,
                                    int start, int end, String subtitle) {
        Map<String, Object> data = new HashMap<>();
        data.put("subject", subject);
        data.put("subtitle", subtitle);
        // weekDay uses the same Monday-as-0 count, so 2 is Wednesday. The grid test turns that
        // into the third column.
        data.put("weekDay", weekDay);
        data.put("timeStart", start);
        data.put("timeEnd", end);
        data.put("owner", uid);
        // Links the event to its timetable by reference. This is how an event seeded on "Long"
        // stays off the "Morning" grid.
        data.put("timetable", timetable);
        data.put("added", new com.google.firebase.Timestamp(new java.util.Date(added += 1000)));
        return db.collection("timetable_events").add(data).getResult();
    }

    /**
     * Sets the user's current timetable. It changes only the `timetable` field of the preferences
     * document whose id is `uid`, and that same field is read back after a timetable is chosen in
     * the editor.
     */
    private void select(DocumentReference timetable) {
        Map<String, Object> data = new HashMap<>();
        data.put("timetable", timetable);
        db.collection("preferences").document(uid).update(data);
    }

    /** HomeActivity with its Timetable section shown, as the bottom navigation opens it. */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets the work queued by setup run before the bottom navigation item is clicked.
        idle();
        home.findViewById(R.id.navigation_timetable).performClick();
        // Lets the fragment switch and its loads finish, so callers can read the grid right away.
        idle();
        return home;
    }

    private static TimetableFragment fragment(HomeActivity home) {
        // Looks the fragment up by its tag "timetable", so this step works only once that section
        // has been opened.
        return (TimetableFragment) home.getSupportFragmentManager().findFragmentByTag("timetable");
    }

    private static TimetableView grid(HomeActivity home) {
        return home.findViewById(R.id.timetableView);
    }

    /** The texts of the cells of one kind ("topbar", "leftbar", "box": subject names). */
    private static List<String> texts(TimetableView view, String kind) {
        List<String> texts = new ArrayList<>();
        // Walks one list of the grid's reusable cells. Any cell that is neither a topbar nor a
        // leftbar cell is cast to a box cell.
        for (TimetableCell cell : view.reusableCells.get(kind)) {
            if (cell instanceof TimetableTopbarCell) texts.add(((TimetableTopbarCell) cell).textView.getText().toString());
            else if (cell instanceof TimetableLeftbarCell) texts.add(((TimetableLeftbarCell) cell).textView.getText().toString());
            else texts.add(((TimetableBoxCell) cell).subjectLabel.getText().toString());
        }
        return texts;
    }

    private static void toolbarItem(HomeActivity home, int itemId) {
        Toolbar toolbar = fragment(home).getView().findViewById(R.id.innerToolbar);
        // A flags value of 0 runs the item's action just as a tap on the menu item would.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both "now", and the meta state is 0, so each event
        // stands alone.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A finger down and up at x, y of the view. */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // A down followed by an up at the same point, with no move in between, is what makes the
        // view treat it as a tap and not a drag.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Robolectric removes the intent from its queue as it returns it. Each call therefore sees
        // the next start, and a later null check proves that nothing else was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built with the started intent, so it receives that intent's extras.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    private static Form form(Activity activity) {
        return activity.findViewById(R.id.form);
    }

    private static View cellView(Activity activity, String identifier) {
        Form form = form(activity);
        // Finds the form cell by its identifier, then takes the view of the row that shows it.
        // That row exists only for cells that have been laid out.
        return form.cellViewFor(form.builder.findCellById(identifier)).itemView;
    }

    /** Opens the time cell's picker and sets the time, as the user does. */
    private static void setTime(Activity activity, String identifier, int hour, int minute) {
        cellView(activity, identifier).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's hour and minute. The positive button then hands them to the form the
        // same way a user's confirm does.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the subject cell and picks the subject row with that name. */
    private static void pickSubject(Activity activity, String name) {
        cellView(activity, "subject").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // Builds a fresh row for each adapter position only to read its title. The click below
        // uses position i and id i.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.titleLabel)).getText().toString())) {
                // Clicking the list item picks that subject and closes the search; the method
                // returns after the first match.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row has that title, so a misspelt or missing subject fails the test
        // here.
        throw new AssertionError("no subject " + name);
    }

    private static void save(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.innerToolbar);
        // Sends the action item straight to `onOptionsItemSelected`, the same path the toolbar's
        // Save button takes.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
    }

    /** Taps the tab at that position in a tabs cell. */
    private static void tapTab(Activity activity, String identifier, int index) {
        RecyclerView strip = cellView(activity, identifier).findViewById(net.selvirix.android.wfform.R.id.recyclerView);
        // A view holder exists only for a position that has been laid out. Scrolling and idling
        // first keep the lookup below from returning null for tabs past the visible strip.
        strip.scrollToPosition(index);
        idle();
        ViewGroup tab = (ViewGroup) strip.findViewHolderForAdapterPosition(index).itemView;
        // The click goes to the tab's first child, which is the view this step treats as the
        // clickable part of a tab.
        tab.getChildAt(0).performClick();
        idle();
    }

    private static void type(Activity activity, String identifier, String text) {
        EditText field = cellView(activity, identifier).findViewById(net.selvirix.android.wfform.R.id.editText);
        // Sets the text without idling; the value is read when the form is saved.
        field.setText(text);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the dialog is still showing, so a dialog that was already dismissed can't pass
        // for a new one.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private List<DocumentSnapshot> events() {
        // Every event in the collection, with no filter on owner or timetable.
        return db.collection("timetable_events").get().getResult().getDocuments();
    }

    // ###############
    // JOBS
    // ###############

    /** Job 1: the grid of the current timetable, its days and hours, each event in its place. */
    @Test
    public void gridShowsTheCurrentTimetableWithItsEvents() {
        // 10 * 3600 + 1800 = 37800, which is 10:30. Math runs from 09:00 to 10:30 on Monday.
        event(morning, math, 0, 9 * 3600, 10 * 3600 + 1800, "");
        event(morning, history, 2, 11 * 3600, 12 * 3600, "Lab");
        // This event belongs to "Long", so it must not show on the "Morning" grid.
        event(longWeek, history, 5, 14 * 3600, 15 * 3600, "");
        select(morning);

        HomeActivity home = home();
        TimetableView view = grid(home);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Monday to Friday, 08:00 to 14:00: six rows, seven hour labels.
        assertEquals(5, view.reusableCells.get("topbar").size());
        assertEquals(7, view.reusableCells.get("leftbar").size());
        // Only the two "Morning" events appear, in the order they were seeded.
        assertEquals(Arrays.asList("Math", "History"), texts(view, "box"));
        TimetableBoxCell historyBox = (TimetableBoxCell) view.reusableCells.get("box").get(1);
        assertEquals("Lab", historyBox.subtitleLabel.getText().toString());
        // Wednesday 11:00: column 2, three rows below the top of the grid.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) historyBox.getLayoutParams();
        // Wednesday is weekDay 2, so the box starts two column widths right of the grid's left
        // inset. The value is rounded because margins are whole pixels.
        assertEquals(Math.round(view.gridInset.left + 2 * view.columnWidth), params.leftMargin);
        // 11:00 − 08:00 = 3 hours, which is three row heights below the top inset when each row is
        // one hour.
        assertEquals(Math.round(view.gridInset.top + 3 * view.rowHeight), params.topMargin);
    }

    /** Job 1, no timetable: the default grid, and adding an event asks to select a timetable. */
    @Test
    public void withoutATimetableTheDefaultGridShowsAndAddingAsksForOne() {
        // The event is seeded, but no timetable is selected, so no box may appear.
        event(morning, math, 0, 9 * 3600, 10 * 3600, "");
        HomeActivity home = home();
        TimetableView view = grid(home);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Monday to Saturday, 08:00 to 16:00, no events.
        assertEquals(6, view.reusableCells.get("topbar").size());
        assertEquals(9, view.reusableCells.get("leftbar").size());
        assertEquals(0, view.reusableCells.get("box").size());

        toolbarItem(home, R.id.timetable_new_event);
        assertEquals(home.getString(R.string.please_select_timetable), latestDialogMessage());
        // Dismissing the dialog here means the later check on a showing dialog can pass only if a
        // new one opens.
        ShadowDialog.getLatestDialog().dismiss();

        // A free slot offers its placeholder, but tapping it asks for a timetable too.
        tap(view.listenerView, view.gridInset.left + view.columnWidth / 2, view.gridInset.top + view.rowHeight / 2);
        assertEquals(View.VISIBLE, view.placeholderView.getVisibility());
        tap(view.placeholderView, 10, view.placeholderView.getLayoutParams().height / 2f);
        assertEquals(home.getString(R.string.please_select_timetable), latestDialogMessage());
        // The placeholder tap only shows the dialog; no event form is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Job 2: a tap on a free slot shows the placeholder; its bottom edge is dragged a row down, its
     * top edge cannot pass the event above; tapping it opens the form with that day and times.
     */
    @Test
    public void aFreeSlotBecomesAPlaceholderThatOpensTheEventForm() {
        // Tuesday (weekDay 1) from 09:00 to 10:30.
        event(morning, math, 1, 9 * 3600, 10 * 3600 + 1800, "");
        select(morning);
        HomeActivity home = home();
        TimetableView view = grid(home);

        // Tuesday 10:00-11:00: Math ends at 10:30, so the free part is 10:30-11:00.
        tap(view.listenerView, view.gridInset.left + 1.5f * view.columnWidth, view.gridInset.top + 2.8f * view.rowHeight);
        assertEquals(View.VISIBLE, view.placeholderView.getVisibility());
        // Fractions count rows from 08:00, so 2.5 is 10:30 and 3 is 11:00. The slot is cut where
        // Math ends.
        assertEquals(2.5f, view.activePlaceholderBox.fractionStart, 0.001f);
        assertEquals(3f, view.activePlaceholderBox.fractionEnd, 0.001f);

        View placeholder = view.placeholderView;
        // Five pixels above the placeholder's bottom edge, so the press lands on that edge.
        float bottom = placeholder.getLayoutParams().height - 5;
        // Drags the bottom edge down one row, which moves the end from 3 to 4 (12:00).
        drag(placeholder, bottom, view.rowHeight);
        // Pulling the top edge up a row would start at 1.5 (09:30), inside Math. The start stays
        // at 2.5, as the next assertion checks.
        drag(placeholder, 5, -view.rowHeight);
        assertEquals(2.5f, view.activePlaceholderBox.fractionStart, 0.001f);
        assertEquals(4f, view.activePlaceholderBox.fractionEnd, 0.001f);

        tap(placeholder, 10, placeholder.getLayoutParams().height / 2f);
        TimetableEventActivity form = follow(home, TimetableEventActivity.class);
        FormCellTabs weekDay = form(form).builder.findCellById("weekDay");
        // Index 1 is Tuesday, the column of the slot that was tapped.
        assertEquals(Arrays.asList(1), weekDay.selectedIndexes);
        // The placeholder's 2.5 and 4 become 08:00 + 2.5 h = 37800 s (10:30) and 08:00 + 4 h =
        // 43200 s (12:00).
        assertEquals(10 * 3600 + 1800, ((FormCellTime) form(form).builder.findCellById("timeStart")).getSeconds());
        assertEquals(12 * 3600, ((FormCellTime) form(form).builder.findCellById("timeEnd")).getSeconds());

        pickSubject(form, "History");
        save(form);
        assertTrue(form.isFinishing());
        // Exactly one History event exists, so the save created one document.
        DocumentSnapshot saved = only(events(), history);
        assertEquals(1L, (long) saved.getLong("weekDay"));
        assertEquals(morning, saved.getDocumentReference("timetable"));
    }

    /** A finger pressed at y of the view, moved past the touch slop, then by dy, and lifted. */
    private static void drag(View view, float y, float dy) {
        // The first move goes 20 px in the drag's own direction to get past the touch slop before
        // the real move by dy. When dy is 0, signum gives 0 and no slop move is made.
        float slop = Math.signum(dy) * 20;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, y + slop));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, y + slop + dy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, y + slop + dy));
        idle();
    }

    /** The one event with that subject. */
    private static DocumentSnapshot only(List<DocumentSnapshot> events, DocumentReference subject) {
        DocumentSnapshot found = null;
        for (DocumentSnapshot event : events) {
            if (subject.equals(event.getDocumentReference("subject"))) {
                // A second match fails here, so this step also proves there are no duplicate
                // events for the subject.
                assertNull(found);
                found = event;
            }
        }
        // Fails when no event has that subject.
        assertNotNull(found);
        return found;
    }

    /** Job 3: a new event from the toolbar is saved to the current timetable and shown. */
    @Test
    public void anEventAddedFromTheToolbarIsSavedAndShown() {
        select(morning);
        HomeActivity home = home();
        toolbarItem(home, R.id.timetable_new_event);
        TimetableEventActivity form = follow(home, TimetableEventActivity.class);

        pickSubject(form, "History");
        // Tab index 2 is saved as weekDay 2, Wednesday.
        tapTab(form, "weekDay", 2);
        setTime(form, "timeStart", 9, 0);
        setTime(form, "timeEnd", 10, 0);
        type(form, "subtitle", "Room 4");
        save(form);
        assertTrue(form.isFinishing());

        DocumentSnapshot saved = only(events(), history);
        assertEquals(2L, (long) saved.getLong("weekDay"));
        assertEquals(9L * 3600, (long) saved.getLong("timeStart"));
        assertEquals(10L * 3600, (long) saved.getLong("timeEnd"));
        assertEquals("Room 4", saved.getString("subtitle"));
        assertEquals(morning, saved.getDocumentReference("timetable"));
        assertEquals(uid, saved.getString("owner"));

        // Lets the grid pick up the new document before its cells are read.
        idle();
        TimetableView view = grid(home);
        assertEquals(Arrays.asList("History"), texts(view, "box"));
        assertEquals("Room 4", ((TimetableBoxCell) view.reusableCells.get("box").get(0)).subtitleLabel.getText().toString());
    }

    /** Job 3: tapping a box edits its event; Delete asks, then removes it from the grid. */
    @Test
    public void aTappedEventIsUpdatedThenDeleted() {
        DocumentReference ref = event(morning, math, 0, 9 * 3600, 10 * 3600, "");
        // Math is on Monday and History on Thursday. Box 0 is Math because the boxes follow the
        // seeding order, as the first test shows.
        event(morning, history, 3, 9 * 3600, 10 * 3600, "");
        select(morning);
        HomeActivity home = home();
        TimetableView view = grid(home);

        view.reusableCells.get("box").get(0).performClick();
        TimetableEventActivity form = follow(home, TimetableEventActivity.class);
        TextView subject = cellView(form, "subject").findViewById(R.id.titleLabel);
        assertEquals("Math", subject.getText().toString());
        setTime(form, "timeEnd", 11, 0);
        save(form);
        assertTrue(form.isFinishing());
        // Reads the document again after the save. Only the end time changed; the start and the
        // timetable link stay as they were seeded.
        DocumentSnapshot updated = ref.get().getResult();
        assertEquals(11L * 3600, (long) updated.getLong("timeEnd"));
        assertEquals(9L * 3600, (long) updated.getLong("timeStart"));
        assertEquals(morning, updated.getDocumentReference("timetable"));
        // Lets the grid refresh, so box 0 below is the updated Math event.
        idle();

        view.reusableCells.get("box").get(0).performClick();
        form = follow(home, TimetableEventActivity.class);
        cellView(form, "delete").performClick();
        idle();
        // The dialog is kept so its positive button can be pressed after the message is checked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.delete_dialog_message), latestDialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertFalse(ref.get().getResult().exists());
        // The deleted event's box is gone, and only Thursday's History is left.
        assertEquals(Arrays.asList("History"), texts(view, "box"));
    }

    /**
     * Job 3, the rules: a subject is required and a lesson lasts at least 15 minutes; a
     * 10-minute lesson is refused, 15 minutes is enough.
     */
    @Test
    public void theEventFormWantsASubjectAndFifteenMinutes() {
        select(morning);
        HomeActivity home = home();
        toolbarItem(home, R.id.timetable_new_event);
        TimetableEventActivity form = follow(home, TimetableEventActivity.class);

        // The expected error shows that 12:10 is under 15 minutes after the form's start time.
        // With no subject picked, both rules fail at once.
        setTime(form, "timeEnd", 12, 10);
        save(form);
        // Both errors come in one message, joined by a newline, with the subject error first.
        assertEquals(form.getString(R.string.field_required, form.getString(R.string.subject)) + "\n"
                + form.getString(R.string.timetable_event_min_error, "15"), latestDialogMessage());
        assertFalse(form.isFinishing());
        // A refused save writes nothing.
        assertTrue(events().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        pickSubject(form, "Math");
        setTime(form, "timeEnd", 12, 15);
        save(form);
        assertTrue(form.isFinishing());
        // 12 * 3600 + 900 = 44100, which is 12:15, fifteen minutes after 12:00, so the minimum
        // itself is accepted.
        assertEquals(12L * 3600 + 900, (long) only(events(), math).getLong("timeEnd"));
    }

    private TimetableEditor openEditor(HomeActivity home) {
        // The settings item starts TimetableEditor, and `follow` builds it from that intent.
        toolbarItem(home, R.id.timetable_settings);
        return follow(home, TimetableEditor.class);
    }

    private static View row(TimetableEditor editor, int position) {
        // Rows are looked up by adapter position, which works only for rows that have been laid
        // out.
        return ((RecyclerView) editor.findViewById(R.id.tableView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowName(TimetableEditor editor, int position) {
        return ((TextView) row(editor, position).findViewById(R.id.titleLabel)).getText().toString();
    }

    /** Job 4: the list of timetables; tapping one makes it current and the grid switches to it. */
    @Test
    public void choosingATimetableMakesItCurrentAndTheGridSwitches() {
        event(morning, math, 0, 9 * 3600, 10 * 3600, "");
        event(longWeek, history, 5, 14 * 3600, 15 * 3600, "");
        select(morning);
        HomeActivity home = home();
        assertEquals(Arrays.asList("Math"), texts(grid(home), "box"));

        TimetableEditor editor = openEditor(home);
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.tableView)).getAdapter().getItemCount());
        // "Long" was added a second after "Morning" and is listed first.
        assertEquals("Long", rowName(editor, 0));
        assertEquals("Morning", rowName(editor, 1));
        ImageView mark = row(editor, 1).findViewById(R.id.checkmarkIcon);
        // The current timetable, "Morning", carries the accent-tinted checkmark.
        assertEquals(editor.getColor(R.color.colorAccent), mark.getImageTintList().getDefaultColor());

        // Choosing a row makes it current and closes the editor, as the next two checks confirm.
        row(editor, 0).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(longWeek, db.collection("preferences").document(uid).get().getResult().getDocumentReference("timetable"));
        TimetableView view = grid(home);
        // Six columns, Monday to Saturday, because "Long" has a weekEnd of 5.
        assertEquals(6, view.reusableCells.get("topbar").size());
        assertEquals(Arrays.asList("History"), texts(view, "box"));
    }

    private DocumentSnapshot timetableNamed(String name) {
        for (DocumentSnapshot doc : db.collection("timetables").get().getResult().getDocuments()) {
            // Returns the first timetable with that name, or null when none has it.
            if (name.equals(doc.getString("name"))) return doc;
        }
        return null;
    }

    /** Job 5: a timetable is created from the editor's button, then edited from its row. */
    @Test
    public void aTimetableIsCreatedThenEdited() {
        HomeActivity home = home();
        TimetableEditor editor = openEditor(home);
        editor.findViewById(R.id.addButton).performClick();
        TimetableEditActivity create = follow(editor, TimetableEditActivity.class);
        type(create, "name", "Afternoon");
        setTime(create, "timeStart", 13, 0);
        setTime(create, "timeEnd", 18, 0);
        // Tab index 2 is saved as weekEnd 6, so the saved value is the tab index + 4.
        tapTab(create, "weekDay", 2);
        save(create);
        assertTrue(create.isFinishing());
        DocumentSnapshot saved = timetableNamed("Afternoon");
        assertEquals(13L * 3600, (long) saved.getLong("timeStart"));
        assertEquals(18L * 3600, (long) saved.getLong("timeEnd"));
        assertEquals(6L, (long) saved.getLong("weekEnd"));
        assertEquals(uid, saved.getString("owner"));

        idle();
        // The new timetable is listed at row 0.
        assertEquals("Afternoon", rowName(editor, 0));
        row(editor, 0).findViewById(R.id.editButton).performClick();
        TimetableEditActivity edit = follow(editor, TimetableEditActivity.class);
        EditText name = cellView(edit, "name").findViewById(net.selvirix.android.wfform.R.id.editText);
        assertEquals("Afternoon", name.getText().toString());
        name.setText("Evening");
        // Tab 0 is saved as weekEnd 4, which fits the same index + 4 rule.
        tapTab(edit, "weekDay", 0);
        save(edit);
        assertTrue(edit.isFinishing());
        DocumentSnapshot updated = saved.getReference().get().getResult();
        assertEquals("Evening", updated.getString("name"));
        assertEquals(4L, (long) updated.getLong("weekEnd"));
        assertEquals(13L * 3600, (long) updated.getLong("timeStart"));
    }

    /**
     * Job 5, the rules: a name and at least an hour are required; deleting needs a connection.
     */
    @Test
    public void theTimetableFormWantsANameAndAnHourAndDeleteAConnection() {
        HomeActivity home = home();
        TimetableEditor editor = openEditor(home);
        editor.findViewById(R.id.addButton).performClick();
        TimetableEditActivity create = follow(editor, TimetableEditActivity.class);
        // The expected error shows 08:59 is under sixty minutes after the form's start time. The
        // name is left empty, so both errors are raised.
        setTime(create, "timeEnd", 8, 59);
        save(create);
        assertEquals(create.getString(R.string.field_required, create.getString(R.string.timetable_name)) + "\n"
                + create.getString(R.string.timetable_min_error, "60"), latestDialogMessage());
        assertFalse(create.isFinishing());
        // Still only the two seeded timetables, so the refused form wrote nothing.
        assertEquals(2, db.collection("timetables").get().getResult().getDocuments().size());

        // Opens "Morning" in edit mode directly through its path, without going through an editor
        // row.
        Intent intent = new Intent(editor, TimetableEditActivity.class)
                .putExtra(TimetableEditActivity.EDIT_ARG, true)
                .putExtra(TimetableEditActivity.TIMETABLE_PATH_ARG, morning.getPath());
        ActivityController<TimetableEditActivity> controller =
                Robolectric.buildActivity(TimetableEditActivity.class, intent).setup();
        idle();
        // A rotation keeps the form: the restored cells are shown again.
        controller.recreate();
        idle();
        TimetableEditActivity edit = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be put back after the offline attempt.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network, so the delete must show the connection dialog instead of deleting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deleteTimetable(edit);
        assertEquals(edit.getString(R.string.connection_required_message), latestDialogMessage());
        assertTrue(morning.get().getResult().exists());
        assertFalse(edit.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        deleteTimetable(edit);
        // Once back online, the same confirm deletes the timetable and closes the form.
        assertFalse(morning.get().getResult().exists());
        assertTrue(edit.isFinishing());
    }

    private static void deleteTimetable(TimetableEditActivity edit) {
        // Clicks the delete cell and then confirms the dialog's positive button. Whether anything
        // is deleted is left for the caller to check.
        cellView(edit, "delete").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
