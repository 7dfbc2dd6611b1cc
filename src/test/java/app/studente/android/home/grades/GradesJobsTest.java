/*
 * Builds a signed-in user with two subjects, a school year split into two periods and five grades,
 * then drives the grades screens through Robolectric and checks the averages, rows, charts,
 * dialogs and stored documents they produce. Every screen is opened from the intent the previous
 * screen started, and helpers like open, tap and pickPeriod lay the window out at 1080 by 4000 and
 * call idle after each action. Idling is what lets pending store writes and listeners settle
 * before anything is read. Some values are read through fields the screens expose, and others by
 * reflection.
 */
package app.studente.android.home.grades;

import static app.studente.android.TestSupport.day;
import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.settings.grades.GradesSettingsActivity;
import app.studente.android.home.settings.grades.GradingSystemActivity;
import app.studente.android.ui.TrendView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.selvirix.android.simplechart.ChartLineView;
import net.selvirix.android.simplechart.ChartRadarView;
import net.selvirix.android.tableview.view.SubtitleCellView;

import java.text.SimpleDateFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The grades jobs on grades made here: Maths and History, period 1 (the 100 days before today
 * to 30 days after) and period 2 (the 120 days after that), scale 0-10 unless a test changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class GradesJobsTest {

    private FirebaseFirestore db;
    private String uid;
    private DocumentReference maths;
    private DocumentReference history;
    /**
     * Counts the grades made by grade(), so each one gets a distinct added time that increases in
     * creation order.
     */
    private int added = 0;

    private DocumentReference grade(DocumentReference subject, int dayOffset, double value, String system,
                                    String type, double weight) {
        Map<String, Object> data = new HashMap<>();
        data.put("owner", uid);
        // The pre-increment makes the first grade 1,000,000 ms after the epoch, the second
        // 2,000,000 ms, and so on, so no two grades share an added time.
        data.put("added", new Timestamp(new Date(1_000_000L * ++added)));
        data.put("subject", subject);
        data.put("date", day(dayOffset));
        data.put("value", value);
        data.put("type", type);
        data.put("note", "");
        data.put("system", system);
        data.put("weight", weight);
        data.put("weightExists", true);
        // document() without an id lets the store pick one; the reference is returned so tests can
        // compare or reread that grade.
        DocumentReference reference = db.collection("grades").document();
        reference.set(data);
        return reference;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        db = FirebaseFirestore.getInstance();
        uid = TestSupport.signedInUser("Ada", "Maths", "History");
        // The result is read straight away; any subject not named Maths is taken as History,
        // because the user is created with exactly these two.
        for (DocumentSnapshot subject : db.collection("subjects").whereEqualTo("owner", uid).get().getResult()) {
            if ("Maths".equals(subject.getString("name"))) maths = subject.getReference();
            else history = subject.getReference();
        }
        // Period 1 runs from day -100 to day 29, period 2 from day 30 to day 149.
        Map<String, Object> year = new HashMap<>();
        year.put("start", new Timestamp(day(-100)));
        year.put("periods", Arrays.asList(
                Collections.singletonMap("date", new Timestamp(day(29))),
                Collections.singletonMap("date", new Timestamp(day(149)))));
        // Only the year field is replaced, so the other preferences made for the signed-in user
        // stay as they were.
        db.collection("preferences").document(uid).update(Collections.singletonMap("year", (Object) year));

        // Period 1. Maths: 6 written (100), 9 oral (50), 8 practical (100) = 7.4.
        grade(maths, -60, 6, "0_10", "written", 100);
        grade(maths, -40, 9, "0_10", "oral", 50);
        grade(maths, -20, 8, "0_10", "practical", 100);
        // History: 50 recorded on 0-100, 5 on 0-10.
        grade(history, -50, 50, "0_100", "written", 100);
        // Period 2: Maths 4 written, History nothing.
        grade(maths, 60, 4, "0_10", "written", 100);
        // Lets the writes above settle before any screen is built.
        idle();
    }

    // -- Screens and taps

    private static void layout(View view) {
        // Measures from the root so the whole window is laid out, not just the given view.
        View root = view.getRootView();
        // The tall 4000 px height gives lists room to create a view for each row, so counting
        // children sees every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        // Fails early when the previous screen started some other activity, or none at all.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume before it is idled and laid
        // out.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        layout(activity.getWindow().getDecorView());
        return activity;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private GradesFragment openGradesSection() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        BottomNavigationView navView = home.findViewById(R.id.nav_view);
        navView.setSelectedItemId(R.id.navigation_grades);
        idle();
        // The fragment is found by the tag the home screen gives the grades section.
        GradesFragment fragment = (GradesFragment) home.getSupportFragmentManager().findFragmentByTag("grades");
        layout(fragment.getView());
        return fragment;
    }

    /** The TextViews under root, in order. */
    private static List<TextView> texts(View root) {
        // Depth-first, parent before its children, so the list follows layout order.
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** Taps the view that shows text, or its nearest ancestor that takes taps. */
    private static void tap(View root, String text) {
        layout(root);
        for (TextView view : texts(root)) {
            // contentEquals compares characters, so styled text still matches a plain string;
            // isShown skips hidden copies of the same label.
            if (view.isShown() && text.contentEquals(view.getText())) {
                View target = view;
                while (!target.hasOnClickListeners() && !target.isClickable()) target = (View) target.getParent();
                target.performClick();
                idle();
                layout(root);
                return;
            }
        }
        // Throws when no shown label carries exactly that text.
        throw new AssertionError("nothing shows " + text);
    }

    /** Opens the popup menu of the period button and picks the item with that title. */
    private static void pickPeriod(View root, int periodNumber) {
        layout(root);
        root.findViewById(R.id.button).performClick();
        idle();
        // The period menu is read from the latest popup window Robolectric saw, so it must be the
        // one this click opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // Menu items are zero-based: period 2 is position 1. The item's title is checked before
        // clicking, and the button's text after.
        int position = periodNumber - 1;
        assertEquals("Period " + periodNumber, list.getAdapter().getItem(position).toString());
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
        layout(root);
        assertEquals("Period " + periodNumber, ((TextView) root.findViewById(R.id.button)).getText().toString());
    }

    private static ListView findList(View root) {
        // Returns the first ListView in depth-first order, or null when the subtree has none.
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) root).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The value of a field the screen code keeps out of sight (progress of a ring, arrow type). */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static float ring(View progressView) throws Exception {
        // The progress field is unboxed to float; Maths' 7.4 on 0-10 gives 0.74.
        return (float) field(progressView, "progress");
    }

    /** Subject label -> average text of the cards shown. */
    private static Map<String, String> cards(GradesFragment fragment) {
        layout(fragment.getView());
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // LinkedHashMap keeps the cards in list order; children with no subject label are skipped.
        Map<String, String> cards = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.subjectLabel);
            if (label != null) {
                cards.put(label.getText().toString(),
                        ((TextView) list.getChildAt(i).findViewById(R.id.averageTextView)).getText().toString());
            }
        }
        return cards;
    }

    private static View card(GradesFragment fragment, String subject) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.subjectLabel);
            if (label != null && subject.contentEquals(label.getText())) return list.getChildAt(i);
        }
        // Only cards currently laid out as children of the list can be found.
        throw new AssertionError("no card for " + subject);
    }

    /** The grade rows of the list: "type value" each, in order. */
    private static List<String> rows(GradesListActivity list) {
        layout(list.tableView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.tableView.getChildCount(); i++) {
            View row = list.tableView.getChildAt(i);
            TextView number = row.findViewById(R.id.numberLabel);
            if (number != null) {
                // Type letter and value, e.g. "W 6.00" for a written 6.
                rows.add(((TextView) row.findViewById(R.id.typeLabel)).getText() + " " + number.getText());
            }
        }
        return rows;
    }

    /** The running averages the chart draws. */
    private static List<Double> chart(GradesListActivity list) {
        List<Double> chart = new ArrayList<>();
        // Only the first data set is read; each entry's y value is the running average up to that
        // grade.
        for (Object entry : list.chartContentView.chartLineView.dataSets.get(0).getEntries()) {
            chart.add(((ChartLineView.Entry) entry).yValue);
        }
        return chart;
    }

    private static String dash(GradesListActivity list) {
        return list.dashContentView.numberView.gradeTextView.getText().toString();
    }

    /** Number rows of the overview: "number subtitle", with "%" when the percent sign shows. */
    private static List<String> numbers(GradesOverviewActivity overview) {
        layout(overview.tableView);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < overview.tableView.getChildCount(); i++) {
            View row = overview.tableView.getChildAt(i);
            TextView number = row.findViewById(R.id.numberLabel);
            if (number != null) {
                // The percent label is a separate view, so its visibility decides whether "%" is
                // appended, e.g. "75% Pass grades".
                boolean percent = row.findViewById(R.id.percentLabel).getVisibility() == View.VISIBLE;
                numbers.add(number.getText() + (percent ? "%" : "") + " "
                        + ((TextView) row.findViewById(R.id.subtitleLabel)).getText());
            }
        }
        return numbers;
    }

    private static GradesListActivity openList(GradesFragment fragment, String subject) {
        card(fragment, subject).findViewById(R.id.cardView).performClick();
        // next() takes the intent the card click started on the home activity.
        return open(GradesListActivity.class, next(fragment.getActivity()));
    }

    private static GradeActivity openAdd(GradesListActivity list) {
        Toolbar toolbar = list.findViewById(R.id.innerToolbar);
        // The menu item is passed straight to onOptionsItemSelected instead of being clicked in
        // the toolbar.
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        return open(GradeActivity.class, next(list));
    }

    private static EditText field(GradeActivity editor, String cell) {
        // Finds the form cell by its id, then the EditText inside that cell's view.
        return editor.form.cellViewFor(editor.form.builder.findCellById(cell)).itemView.findViewById(R.id.editText);
    }

    private static void save(GradeActivity editor) {
        Toolbar toolbar = editor.findViewById(R.id.innerToolbar);
        // Saving uses the same toolbar item id as adding in the list.
        editor.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.itemButton));
        idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private List<DocumentSnapshot> storedGrades() {
        // Idles first so writes from the last action are counted.
        idle();
        return db.collection("grades").whereEqualTo("owner", uid).get().getResult().getDocuments();
    }

    // -- Jobs

    @Test
    public void sectionShowsEachSubjectsAverageForThePeriod() throws Exception {
        GradesFragment fragment = openGradesSection();
        Map<String, String> cards = cards(fragment);
        assertEquals("7.4", cards.get("Maths"));
        assertEquals("5.0", cards.get("History"));
        // Ring progress is the average over the scale's top: 7.4 / 10 and 5 / 10.
        assertEquals(0.74f, ring(card(fragment, "Maths").findViewById(R.id.progressView)), 0.001f);
        assertEquals(0.5f, ring(card(fragment, "History").findViewById(R.id.progressView)), 0.001f);
        assertEquals("Period 1", ((TextView) fragment.getView().findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void periodButtonSwitchesThePeriodInTheSectionTheListAndTheOverview() {
        GradesFragment fragment = openGradesSection();
        pickPeriod(fragment.getView(), 2);
        Map<String, String> cards = cards(fragment);
        // Period 2 holds only Maths' 4, so History has no average and shows "-".
        assertEquals("4.0", cards.get("Maths"));
        assertEquals("-", cards.get("History"));

        // Each screen keeps its own choice: the list opens on period 1.
        GradesListActivity list = openList(fragment, "Maths");
        assertEquals(Arrays.asList("W 6.00", "O 9.00", "P 8.00"), rows(list));
        pickPeriod(list.tableView, 2);
        assertEquals(Arrays.asList("W 4.00"), rows(list));
        assertEquals("4.00", dash(list));

        GradesOverviewActivity overview = openOverview(fragment);
        pickPeriod(overview.tableView, 2);
        // Only Maths has a period 2 average (4), and 4 is below 6, so no grade passes.
        assertEquals(Arrays.asList("4.00 Average of subjects", "0% Pass grades"), numbers(overview));
    }

    private static GradesOverviewActivity openOverview(GradesFragment fragment) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.innerToolbar);
        // Opens the overview through the grades toolbar menu action.
        toolbar.getMenu().performIdentifierAction(R.id.grades_overview, 0);
        return open(GradesOverviewActivity.class, next(fragment.getActivity()));
    }

    @Test
    public void subjectListShowsChartTabsAverageTrendAndRows() throws Exception {
        GradesListActivity list = openList(openGradesSection(), "Maths");
        assertEquals("Maths", list.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("W 6.00", "O 9.00", "P 8.00"), rows(list));
        assertEquals("7.40", dash(list));
        assertEquals(0.74f, ring(list.dashContentView.progressView.progressView), 0.001f);
        // The last grade (8) is below the one before (9).
        assertEquals(TrendView.Type.NEGATIVE, field(list.dashContentView.trendViewContainer.trendView, "type"));
        // Running weighted averages: 600/100 = 6, (600 + 450)/150 = 7, 1850/250 = 7.4.
        assertEquals(Arrays.asList(6.0, 7.0, 7.4), chart(list));

        // The Written tab filters rows, average, trend and chart to written grades, leaving one
        // grade and one chart point.
        tap(list.tableView, "Written");
        assertEquals(Arrays.asList("W 6.00"), rows(list));
        assertEquals("6.00", dash(list));
        assertEquals(TrendView.Type.NEUTRAL, field(list.dashContentView.trendViewContainer.trendView, "type"));
        assertEquals(1, list.chartContentView.chartLineView.dataSets.get(0).getEntries().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typeTabsReadWholeOnAPhone() {
        GradesFragment fragment = openGradesSection();
        List<TextView> labels = texts(openList(fragment, "Maths").tabsContentView.tabLayout);
        labels.addAll(texts(openOverview(fragment).tabsContentView.tabLayout));
        // Eight tab labels in all across the list's and the overview's tab layouts, each checked
        // to fit on one line.
        assertEquals(8, labels.size());
        for (TextView label : labels) {
            assertEquals(label.getText() + " on one line", 1, label.getLineCount());
        }
    }

    @Test
    public void chartHasNoPointWhileNoWeightIsCounted() {
        // A first Maths grade of weight 0 (the form allows 0): no running average exists yet.
        grade(maths, -70, 3, "0_10", "written", 0);
        idle();
        GradesListActivity list = openList(openGradesSection(), "Maths");
        assertEquals(Arrays.asList("W 3.00", "W 6.00", "O 9.00", "P 8.00"), rows(list));
        // At weight 0 the first running average would divide 0 by 0, so it gets no chart point;
        // the later averages are unchanged because it adds no weight.
        assertEquals(Arrays.asList(6.0, 7.0, 7.4), chart(list));
        assertEquals("7.40", dash(list));
    }

    @Test
    public void addEditAndDeleteAGradeFromTheList() {
        GradesFragment fragment = openGradesSection();
        GradesListActivity list = openList(fragment, "Maths");

        // Add: an oral 10, no weight, dated today (period 1).
        GradeActivity editor = openAdd(list);
        assertEquals("New grade", editor.getSupportActionBar().getTitle().toString());
        // Selects the Oral type; the date is left at today, and the weight is left empty.
        tap(editor.form, "Oral");
        field(editor, "grade").setText("10");
        save(editor);
        assertTrue(editor.isFinishing());
        List<DocumentSnapshot> grades = storedGrades();
        // The five grades from setUp plus the new one; it is found as the only grade dated today.
        assertEquals(6, grades.size());
        DocumentSnapshot added = null;
        for (DocumentSnapshot grade : grades) {
            if (day(0).equals(grade.getDate("date"))) added = grade;
        }
        assertEquals(10.0, added.getDouble("value"), 0);
        assertEquals("0_10", added.getString("system"));
        assertEquals("oral", added.getString("type"));
        // With no weight typed in, the grade is stored with weight 100 and weightExists false.
        assertEquals(100.0, added.getDouble("weight"), 0);
        assertEquals(Boolean.FALSE, added.getBoolean("weightExists"));
        assertEquals(maths, added.getDocumentReference("subject"));
        // (1850 + 1000) / 350 = 8.14
        assertEquals(Arrays.asList("W 6.00", "O 9.00", "P 8.00", "O 10.00"), rows(list));
        // The list shows two decimals (8.14) and the section card one (8.1) of 2850 / 350.
        assertEquals("8.14", dash(list));
        assertEquals("8.1", cards(fragment).get("Maths"));

        // Edit the new grade: 7 with weight 50.
        tap(list.tableView, "10.00");
        editor = open(GradeActivity.class, next(list));
        assertEquals("10.00", field(editor, "grade").getText().toString());
        field(editor, "grade").setText("7");
        field(editor, "weight").setText("50");
        save(editor);
        DocumentSnapshot edited = added.getReference().get().getResult();
        assertEquals(7.0, edited.getDouble("value"), 0);
        assertEquals(50.0, edited.getDouble("weight"), 0);
        // Typing a weight sets weightExists to true.
        assertEquals(Boolean.TRUE, edited.getBoolean("weightExists"));
        // (1850 + 350) / 300 = 7.33
        assertEquals("7.33", dash(list));

        // Delete it: asked first, then removed.
        tap(list.tableView, "7.00");
        editor = open(GradeActivity.class, next(list));
        tap(editor.form, "Delete");
        // Delete only asks for confirmation; the count is still 6 until the positive button is
        // pressed.
        assertEquals(6, storedGrades().size());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, storedGrades().size());
        assertEquals(Arrays.asList("W 6.00", "O 9.00", "P 8.00"), rows(list));
        // The card returns to 7.4, the average before the add.
        assertEquals("7.4", cards(fragment).get("Maths"));
    }

    @Test
    public void gradeFormRefusesBadValuesAndWarnsOutsideThePeriods() {
        GradeActivity editor = openAdd(openList(openGradesSection(), "History"));

        // 11 is above the 0-10 scale, and a weight of 150 is above 100: both are reported.
        field(editor, "grade").setText("11");
        field(editor, "weight").setText("150");
        save(editor);
        // Both errors are joined with a newline in one dialog; nothing is written, as the count of
        // 5 below shows.
        assertEquals("The grade is not valid for your grading system.\nThe weight is not valid.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A letter is no value on 0-10, a negative weight is out of range too.
        field(editor, "grade").setText("B");
        field(editor, "weight").setText("-1");
        save(editor);
        assertEquals("The grade is not valid for your grading system.\nThe weight is not valid.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, storedGrades().size());

        // A valid grade dated before the school year: a warning first, Cancel keeps the form.
        field(editor, "grade").setText("7.5");
        field(editor, "weight").setText("100");
        // The date cell shows today in the locale's best "d MMMM yyyy" pattern, so the tap text is
        // built the same way.
        tap(editor.form, new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM yyyy"),
                Locale.getDefault()).format(day(0)));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar before = Calendar.getInstance();
        before.setTime(day(-150));
        // Day -150 is before the year's start at day -100, so the date is in neither period.
        picker.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(editor);
        assertEquals("The date of this grade is outside the current period.", dialogMessage());
        // The negative button keeps the form open and writes nothing.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, storedGrades().size());
        assertFalse(editor.isFinishing());

        // Save in the warning writes it.
        save(editor);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, storedGrades().size());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void overviewShowsRadarMeanOfAveragesAndPassingShare() {
        GradesOverviewActivity overview = openOverview(openGradesSection());
        ChartRadarView radar = overview.chartContentView.chartRadarView;
        Map<String, Double> axes = new HashMap<>();
        List<?> entries = radar.dataSets.get(0).getEntries();
        for (int i = 0; i < radar.labels.size(); i++) {
            // Labels and entries share positions, so each subject's axis label is paired with the
            // value at the same index.
            axes.put(radar.labels.get(i), ((ChartRadarView.Entry) entries.get(i)).value);
        }
        // One side per subject, so two.
        assertEquals(2, radar.numberOfSides);
        assertEquals(7.4, axes.get("MATH"), 0.001);
        assertEquals(5.0, axes.get("HIST"), 0.001);
        // (7.4 + 5) / 2, and 3 of the 4 grades reach 6.
        assertEquals(Arrays.asList("6.20 Average of subjects", "75% Pass grades"), numbers(overview));

        tap(overview.tableView, "Written");
        // Written only: (6 + 5) / 2 = 5.5, and of 6 and 5 only 6 passes, so 50%.
        assertEquals(Arrays.asList("5.50 Average of subjects", "50% Pass grades"), numbers(overview));

        // On 1 - 6 a grade passes from 4: History's 50 of 100 reads 3.5 and fails.
        db.collection("preferences").document(uid).update(Collections.singletonMap("gradingSystem", (Object) "1_6"));
        // A fresh section and overview are opened, so they read the new grading system from the
        // start.
        assertEquals("75% Pass grades", numbers(openOverview(openGradesSection())).get(1));
    }

    @Test
    public void closedScreensAndARebuiltSectionStopFollowingTheStore() {
        GradesFragment fragment = openGradesSection();
        HomeActivity home = (HomeActivity) fragment.getActivity();
        card(fragment, "Maths").findViewById(R.id.cardView).performClick();
        // Controllers are built directly so the screens can be destroyed later.
        ActivityController<GradesListActivity> listScreen = Robolectric.buildActivity(GradesListActivity.class, next(home)).setup();
        Toolbar toolbar = fragment.getView().findViewById(R.id.innerToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.grades_overview, 0);
        ActivityController<GradesOverviewActivity> overviewScreen = Robolectric.buildActivity(GradesOverviewActivity.class, next(home)).setup();
        idle();
        GradesListActivity list = listScreen.get();
        GradesOverviewActivity overview = overviewScreen.get();
        // Non-null request ids show both screens are following the store after setup.
        assertNotNull(list.gradesRequestID);
        assertNotNull(overview.gradesRequestID);

        // Both screens closed, and the section's view dropped while the fragment stays.
        listScreen.destroy();
        overviewScreen.destroy();
        // Detaching destroys the fragment's view while the fragment object stays in the manager.
        home.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(list));
        // The ids are captured before the changes, so they can be compared by identity afterwards.
        List<Object> requests = Arrays.asList(list.prefRequestID, list.gradesRequestID, overview.prefRequestID,
                overview.gradesRequestID, fragment.prefRequestID, fragment.gradesRequestID);
        // A new Maths grade and a preference change reach none of them.
        grade(maths, -10, 7, "0_10", "oral", 50);
        db.collection("preferences").document(uid).update(Collections.singletonMap("time_required", (Object) 600));
        idle();
        List<Object> after = Arrays.asList(list.prefRequestID, list.gradesRequestID, overview.prefRequestID,
                overview.gradesRequestID, fragment.prefRequestID, fragment.gradesRequestID);
        for (int i = 0; i < requests.size(); i++) {
            // The same id objects afterwards show that no screen started a new request in response
            // to the changes.
            assertSame("request " + i, requests.get(i), after.get(i));
        }

        // The view made again follows the store again: (1850 + 350) / 300.
        home.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
        assertEquals("7.3", cards(fragment).get("Maths"));
    }

    @Test
    public void gradingSystemChangeShowsTheAveragesInTheNewScale() {
        GradesFragment fragment = openGradesSection();
        HomeActivity home = (HomeActivity) fragment.getActivity();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        idle();
        View settings = home.getSupportFragmentManager().findFragmentByTag("settings").getView();
        tap(settings, "Grades");
        GradesSettingsActivity gradesSettings = open(GradesSettingsActivity.class, next(home));
        tap(gradesSettings.findViewById(R.id.form), "Grading system");
        GradingSystemActivity systems = open(GradingSystemActivity.class, next(gradesSettings));

        RecyclerView systemsTable = systems.findViewById(R.id.tableView);
        List<String> titles = new ArrayList<>();
        String ticked = null;
        for (int i = 0; i < systemsTable.getChildCount(); i++) {
            // Each child's view holder is a SubtitleCellView; the ticked system is the row whose
            // icon is visible.
            SubtitleCellView row = (SubtitleCellView) systemsTable.getChildViewHolder(systemsTable.getChildAt(i));
            titles.add(row.titleLabel.getText().toString());
            if (row.getIcon().imageView.getVisibility() == View.VISIBLE) ticked = row.titleLabel.getText().toString();
        }
        assertEquals(Arrays.asList("0 - 10", "0 - 100", "0 - 30", "A - F", "0 - 5", "0 - 20", "1 - 5", "1 - 6",
                "6 - 1", "1 - 7"), titles);
        assertEquals("0 - 10", ticked);

        tap(systemsTable, "0 - 100");
        // Choosing a system asks for confirmation in a dialog whose message is the system's title.
        assertEquals("0 - 100", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(systems.isFinishing());
        idle();
        assertEquals("0_100", db.collection("preferences").document(uid).get().getResult().getString("gradingSystem"));
        // Back in the Grades section: Maths (60 + 45 + 80) / 2.5 and History's stored 50.
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_grades);
        idle();
        Map<String, String> cards = cards(fragment);
        // On 0-100 the section shows no decimals: Maths 185 / 2.5 = 74, History its stored 50.
        assertEquals("74", cards.get("Maths"));
        assertEquals("50", cards.get("History"));
    }
}
