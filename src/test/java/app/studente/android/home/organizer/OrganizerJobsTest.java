package app.studente.android.home.organizer;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.firebase.model.MonthTask;
import app.studente.android.home.HomeActivity;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.EasyTime;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organizer section of HomeActivity: the workload plan, one day's list, opening a task and
 * the list panel, on homework tasks written as TaskActivity saves them. The screen is tall enough
 * to show a whole day's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OrganizerJobsTest {

    String uid;
    Date today;
    HomeActivity home;
    OrganizerFragment organizer;

    @Before
    public void setUp() {
        TestSupport.reset();
        uid = TestSupport.signedInUser("Ada");
        today = EasyTime.getInstance().dateAtStartOfDay(new Date());

        // Day 2 has A (high, 2400 s a day), E and B (medium, 3600 s, E added first) scheduled,
        // and F (medium, 5400 s) and C (done) imminent: 4 h 10 min.
        task("a", 5, 100, 7200, Arrays.asList(1, 2, 3), false, 3, "A");
        task("b", 4, 50, 3600, Collections.singletonList(2), false, 4, "B");
        task("c", 3, 50, 1800, Collections.singletonList(1), true, 1, "C");
        task("e", 5, 50, 3600, Collections.singletonList(3), false, 2, "E");
        task("f", 3, 50, 5400, Collections.singletonList(1), false, 5, "F");
        // Only a done task on day 7; 10 minutes on the last day, from a task due after it.
        task("g", 8, 0, 600, Collections.singletonList(1), true, 6, "G");
        task("h", 40, 0, 600, Collections.singletonList(10), false, 7, "H");
        // Out of the plan: due yesterday, and due too far ahead.
        task("p", -1, 100, 3600, Collections.singletonList(1), false, 8, "P");
        task("q", 50, 100, 3600, Collections.singletonList(14), false, 9, "Q");
        // A note has no organizer fields.
        Map<String, Object> note = taskData(2, "N", 10);
        note.put("type", "note");
        note.put("category", "note");
        note.put("title", "");
        FirebaseFirestore.getInstance().collection("tasks").document("n").set(note);
        idle();

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_organizer);
        idle();
        organizer = (OrganizerFragment) home.getSupportFragmentManager().findFragmentByTag("organizer");
        layout();
    }

    /** The fields TaskActivity.onSubmit writes for a new task, without the organizer ones. */
    Map<String, Object> taskData(int dueInDays, String text, int addedMinutes) {
        Date date = EasyTime.getInstance().addDay(today, dueInDays);
        Map<String, Object> data = new HashMap<>();
        data.put("classes", Collections.singletonList("user"));
        data.put("owner", uid);
        data.put("added", new Timestamp(new Date(today.getTime() - 86400000L + addedMinutes * 60000L)));
        data.put("weight", 0);
        data.put("version", 1);
        data.put("date", new Timestamp(date));
        data.put("type", "school");
        data.put("text", text);
        data.put("category", "homework");
        data.put("categoryCustom", null);
        data.put("tags", new ArrayList<>());
        data.put("completable", true);
        data.put("done", false);
        data.put("subject", null);
        data.put("month_data", MonthTask.scheme().userDocumentReferenceDate(date));
        return data;
    }

    void task(String id, int dueInDays, int priority, int timeRequired, List<Integer> days, boolean done,
              int addedMinutes, String text) {
        Map<String, Object> data = taskData(dueInDays, text, addedMinutes);
        data.put("done", done);
        data.put("organizer", true);
        data.put("timeRequired", timeRequired);
        data.put("priority", priority);
        data.put("days", days);
        FirebaseFirestore.getInstance().collection("tasks").document(id).set(data);
    }

    /** Lays the screen out at the display's size, as the next frame would. */
    void layout() {
        for (int i = 0; i < 2; i++) {
            idle();
            screenLayout(home);
        }
    }

    static void screenLayout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** Lets animations and scrolls run to their end. */
    void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            layout();
        }
    }

    /** Each row of the day list, its texts joined by "|". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup table = organizer.tableView;
        for (int i = 0; i < table.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(table.getChildAt(i), texts);
            if (!texts.isEmpty()) rows.add(String.join("|", texts));
        }
        return rows;
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Drags the chart as a finger does, until the given day is under the indicator. */
    void dragChartTo(int day) {
        RecyclerView chart = organizer.chartReyclerView;
        // The first touch slop of a drag does not scroll.
        float distance = day * organizer.chartCellWidth - chart.computeHorizontalScrollOffset()
                + ViewConfiguration.get(home).getScaledTouchSlop();
        drag(chart, chart.getWidth() / 2f, chart.getHeight() / 2f, -distance, 0);
        settle();
    }

    /** A drag from (x, y) by (dx, dy) in 10 steps of 50 ms, held still before the release. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 50, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 500 + i * 100, MotionEvent.ACTION_MOVE,
                    x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 900, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The drawn part of a chart bar, as a share of its height. */
    float barFill(int position) {
        RecyclerView chart = organizer.chartReyclerView;
        chart.scrollToPosition(position);
        layout();
        OrganizerChartCellHolder holder = (OrganizerChartCellHolder) chart.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        Outline outline = new Outline();
        holder.barView.getOutlineProvider().getOutline(holder.barView, outline);
        Rect rect = new Rect();
        outline.getRect(rect);
        return rect.height() / (float) holder.barView.getHeight();
    }

    @Test
    public void planSpreadsEachTaskOverItsScheduleDays() {
        List<app.studente.android.util.OrganizerCalculator.Day> days = organizer.items;
        assertEquals(31, days.size());
        int[] expected = new int[31];
        expected[2] = 2400 + 3600 + 3600 + 5400;
        expected[3] = 2400;
        expected[4] = 2400;
        expected[30] = 600;
        for (int i = 0; i < 31; i++) {
            assertEquals("day " + i, expected[i], days.get(i).timeRequired);
        }
        // B is not scheduled the day before its due date: a ghost row there, adding no time.
        assertTrue(days.get(3).ghostsTasks);
        assertEquals(2, days.get(3).tasks.size());
        assertFalse(days.get(2).ghostsTasks);
        // The done task and the note add nothing; the out-of-range tasks are not planned.
        assertEquals(5, days.get(2).tasks.size());
        assertEquals(1, days.get(7).tasks.size());

        // Each bar against the busiest day.
        assertEquals(1f, barFill(2), 0.01f);
        assertEquals(2400f / 15000f, barFill(3), 0.01f);
        assertEquals(0f, barFill(1), 0.01f);

        // A laid-out bar given a new progress clips to it at once.
        OrganizerChartBarView bar = ((OrganizerChartCellHolder) organizer.chartReyclerView
                .findViewHolderForAdapterPosition(1)).barView;
        final ViewOutlineProvider provider = bar.getOutlineProvider();
        final Rect applied = new Rect();
        bar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                provider.getOutline(view, outline);
                outline.getRect(applied);
            }
        });
        bar.setProgress(1f);
        assertEquals(bar.getHeight(), applied.height());
    }

    @Test
    public void scrollingToADayShowsItsOverviewAndSortedSections() {
        List<String> first = rows();
        assertTrue(first.toString(), first.get(0).startsWith(getString(R.string.organizer_no_tasks) + "|"));

        dragChartTo(2);
        assertEquals(2, organizer.currentIndex);
        // Rows: title|text|due date|time required|time that day (hidden for a done task).
        List<String> rows = rows();
        assertEquals(rows.toString(), 6, rows.size());
        assertEquals("4 hours, 10 minutes|" + organizer.items.get(2).secondaryLabel, rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Homework\\|F\\|[^|]+\\|1 h 30 min\\|1 h 30 min"));
        assertTrue(rows.get(2), rows.get(2).matches("Homework\\|C\\|[^|]+\\|30 min"));
        assertTrue(rows.get(3), rows.get(3).matches("Homework\\|A\\|[^|]+\\|2 h\\|40 min"));
        assertTrue(rows.get(4), rows.get(4).matches("Homework\\|E\\|[^|]+\\|1 h\\|1 h"));
        assertTrue(rows.get(5), rows.get(5).matches("Homework\\|B\\|[^|]+\\|1 h\\|1 h"));
        // The section headers above them.
        assertEquals(getString(R.string.organizer_imminent), organizer.sections.get(1).title);
        assertEquals(2, organizer.sections.get(1).cells.size());
        assertEquals(getString(R.string.organizer_scheduled), organizer.sections.get(2).title);

        dragChartTo(3);
        assertEquals(3, organizer.currentIndex);
        rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("40 minutes*|"));
        // B's ghost row, imminent, marked and adding no time.
        assertTrue(rows.get(1), rows.get(1).matches("Homework\\|B\\|[^|]+\\|1 h\\|\\*1 h"));
        assertEquals(getString(R.string.organizer_imminent), organizer.sections.get(1).title);
        assertEquals(getString(R.string.organizer_scheduled), organizer.sections.get(2).title);

        dragChartTo(7);
        assertEquals(7, organizer.currentIndex);
        assertTrue(rows().get(0), rows().get(0).startsWith(getString(R.string.organizer_tasks_completed) + "|"));
    }

    @Test
    public void tappingATaskRowOpensItInTheEditor() {
        dragChartTo(2);
        View rowF = null;
        for (int i = 0; i < organizer.tableView.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(organizer.tableView.getChildAt(i), texts);
            if (texts.contains("F")) rowF = organizer.tableView.getChildAt(i);
        }
        assertNotNull(rowF);
        rowF.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(TaskActivity.EDIT_ARG, false));
        assertEquals("tasks/f", intent.getStringExtra(TaskActivity.TASK_PATH_ARG));

        TaskActivity editor = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        screenLayout(editor);
        View root = editor.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        assertTrue(texts.toString(), texts.contains("F"));
    }

    @Test
    public void draggingTheHandleExpandsAndCollapsesTheListPanel() {
        View panel = organizer.panelViewHolder.panelContainer;
        View handle = organizer.panelViewHolder.panelSensibleArea;
        int chartHeight = organizer.chartContainer.getHeight();
        assertTrue(chartHeight > 0);
        assertEquals(0f, panel.getTranslationY(), 0.5f);

        drag(handle, handle.getWidth() / 2f, handle.getHeight() / 2f, 0, -chartHeight * 0.7f);
        settle();
        assertEquals(-chartHeight, panel.getTranslationY(), 1f);
        assertEquals(0f, organizer.chartContainer.getAlpha(), 0.01f);

        // A short drag does not reach the threshold: the panel stays expanded.
        drag(handle, handle.getWidth() / 2f, handle.getHeight() / 2f, 0, chartHeight * 0.1f);
        settle();
        assertEquals(-chartHeight, panel.getTranslationY(), 1f);

        drag(handle, handle.getWidth() / 2f, handle.getHeight() / 2f, 0, chartHeight * 0.7f);
        settle();
        assertEquals(0f, panel.getTranslationY(), 1f);
        assertEquals(1f, organizer.chartContainer.getAlpha(), 0.01f);
    }

    String getString(int id) {
        return home.getString(id);
    }
}
