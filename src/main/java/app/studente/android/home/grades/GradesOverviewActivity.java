/*
 * Shows a grades overview as a one-section table: a radar chart of per-subject averages, filter
 * tabs, two number cells (the mean of the subject averages and the share of passing grades) and a
 * period button. onCreate builds the shared cell views, registers them as table prototypes, then
 * starts a listener on preferences and subjects whose every callback runs refreshData. refreshData
 * reloads the preference, resolves the period and replaces the grades snapshot listener with one
 * bound to that period's dates. Each grades event runs refreshInner, which reads subjects and
 * grades from cache, fills the chart, rebuilds items and reloads the table, with request IDs
 * dropping stale results.
 */
package app.studente.android.home.grades;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import app.studente.android.R;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Grade;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.util.AbstractYear;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.GradesCalculator;
import app.studente.android.util.GradesManager;
import app.studente.android.util.PeriodsPicker;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.simplechart.Animation;
import net.selvirix.android.simplechart.ChartRadarView;
import net.selvirix.android.simplechart.ChartView;
import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;

public class GradesOverviewActivity extends AppCompatActivity {

    // Colled when the animation completes
    @Override public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        this.didAppear = true;
    }

    TableView tableView;
    /**
     * Backing list of the table data source, which reads it for the row count, the cell type and
     * the cell contents; refreshInner swaps in a new list before reloading the table.
     */
    List<ListItem> items = new ArrayList<>();
    /**
     * The chart, tabs and periods items are created once and reused in every rebuilt list, since
     * their cells show shared content views rather than per-row data.
     */
    ChartItem chartItem;
    TabsItem tabsItem;
    PeriodsItem periodsItem;

    /**
     * Created once in onCreate and handed to the table prototypes, so chart data, the selected tab
     * and the period label persist across table reloads.
     */
    GradesOverviewChartCellView.ContentView chartContentView;
    GradesOverviewPeriodsCellView.ContentView periodsContentView;
    GradesOverviewTabsCellView.ContentView tabsContentView;
    PeriodsPicker periodsPicker;

    /**
     * Each refresh stores a new ID object here; async callbacks compare their captured ID with the
     * field by reference and stop if a newer refresh has replaced it.
     */
    AsyncRequestID prefRequestID;
    AsyncRequestID gradesRequestID;
    /**
     * Only one grades listener is kept: refreshData removes the old one before adding the next,
     * and onDestroy removes the last.
     */
    ListenerRegistration gradesListener; // Listen data changes

    /**
     * Filter used by gradesWithSnapshot; the tabs set it by position in filters, whose order
     * matches the tabs added in createTabsCell.
     */
    GradesManager.Type currentType;
    List<GradesManager.Type> filters;
    /**
     * Stays null until the first refreshInner completes, and the chart formatter returns null
     * while it is null.
     */
    GradesManager.Scale currentScale = null;

    boolean didAppear = false; // Verify if the animation is completed
    /**
     * Tab selection events are ignored until refreshInner has finished its first load.
     */
    boolean tabClickEnabled = false;

    MultipleListener multipleListener;

    Preference preferenceEntity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grades_overview);

        MaterialToolbar myToolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.grades_overview));

        // Init data source
        this.items = new ArrayList<>();
        GradesManager manager = GradesManager.getInstance();
        // Starts from the filter found by the all identifier, so the first load includes grades of
        // every type.
        this.currentType = manager.findFilterTypeById(GradesManager.Type.allIdentifier);
        this.filters = manager.filterTypes;

        periodsPicker = new PeriodsPicker();
        // The picker listener must exist before refreshInner calls periodsChanged, which sets the
        // period button label.
        setup_PeriodsPicker();

        tableView = findViewById(R.id.tableView);
        // One section with one row per item; the cell type is the item's type string, which must
        // equal a prototype name registered below ("chart", "tabs", "number" or "periods").
        tableView.tableAdapter().setDataSource(new TableDataSource() {
            @Override
            public int numberOfSections() {
                return 1;
            }

            @Override
            public int numberOfRowsInSection(int section) {
                return items.size();
            }

            @Override
            public String cellTypeAt(TableView.Path path) {
                return items.get(path.row).type;
            }

            @Override
            public void configureCell(TableCellView cellView, TableView.Path path) {

                ListItem item = items.get(path.row);

                // Only number cells need per-row binding; the other cells show content views that
                // refreshInner and the picker fill directly.
                if (item instanceof NumberItem) {
                    GradesOverviewNumberCellView cell = (GradesOverviewNumberCellView) cellView;
                    NumberItem numberItem = (NumberItem) item;
                    cell.numberLabel.setText(numberItem.text);
                    cell.subtitleLabel.setText(numberItem.subtitle);
                    int percentVisibility = numberItem.displayPercentage ? View.VISIBLE : View.GONE;
                    cell.percentLabel.setVisibility(percentVisibility);
                    cell.progressView.setProgress((float) numberItem.progress);
                    // Bottom spacing is the inverse of isLast, so the first number cell keeps its
                    // gap and the last one, flagged in refreshInner, has none.
                    cell.setContainerBottomSpacing(!numberItem.isLast);
                }

            }

            @Override
            public boolean displaySeparatorAt(TableView.Path path) {
                ListItem item = items.get(path.row);
                // Only the chart row draws a separator.
                if (item instanceof ChartItem) return true;
                return false;
            }

        });
        tableView.setSeparatorInsetReference(TableView.InsetReference.MARGIN);

        // The content views must exist before the prototypes below reference them; createTabsCell
        // also needs filters, set above.
        createChartCell();
        createTabsCell();
        createPeriodsCell();

        tableView.tableAdapter().registerPrototype(
                new TablePrototype.Cell("chart", chartContentView, GradesOverviewChartCellView.class));
        tableView.tableAdapter().registerPrototype(
                new TablePrototype.Cell("periods", periodsContentView, GradesOverviewPeriodsCellView.class));
        tableView.tableAdapter().registerPrototype(
                new TablePrototype.Cell("tabs", tabsContentView, GradesOverviewTabsCellView.class));
        tableView.tableAdapter().registerPrototype(
                new TablePrototype.Cell("number", R.layout.grades_overview_number, GradesOverviewNumberCellView.class));

        // Started last because its callbacks reach refreshData, which uses the picker, the content
        // views and the table set up above.
        createFirListener();
    }

    private void setup_PeriodsPicker() {
        periodsPicker.setOnPeriodsChangedListener(new PeriodsPicker.OnPeriodsChangedListener() {
            @Override
            public void periodSelected(PeriodsPicker sender) {
                // Choosing a period reruns the whole refresh, which then loads grades for that
                // period.
                refreshData();
            }

            @Override
            public void periodsChanged(PeriodsPicker sender) {
                // Called from refreshInner after the year and index are set, so the button shows
                // the period whose grades were just loaded.
                AbstractYear.Period p = periodsPicker.currentPeriod();
                if (p != null)
                    periodsContentView.periodButtonView.button.setText(p.label);
            }
        });
    }

    void createChartCell() {
        chartContentView = new GradesOverviewChartCellView.ContentView(this);

        ChartRadarView chartView = chartContentView.chartRadarView;

        chartView.setFormatterListener(new ChartView.FormatterListener() {
            @Override
            public String formattedValue(ChartView chartView, double value) {
                // Values are formatted in the short form of the current scale; until a scale is
                // known the formatter returns null.
                String val = null;
                if (currentScale != null)
                    val = currentScale.formattedGrade(value, format());
                return val;
            }

            GradesManager.Format format() {
                return GradesManager.Format.SHORT;
            }
        });

        chartView.setAnimationListener(new ChartView.AnimationListener() {
            @Override
            public Animation animation(ChartView ignored) {
                Animation anim = new Animation();
                anim.duration = 800;
                // No delay before the entry transition ends, 200 ms after it.
                anim.delay = didAppear ? 200 : 0;
                return anim;
            }
        });

        chartView.yAxis.gridColor = getColor(R.color.grey5);
        chartView.yAxis.delimiterColor = getColor(R.color.grey3);
        chartView.xAxis.textTypeFace = Typeface.create("sans-serif", Typeface.BOLD);
        chartView.xAxis.textSize = Utility.spToPx(12);
        chartView.xAxis.textColor = getColor(R.color.secondaryLabelColor);
        chartView.lineWidth = Utility.dpToPx(3);
        chartView.lineDotRadius = Utility.dpToPx(5);
        chartView.lineDotBorderWidth = Utility.dpToPx(1.5f);
        chartView.lineDotEnabled = true;

        // The type string must match the "chart" prototype registered in onCreate.
        this.chartItem = new ChartItem();
        this.chartItem.type = "chart";
    }

    void createPeriodsCell() {
        periodsContentView = new GradesOverviewPeriodsCellView.ContentView(this);

        periodsContentView.periodButtonView.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The period menu is anchored to the tapped button.
                periodsPicker.presentMenu(GradesOverviewActivity.this, view);
            }
        });

        this.periodsItem = new PeriodsItem();
        this.periodsItem.type = "periods";
    }

    void createTabsCell() {
        tabsContentView = new GradesOverviewTabsCellView.ContentView(this);

        tabsContentView.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Ignores selections before the first data load has completed.
                if (!tabClickEnabled) return;
                int i = tab.getPosition();
                // The position is checked against filters before indexing, so a tab beyond the
                // list does nothing.
                if (i < filters.size()) {
                    currentType = filters.get(i);
                    refreshData();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // One tab per filter in list order, so a tab's position is its index in filters.
        for (GradesManager.Type type : filters) {
            TabLayout.Tab tab = tabsContentView.tabLayout.newTab();
            tab.setText(type.label);
            tabsContentView.tabLayout.addTab(tab);
        }

        int tint = getColor(R.color.colorPrimary);
        tabsContentView.tabLayout.setTabsTintColor(tint);

        this.tabsItem = new TabsItem();
        this.tabsItem.type = "tabs";
    }

    void createFirListener() {
        multipleListener = new MultipleListener();
        // Any callback from either query, including one with an error, runs refreshData; the
        // snapshot and error are not read.
        multipleListener.queries = Arrays.asList(
                Preference.scheme().query,
                Subject.scheme().query
        );

        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(@NonNull MultipleListener.AbstractListener listener,
                                   @Nullable QuerySnapshot querySnapshot,
                                   @Nullable FirebaseFirestoreException e) {

                // Refresh the data
                refreshData();
            }
        });

        // Called after the queries and the callback have been set.
        multipleListener.commit();
    }

    /**
     * Stops the Firestore listeners, so refreshData and refreshInner no longer run for a closed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (multipleListener != null)
            multipleListener.remove();
        if (gradesListener != null)
            gradesListener.remove();
    }

    void refreshData() {
        // Preference
        prefRequestID = new AsyncRequestID();
        // Captured for the callback; a later refreshData replaces the field, making this callback
        // stale.
        AsyncRequestID requestID = prefRequestID;
        UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
            @Override
            public void onComplete(Preference preference) {
                // A missing preference or a superseded request ends the refresh here.
                if (preference == null || prefRequestID != requestID)
                    return;

                // The picker resolves the period from the preference's year through its query
                // fields; the displayed year and index are only set in refreshInner once grades
                // have loaded.
                periodsPicker.queryYear = preference.getYear();
                periodsPicker.query();

                PeriodsPicker.Index periodIndex = periodsPicker.getQueryCurrentIndex();
                AbstractYear.Period period = periodsPicker.queryCurrentPeriod();

                if (period != null) {
                    // Removes the previous period's listener so events from an old date range no
                    // longer trigger refreshes.
                    if (gradesListener != null)
                        gradesListener.remove();

                    // Start date inclusive and end date exclusive, so a grade dated exactly at
                    // endDate falls outside this period.
                    Query gradesQuery = Grade.scheme().query
                            .whereGreaterThanOrEqualTo("date", period.startDate)
                            .whereLessThan("date", period.endDate);

                    gradesListener = gradesQuery
                            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                @Override
                                public void onEvent(@Nullable QuerySnapshot value,
                                                    @Nullable FirebaseFirestoreException error) {

                                    // Every event, including an error, runs refreshInner, which
                                    // reads from cache instead of using the event's snapshot.
                                    refreshInner(gradesQuery, preference, periodIndex);
                                }
                            });
                }
            }
        });
    }

    void refreshInner(Query query, Preference preference, PeriodsPicker.Index periodIndex) {
        // Checked only after both cache reads, so the newest event's pass alone applies its
        // results.
        gradesRequestID = new AsyncRequestID();
        AsyncRequestID requestID = gradesRequestID;

        // Resolved from the preference's grading system and used for chart range, formatting and
        // both number cells.
        GradesManager.Scale scale = GradesManager.getInstance()
                .findScaleById(preference.getGradingSystem());

        // Subjects and then the period's grades are read from the local cache, nested so both are
        // ready together; a failed read or a null result ends the refresh without changing state.
        Subject.scheme().query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (!task.isSuccessful()) return;
                QuerySnapshot qs = task.getResult();
                if (qs == null) return;

                List<Subject> subjects = new ArrayList<>();
                for (DocumentSnapshot doc : qs) {
                    Subject s = Subject.createWithDocument(doc);
                    subjects.add(s);
                }

                query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (!task.isSuccessful()) return;
                        QuerySnapshot qs = task.getResult();
                        if (qs == null) return;
                        if (gradesRequestID != requestID) return;

                        // The screen state is committed only here, after the stale check, so the
                        // picker label and scale always match the displayed data.
                        preferenceEntity = preference;
                        currentScale = scale;
                        periodsPicker.year = preference.getYear();
                        periodsPicker.setCurrentIndex(periodIndex);
                        periodsPicker.periodsChanged();

                        List<Grade> grades = gradesWithSnapshot(qs);
                        GradeResults gradeResults = gradeResultsWithGrades(grades, preference);

                        // Update chart
                        boolean ascending = scale.valueAscending;

                        ChartRadarView chartView = chartContentView.chartRadarView;

                        // The y axis is fixed to the scale's own range and direction instead of
                        // fitting the data.
                        chartView.yAxis.ascending = ascending;
                        chartView.yAxis.rangeBehavior = ChartView.Axis.RangeBehavior.CUSTOM;
                        chartView.yAxis.customMinimum = scale.minimumValue;
                        chartView.yAxis.customMaximum = scale.maximumValue;

                        ChartRadarView.DataSet dataSet = chartView.createDataSet();

                        int tint = getColor(R.color.colorPrimary);
                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
                        int backgroundColor = typedValue.data;

                        dataSet.tintColor = tint;
                        // Fill is the tint at 15% alpha: 255 × 0.15 = 38.25, rounded to 38.
                        dataSet.fillColor = ColorUtils.setAlphaComponent(tint, Math.round(255 * 0.15f));
                        // Dot borders use the theme background colour so dots stand out from the
                        // line.
                        dataSet.lineDotBorderColor = backgroundColor;

                        List<String> labels = new ArrayList<>();

                        // Adding subjects
                        for (Subject s :  subjects) {
                            String subjectId = s.document.getId();
                            if (gradeResults.results.containsKey(subjectId)) {
                                Map<String, GradesCalculator.AverageResult> resultsByType = gradeResults.results.get(subjectId);
                                // The all result is used even under a tab filter because the
                                // grades were already filtered by currentType in
                                // gradesWithSnapshot.
                                GradesCalculator.AverageResult result = resultsByType.get(GradesManager.Type.allIdentifier);
                                ChartRadarView.Entry entry = dataSet.createEntry();
                                if (result.average != null) {
                                    // Uses the short-format rounded value, the same form the axis
                                    // formatter prints.
                                    entry.value = result.roundedValues.get(GradesManager.Format.SHORT).doubleValue();
                                    dataSet.addEntry(entry);
                                    String label = s.getShortName().toUpperCase();
                                    labels.add(label);
                                }
                            }
                        }

                        List<ChartView.DataSet> dataSets = new ArrayList<>();
                        dataSets.add(dataSet);

                        chartView.dataSets = dataSets;
                        chartView.numberOfSides = labels.size();
                        chartView.labels = labels;
                        refreshChart();

                        // Rows are rebuilt in a fixed order: chart, tabs, subjects average,
                        // positive share, periods.
                        items = new ArrayList<>();
                        items.add(chartItem);
                        items.add(tabsItem);

                        NumberItem item1 = generalNumberItem(grades, gradeResults, preference);
                        items.add(item1);

                        NumberItem item2 = positiveNumberItem(grades, preference);
                        item2.isLast = true;

                        items.add(item2);
                        items.add(periodsItem);

                        // Tabs become active once the first data is shown.
                        tabClickEnabled = true;
                        tableView.tableAdapter().reload();

                        // Start the animation
                        chartContentView.chartRadarView.startAnimation();
                    }
                });
            }
        });
    }

    /**
     * Unweighted mean of subject averages: subjects averaging 7 and 8.5 give (7 + 8.5) / 2 = 7.75
     * whatever their grade counts; with no subject average the text is the not-available string
     * and progress is 0.
     */
    NumberItem generalNumberItem(List<Grade> grades, GradeResults gradeResults, Preference preference) {
        GradesManager.Scale scale = GradesManager.getInstance().findScaleById(preference.getGradingSystem());
        String all = GradesManager.Type.allIdentifier;

        int c = 0;
        double sum = 0;
        for (Map.Entry<String, Map<String, GradesCalculator.AverageResult>> e :  gradeResults.results.entrySet()) {
            String subjectId = e.getKey();
            Map<String, GradesCalculator.AverageResult> resultsByType = e.getValue();
            // Each subject's result map is read by the all identifier and its average may be null.
            Double average = resultsByType.get(all).average;
            if (average != null) {
                sum += average;
                c += 1;
            }
        }

        double p = 0;
        String text = GradesManager.getInstance().gradesNotAvailableString;
        if (c > 0) {
            sum /= c;
            text = scale.formattedGrade(sum, GradesManager.Format.MEDIUM);
            p = scale.gradeProgress(sum);
        }

        NumberItem item = new NumberItem();
        item.type = "number";
        item.text = text;
        item.subtitle = getString(R.string.subjects_average);
        item.progress = p;
        return item;
    }

    /**
     * Share of grades meeting the scale's pass mark: 7 of 9 gives 0.777…, rounded to 78, so the
     * text is "78" and progress 0.78; with no grades it shows the not-available string and hides
     * the percent sign.
     */
    NumberItem positiveNumberItem(List<Grade> grades, Preference preference) {
        GradesManager.Scale scale = GradesManager.getInstance().findScaleById(preference.getGradingSystem());
        boolean displayPercentage = false;

        int c = grades.size();
        int passed = 0;
        for (Grade g : grades) {
            if (scale.checkPassMark(g.readValue(scale))) passed++;
        }
        double p = 0;
        String text = GradesManager.getInstance().gradesNotAvailableString;
        if (c > 0) {
            double ratio = passed / (double)c;
            int percentage = (int)Math.round(ratio * 100);
            // Progress comes from the rounded percentage so the ring matches the printed number.
            p = percentage / (double)100;
            text = String.valueOf(percentage);
            displayPercentage = true;
        }

        NumberItem item = new NumberItem();
        item.type = "number";
        item.text = text;
        item.subtitle = getString(R.string.positive_grades);
        item.progress = p;
        item.displayPercentage = displayPercentage;
        return item;
    }

    /**
     * Keeps every grade when the filter is the all type, otherwise only grades whose type equals
     * the filter's identifier.
     */
    List<Grade> gradesWithSnapshot(QuerySnapshot qs) {
        List<Grade> grades = new ArrayList<>();
        for (DocumentSnapshot doc : qs) {
            Grade g = Grade.createWithDocument(doc);
            boolean include = currentType.isAll || currentType.identifier.equals(g.getType());
            if (include)
                grades.add(g);
        }
        return grades;
    }

    /**
     * Groups grades by subject document ID, skipping grades without a subject reference, and runs
     * a new calculator per group, storing its results by type under that subject ID.
     */
    GradeResults gradeResultsWithGrades(List<Grade> grades, Preference preference) {
        GradesManager.Scale scale = GradesManager.getInstance().findScaleById(preference.getGradingSystem());
        Map<String, List<Grade>> gradesBySubject = new HashMap<>();
        for (Grade g :  grades) {
            DocumentReference ref = g.getSubjectReference();
            if (ref == null)
                continue;
            String subjectId = ref.getId();
            if (!gradesBySubject.containsKey(subjectId)) {
                gradesBySubject.put(subjectId, new ArrayList<Grade>());
            }
            gradesBySubject.get(subjectId).add(g);
        }

        GradeResults gradeResults = new GradeResults();
        for (Map.Entry<String, List<Grade>> e : gradesBySubject.entrySet()) {
            String subjectId = e.getKey();
            List<Grade> subjectGrades = e.getValue();
            GradesCalculator calculator = new GradesCalculator();
            calculator.grades = subjectGrades;
            calculator.scale = scale;
            calculator.calculate();
            gradeResults.results.put(subjectId, calculator.resultsByType);
        }

        return gradeResults;
    }

    /**
     * Sets side insets to the activity margin and the bottom inset to 24 dp, then asks the chart
     * to redraw with the data set in refreshInner.
     */
    void refreshChart() {
        ChartRadarView chartView = chartContentView.chartRadarView;
        RectF insets = chartView.getInsets();
        insets.left = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        insets.right = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        insets.bottom = Utility.dpToPx(24);
        chartView.setInsets(insets);
        chartView.notifyChange();
    }

    /**
     * Row model; type selects the registered prototype used to render the row.
     */
    static class ListItem {
        String type;
    }
    static class ChartItem extends ListItem {}
    static class TabsItem extends ListItem {}
    static class PeriodsItem extends ListItem {}
    /**
     * Values for a number cell; displayPercentage shows the percent label and isLast drops the
     * bottom spacing.
     */
    static class NumberItem extends ListItem {
        String text;
        String subtitle;
        double progress;
        boolean displayPercentage = false;
        boolean isLast = false;
    }
    /**
     * Subject document ID mapped to that subject's results keyed by grade type identifier.
     */
    static class GradeResults {
        Map<String, Map<String, GradesCalculator.AverageResult>> results = new HashMap<>();
    }
}
