/*
 * Exercises the diary section of HomeActivity end to end. Tasks are written straight into
 * Firestore in the shape TaskActivity stores them. HomeActivity is then opened, and results are
 * read from what the calendar draws, the rows of the task tables and the stored documents.
 * saveTask writes each task document and merges its entry into the month document, and addedCount
 * gives each save a later added time, which makes the order by added predictable. openHome must
 * follow the saves a test needs at start, and it finds the DiaryFragment that the other helpers
 * read through. settle advances clock time so that animations, drags and delayed callbacks finish.
 */
package app.studente.android.home.diary;

import static app.studente.android.TestSupport.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.calendar.CalendarView;
import app.studente.android.home.HomeActivity;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.EasyTime;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.selvirix.android.tableview.TableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The diary section of HomeActivity: the month calendar and its dots, the selected day, the two
 * views and the day's tasks with their done circle and reordering. Tasks are written as
 * TaskActivity saves them: tasks/{id} and the entry in data_users/{uid}/month_tasks/{Y_M}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class DiaryJobsTest {

    private FirebaseFirestore db;
    private String uid;
    /**
     * Counts the saves within one test so that each task's added time is one second later than the
     * one before.
     */
    private int addedCount = 0;
    private HomeActivity home;
    /**
     * Set by openHome; every screen helper reads through it.
     */
    private DiaryFragment diary;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Each test starts with one user whose subjects include Math, which subject("Math") later
        // finds.
        uid = TestSupport.signedInUser("Ada Lovelace", "Math");
        db = FirebaseFirestore.getInstance();
    }

    // Fixtures

    /** Midnight of a day of this month (monthOffset 0) or of a later month. */
    static Date dayOfMonth(int monthOffset, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(0));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthOffset);
        // The day is set after the month move; a day past the month's end, such as 31 in a 30-day
        // month, would roll into the next month under the lenient Calendar.
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTime();
    }

    /** A day of this month that is neither yesterday, today nor tomorrow. */
    static Date otherDayThisMonth() {
        Calendar calendar = Calendar.getInstance();
        // The 20th is picked up to the 14th and the 5th from the 15th on, so the day stays in this
        // month and at least six days from today; on the 3rd it gives the 20th, on the 28th the
        // 5th, which lies before today.
        return dayOfMonth(0, calendar.get(Calendar.DAY_OF_MONTH) <= 14 ? 20 : 5);
    }

    static int dayNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Writes a new task as TaskActivity.onSubmit does. category is a built-in id or a
     * categories/{id} reference; fields are extra key/value pairs (subject, title, ...).
     */
    String saveTask(Date day, Object category, String text, long weight, Object... fields) {
        // A DocumentReference category marks a user-made category, the string note marks a note,
        // and any other string is a built-in school category.
        boolean custom = category instanceof DocumentReference;
        boolean note = "note".equals(category);
        DocumentReference task = db.collection("tasks").document();
        // Fixed base plus one second per save: the third save in a test is added at base + 3000
        // ms, later than the first two, and the checks that order ties by added time rely on this.
        Timestamp added = new Timestamp(new Date(1_700_000_000_000L + 1000L * ++addedCount));
        Map<String, Object> data = new HashMap<>();
        data.put("classes", Arrays.asList("user"));
        data.put("owner", uid);
        data.put("added", added);
        data.put("weight", weight);
        data.put("version", 1);
        data.put("date", new Timestamp(day));
        data.put("type", note ? "note" : "school");
        data.put("text", text);
        // One of category and categoryCustom holds the value and the other is stored as null.
        data.put("category", custom ? null : category);
        data.put("categoryCustom", custom ? category : null);
        data.put("tags", new ArrayList<>());
        // Custom-category tasks are saved without completable, done or organizer fields; the
        // done-circle test expects such a row to hide its circle.
        if (!custom) {
            data.put("completable", true);
            data.put("done", false);
            if (note) {
                data.put("title", "");
            } else {
                data.put("organizer", true);
                data.put("timeRequired", 1800);
                data.put("priority", 50);
                data.put("days", Arrays.asList(1));
                data.put("subject", null);
            }
        }
        // Extra key/value pairs are applied last, so they override the defaults above; for example
        // "subject" followed by a reference replaces the null subject.
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Calendar.MONTH counts from 0, so +1 gives the usual month number, unpadded: the third
        // month of a year yields year_3.
        String monthId = calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1);
        DocumentReference month = db.document("data_users/" + uid + "/month_tasks/" + monthId);
        // Each task points back at its month document.
        data.put("month_data", month);
        task.set(data);

        // The user's data_users document is written as {owner: uid}.
        db.collection("data_users").document(uid).set(Collections.singletonMap("owner", (Object) uid));
        Map<String, Object> entry = new HashMap<>();
        entry.put("date", new Timestamp(day));
        // The entry type is user- followed by the built-in id, for example user-homework, or
        // user-task for a custom category.
        entry.put("type", "user-" + (custom ? "task" : category));
        entry.put("added", added);
        Map<String, Object> monthData = new HashMap<>();
        monthData.put("owner", uid);
        monthData.put("dateID", monthId);
        // The month document's date is the 1st of the month; because day is already a midnight,
        // this is that 1st's midnight.
        monthData.put("date", new Timestamp(dayOfMonthOf(day)));
        monthData.put("tasks", Collections.singletonMap(task.getId(), (Object) entry));
        // Merging combines nested maps, so the tasks map keeps the entries of earlier saves in the
        // same month, and several tasks accumulate.
        month.set(monthData, SetOptions.merge());
        return task.getId();
    }

    private static Date dayOfMonthOf(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    DocumentReference subject(String name) {
        // Finds this user's subject by its name; the test fails if none matches.
        for (DocumentSnapshot document : db.collection("subjects").whereEqualTo("owner", uid).get().getResult()) {
            if (name.equals(document.getString("name"))) {
                return document.getReference();
            }
        }
        throw new AssertionError("no subject " + name);
    }

    DocumentSnapshot taskDocument(String id) {
        // getResult is read at once, which requires the read task to have already completed.
        return db.collection("tasks").document(id).get().getResult();
    }

    // Screen

    /** Runs the main looper for a second of clock time: callbacks, layout frames, animations. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiaryFragment) {
                diary = (DiaryFragment) fragment;
            }
        }
        assertNotNull("the diary is the first section", diary);
    }

    String string(int id) {
        return home.getString(id);
    }

    DiaryPagesFragment pagesSection() {
        // The day pages live in the diary's child fragment tagged pages.
        return (DiaryPagesFragment) diary.getChildFragmentManager().findFragmentByTag("pages");
    }

    /** The day page the pager shows. */
    DiaryPageFragment shownPage() {
        DiaryPagesFragment pages = pagesSection();
        // FragmentStateAdapter tags each page fragment f followed by its item id; this finds the
        // current page as long as item ids equal positions.
        return (DiaryPageFragment) pages.getChildFragmentManager()
                .findFragmentByTag("f" + pages.viewPager.getCurrentItem());
    }

    ViewPager2 calendarPager() {
        // The month pager is the view with id pager inside calendarView.
        return diary.calendarView.findViewById(R.id.pager);
    }

    /** The month the calendar shows, as its page draws it. */
    DrawRecorder shownMonth() {
        // The same f-tag lookup finds the month page, and DrawRecorder captures what that page
        // draws.
        Fragment page = diary.getChildFragmentManager().findFragmentByTag("f" + calendarPager().getCurrentItem());
        return new DrawRecorder(page.getView());
    }

    /** The rows of a task list, "title | subtitle", top to bottom. */
    static List<String> rows(DiaryEventsView events) {
        List<String> rows = new ArrayList<>();
        for (DiaryEventCellView cell : cells(events)) {
            // Each row reads title, a spaced bar, then subtitle; for a homework task with text
            // Exercises that is the homework label, " | ", then Exercises.
            rows.add(cell.titleLabel.getText() + " | " + cell.subtitleLabel.getText());
        }
        return rows;
    }

    static List<DiaryEventCellView> cells(DiaryEventsView events) {
        TableView table = events.tableView;
        List<DiaryEventCellView> cells = new ArrayList<>();
        // Only holders the RecyclerView has laid out are returned, and other holder types such as
        // headers fail the instanceof check, so both are left out.
        for (int i = 0; i < table.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            if (holder instanceof DiaryEventCellView) {
                cells.add((DiaryEventCellView) holder);
            }
        }
        return cells;
    }

    /** Dots drawn under a day's number on the shown month page. */
    int dotsOn(DrawRecorder month, Date date) {
        DrawRecorder.Text label = month.find(String.valueOf(dayNumber(date)));
        assertNotNull("day " + dayNumber(date) + " is drawn", label);
        // Limits are given in dp and scaled by density; at xhdpi the density is 2, so a dot has a
        // radius under 8 px and lies within 40 px sideways and less than 60 px below the number.
        float dp = home.getResources().getDisplayMetrics().density;
        int dots = 0;
        for (DrawRecorder.Circle circle : month.circles) {
            // A circle counts as a dot of this day when it is small, lies horizontally close to
            // the number and sits below it within 30 dp.
            if (circle.radius < 4 * dp && Math.abs(circle.x - label.x) < 20 * dp
                    && circle.y > label.y && circle.y < label.y + 30 * dp) {
                dots++;
            }
        }
        return dots;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event uses view-local coordinates because it is dispatched straight to the view;
        // down and up share one timestamp.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A down and an up at the same point with no time between them read as a tap; settle lets
        // the click and any page change finish.
        touch(view, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A user swipe on a pager: one page forward (direction 1) or back (-1). */
    static void swipe(ViewPager2 pager, int direction) {
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            // Ten steps of 6% drag 60% of the width, enough for the pager to settle on the next
            // page; the minus sign turns a forward direction into a leftward drag.
            pager.fakeDragBy(-direction * pager.getWidth() * 0.06f);
        }
        pager.endFakeDrag();
        settle();
    }

    static String dayTitle(Date date) {
        // Full weekday name and day number in the default locale, such as a label like Friday 5.
        return new SimpleDateFormat("EEEE d", Locale.getDefault()).format(date);
    }

    void assertShownDay(Date date, String... expectedRows) {
        // The first selection is the moment the calendar was made, later ones are midnights.
        assertTrue(diary.calendarView.getSelection().containsDate(date));
        DiaryPageFragment page = shownPage();
        // The page's target must equal the midnight itself, because Date equality compares
        // milliseconds.
        assertEquals(date, page.targetDate);
        // Case is ignored because the page may capitalise the title differently from
        // SimpleDateFormat.
        assertTrue(page.monthLabel.getText().toString().equalsIgnoreCase(dayTitle(date)));
        // Rows must match exactly and in order.
        assertEquals(Arrays.asList(expectedRows), rows(page.eventsView));
    }

    // Jobs

    @Test
    public void weekDayPositionsCountFromTheLocalesFirstDay() {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally, so the later tests keep it even if an
        // assertion fails.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // In ar-EG the week starts on Saturday, so Saturday is position 0, Sunday 1, and
            // Friday, the last day of the week, 6.
            assertEquals(0, EasyTime.getInstance().adjustedDayOfWeek(Calendar.SATURDAY));
            assertEquals(1, EasyTime.getInstance().adjustedDayOfWeek(Calendar.SUNDAY));
            assertEquals(6, EasyTime.getInstance().adjustedDayOfWeek(Calendar.FRIDAY));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void monthCalendarShowsADotPerTask() {
        Date busyDay = day(0);
        Date otherDay = otherDayThisMonth();
        Date laterDay = dayOfMonth(0, dayNumber(otherDay) + 1);
        saveTask(busyDay, "homework", "Exercises", 0);
        saveTask(busyDay, "test", "Chapter 2", 0);
        saveTask(otherDay, "note", "Atlas", 0);
        // This task falls on otherDay's number in next month, so it must add no dot to this
        // month's page.
        saveTask(dayOfMonth(1, dayNumber(otherDay)), "oral", "Next month", 0);
        openHome();

        DrawRecorder month = shownMonth();
        // Two tasks on one day give two dots, and a note counts like any other task.
        assertEquals(2, dotsOn(month, busyDay));
        assertEquals(1, dotsOn(month, otherDay));
        assertEquals(0, dotsOn(month, laterDay));

        // A task saved while the diary is open gets its dot.
        saveTask(laterDay, "test", "Chapter 3", 0);
        settle();
        assertEquals(1, dotsOn(shownMonth(), laterDay));
    }

    @Test
    public void selectingADayMovesTheListAndTheCalendar() {
        Date today = day(0);
        Date otherDay = otherDayThisMonth();
        Date firstOfNextMonth = dayOfMonth(1, 1);
        Date yesterday = day(-1);
        saveTask(today, "homework", "Today's task", 0);
        saveTask(otherDay, "test", "Other day", 0);
        saveTask(firstOfNextMonth, "oral", "Next month", 0);
        // A titled note shows its title in place of the category label, as the expected row Trip |
        // Atlas shows.
        saveTask(yesterday, "note", "Atlas", 0, "title", "Trip");
        openHome();
        String homework = string(R.string.category_homework);
        assertShownDay(today, homework + " | Today's task");

        // Tap a day of the month.
        View monthView = diary.getChildFragmentManager()
                .findFragmentByTag("f" + calendarPager().getCurrentItem()).getView();
        DrawRecorder.Text label = new DrawRecorder(monthView).find(String.valueOf(dayNumber(otherDay)));
        // The day is tapped at the point where its number is drawn.
        tap(monthView, label.x, label.y);
        assertShownDay(otherDay, string(R.string.category_test) + " | Other day");

        // Swipe the calendar to the next month: its first day is selected.
        int monthPosition = calendarPager().getCurrentItem();
        // A forward swipe moves one month, selects that month's 1st and shows the month name in
        // lower case.
        swipe(calendarPager(), 1);
        assertEquals(monthPosition + 1, calendarPager().getCurrentItem());
        assertShownDay(firstOfNextMonth, string(R.string.category_oral) + " | Next month");
        TextView monthLabel = diary.getView().findViewById(R.id.monthLabel);
        assertEquals(new SimpleDateFormat("MMMM", Locale.getDefault()).format(firstOfNextMonth).toLowerCase(),
                monthLabel.getText().toString());

        // Today.
        diary.getView().findViewById(R.id.todayButton).performClick();
        settle();
        assertEquals(monthPosition, calendarPager().getCurrentItem());
        assertShownDay(today, homework + " | Today's task");

        // Swipe the day pager back one day: the calendar selects that day.
        swipe(pagesSection().viewPager, -1);
        assertShownDay(yesterday, "Trip | Atlas");
        assertEquals(monthPosition + diary.calendarView.monthIndex(yesterday), calendarPager().getCurrentItem());

        // The title folds the calendar out and back in.
        View container = diary.getView().findViewById(R.id.toolbarContainer);
        // Folded, the container is exactly diary_toolbar_height; unfolded it must exceed that by
        // more than half the calendar's height.
        int compact = home.getResources().getDimensionPixelSize(R.dimen.diary_toolbar_height);
        assertEquals(compact, container.getHeight());
        // Tapping the title toggles the fold, and settle runs the animation to its end.
        diary.getView().findViewById(R.id.toolbarTitleView).performClick();
        settle();
        assertTrue(container.getHeight() > compact + diary.calendarView.getHeight() / 2);
        diary.getView().findViewById(R.id.toolbarTitleView).performClick();
        settle();
        assertEquals(compact, container.getHeight());
    }

    @Test
    public void listButtonSwitchesBetweenDayPagesAndThe30DayList() {
        Date today = day(0);
        saveTask(today, "homework", "Exercises", 0);
        saveTask(day(3), "test", "Chapter 2", 0);
        saveTask(day(3), "note", "Atlas", 0, "title", "Trip");
        saveTask(day(30), "oral", "Too far", 0);
        openHome();
        View listButton = diary.getView().findViewById(R.id.listButton);

        // The list button shows the list child and hides the pages child.
        listButton.performClick();
        settle();
        DiaryListFragment list = (DiaryListFragment) diary.getChildFragmentManager().findFragmentByTag("list");
        assertTrue(list.isVisible());
        assertFalse(pagesSection().isVisible());
        // Rows run in date order across days, and the task 30 days ahead is left out.
        assertEquals(Arrays.asList(
                string(R.string.category_homework) + " | Exercises",
                string(R.string.category_test) + " | Chapter 2",
                "Trip | Atlas"), rows(list.eventsView));
        // Day headers are checked in the drawn text as the upper-cased short weekday, day and
        // month.
        List<String> drawn = new DrawRecorder(list.eventsView.tableView).strings();
        SimpleDateFormat header = new SimpleDateFormat("E d MMMM", Locale.getDefault());
        assertTrue(drawn.toString(), drawn.contains(header.format(today).toUpperCase()));
        assertTrue(drawn.toString(), drawn.contains(header.format(day(3)).toUpperCase()));
        assertFalse(drawn.contains(header.format(day(30)).toUpperCase()));

        // A second click switches back, and the pages are still on today.
        listButton.performClick();
        settle();
        assertTrue(pagesSection().isVisible());
        assertFalse(list.isVisible());
        assertShownDay(today, string(R.string.category_homework) + " | Exercises");
    }

    @Test
    public void dayPageListsTasksByWeightThenAdded() {
        Date today = day(0);
        saveTask(today, "homework", "Exercises p. 12", 0, "subject", subject("Math"));
        saveTask(today, "test", "", 0);
        saveTask(today, "note", "Bring the atlas", 3, "title", "Trip");
        saveTask(today, "note", "Call Bob", 1);
        saveTask(day(1), "oral", "Tomorrow", 5);
        openHome();

        // Rows sort by weight from high to low (3, 1, then the two 0s), and the 0s tie-break by
        // added time, so the homework saved first comes before the test. The subject reference
        // adds Math to the title, the empty text shows no_text, and tomorrow's task is absent.
        assertShownDay(today,
                "Trip | Bring the atlas",
                string(R.string.category_note) + " | Call Bob",
                string(R.string.category_homework) + " Math | Exercises p. 12",
                string(R.string.category_test) + " | " + string(R.string.no_text));
    }

    @Test
    public void doneCircleMarksTheTaskDone() {
        // A user-made category with organizer, subject and done all false.
        Map<String, Object> category = new HashMap<>();
        category.put("name", "Reading");
        category.put("organizer", false);
        category.put("subject", false);
        category.put("done", false);
        category.put("owner", uid);
        category.put("added", new Timestamp(new Date()));
        DocumentReference reading = db.collection("categories").document();
        reading.set(category);
        // Weight 1 puts the homework above the custom task's weight 0, making it row 0.
        String homework = saveTask(day(0), "homework", "Exercises", 1);
        saveTask(day(0), reading, "Chapter 4", 0);
        openHome();

        List<DiaryEventCellView> cells = cells(shownPage().eventsView);
        assertEquals("Reading | Chapter 4", cells.get(1).titleLabel.getText() + " | " + cells.get(1).subtitleLabel.getText());
        // The custom-category row hides its circle; INVISIBLE keeps the circle's space in the
        // layout.
        assertEquals(View.INVISIBLE, cells.get(1).doneButton.getVisibility());
        assertEquals(View.VISIBLE, cells.get(0).doneButton.getVisibility());
        assertFalse(cells.get(0).doneButton.isActive());

        // A click writes done true to the task document and the rebound cell shows the circle
        // active; cells are fetched again because rows may be rebound.
        cells.get(0).doneButton.button.performClick();
        settle();
        assertEquals(Boolean.TRUE, taskDocument(homework).getBoolean("done"));
        assertTrue(cells(shownPage().eventsView).get(0).doneButton.isActive());

        // A second click sets done back to false.
        cells(shownPage().eventsView).get(0).doneButton.button.performClick();
        settle();
        assertEquals(Boolean.FALSE, taskDocument(homework).getBoolean("done"));
        assertFalse(cells(shownPage().eventsView).get(0).doneButton.isActive());
    }

    @Test
    public void dragReordersTheDayAndWritesTheWeights() {
        String one = saveTask(day(0), "homework", "One", 0);
        String two = saveTask(day(0), "homework", "Two", 0);
        String three = saveTask(day(0), "homework", "Three", 0);
        saveTask(day(1), "homework", "Tomorrow", 0);
        openHome();
        DiaryPageFragment page = shownPage();
        String homework = string(R.string.category_homework) + " | ";
        // With equal weights the rows fall back to added order, so they appear in the order they
        // were saved.
        assertEquals(Arrays.asList(homework + "One", homework + "Two", homework + "Three"), rows(page.eventsView));

        List<DiaryEventCellView> cells = cells(page.eventsView);
        // A long press starts reordering and shows the Done bar.
        cells.get(0).itemView.performLongClick();
        settle();
        assertEquals(View.VISIBLE, page.doneButtonContainer.getVisibility());

        // Drag the first row by its handle below the third one.
        TableView table = page.eventsView.tableView;
        View handle = cells.get(0).itemView.findViewById(net.selvirix.android.tableview.R.id.dragHandler);
        int[] tableAt = new int[2];
        int[] handleAt = new int[2];
        table.getLocationInWindow(tableAt);
        handle.getLocationInWindow(handleAt);
        // The handle's centre is taken in the table's own coordinates, because the touches below
        // are dispatched to the table.
        float x = handleAt[0] - tableAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - tableAt[1] + handle.getHeight() / 2f;
        float rowHeight = cells.get(0).itemView.getHeight();
        touch(table, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a quarter row each carry One 2.5 rows down, past Three; settle between
        // moves lets the drag follow.
        for (int step = 1; step <= 10; step++) {
            touch(table, MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 4);
            settle();
        }
        touch(table, MotionEvent.ACTION_UP, x, y + 10 * rowHeight / 4);
        settle();

        // Before Done, taps act on the rows as shown, and the done write keeps the dragged order.
        cells(page.eventsView).get(0).itemView.performClick();
        assertEquals("tasks/" + two, shadowOf(home).getNextStartedActivity().getStringExtra(TaskActivity.TASK_PATH_ARG));
        cells(page.eventsView).get(0).doneButton.button.performClick();
        settle();
        // Two is marked done while One stays open, and the dragged order survives the write.
        assertEquals(Boolean.TRUE, taskDocument(two).getBoolean("done"));
        assertEquals(Boolean.FALSE, taskDocument(one).getBoolean("done"));
        assertEquals(Arrays.asList(homework + "Two", homework + "Three", homework + "One"), rows(page.eventsView));
        // Done ends reordering and writes weights from the top down: with three rows the top one
        // gets 3, then 2, then 1.
        page.doneButton.performClick();
        settle();

        assertEquals(View.INVISIBLE, page.doneButtonContainer.getVisibility());
        assertEquals(3L, (long) taskDocument(two).getLong("weight"));
        assertEquals(2L, (long) taskDocument(three).getLong("weight"));
        assertEquals(1L, (long) taskDocument(one).getLong("weight"));
        // A freshly looked-up page keeps the new order, which now comes from the stored weights.
        assertEquals(Arrays.asList(homework + "Two", homework + "Three", homework + "One"), rows(shownPage().eventsView));
    }

    // Rules the jobs rest on

    @Test
    public void hiddenSectionsFollowTheSelectionAndOnlyDayPagesReorder() {
        Date today = day(0);
        Date otherDay = otherDayThisMonth();
        saveTask(today, "homework", "Today", 0);
        saveTask(otherDay, "homework", "Other", 0);
        openHome();
        String homework = string(R.string.category_homework) + " | ";
        diary.getView().findViewById(R.id.listButton).performClick();
        settle();
        DiaryListFragment list = (DiaryListFragment) diary.getChildFragmentManager().findFragmentByTag("list");

        // The list starts at the tapped day.
        View monthView = diary.getChildFragmentManager()
                .findFragmentByTag("f" + calendarPager().getCurrentItem()).getView();
        DrawRecorder.Text label = new DrawRecorder(monthView).find(String.valueOf(dayNumber(otherDay)));
        tap(monthView, label.x, label.y);
        // The list starts at the tapped day and covers the days after it, so today's task follows
        // only when otherDay lies before today.
        assertEquals(otherDay.before(today) ? Arrays.asList(homework + "Other", homework + "Today")
                : Arrays.asList(homework + "Other"), rows(list.eventsView));

        // A long press in the list does not start reordering.
        cells(list.eventsView).get(0).itemView.performLongClick();
        settle();
        assertFalse(list.eventsView.tableView.tableAdapter().isEditingEnabled());

        // The hidden day pages moved to the same day.
        diary.getView().findViewById(R.id.listButton).performClick();
        settle();
        assertShownDay(otherDay, homework + "Other");
    }

    @Test
    public void dayPageFollowsChangesToItsTasksAndSubjects() {
        // The task refers to the Math subject document, so the subject's name reaches the row
        // title.
        DocumentReference math = subject("Math");
        String moved = saveTask(day(0), "homework", "Exercises", 0, "subject", math);
        saveTask(day(0), "test", "Chapter 2", 0);
        openHome();
        String homework = string(R.string.category_homework);
        String test = string(R.string.category_test);
        assertShownDay(day(0), homework + " Math | Exercises", test + " | Chapter 2");

        // Renaming the subject changes the row without reopening the screen.
        math.update(Collections.singletonMap("name", (Object) "Algebra"));
        settle();
        assertShownDay(day(0), homework + " Algebra | Exercises", test + " | Chapter 2");

        // Moving the task to tomorrow takes it off today's page.
        db.collection("tasks").document(moved).update(Collections.singletonMap("date", (Object) new Timestamp(day(1))));
        settle();
        assertShownDay(day(0), test + " | Chapter 2");
    }
}
