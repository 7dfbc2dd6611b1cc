/*
 * Shows the grades of one subject for one school period: a line chart of the running average, type
 * filter tabs, a summary with the average, a progress ring and a trend arrow, one row per grade,
 * and a period selector at the bottom. onCreate builds the cells and reads the subject from the
 * Firestore cache, then listens to the user's preference document, and each event calls refresh.
 * refresh reloads the preference, resolves the period and replaces the grade query listener, whose
 * snapshots pass through refreshGrades into refreshInner. refreshInner re-reads the grades from
 * cache, then sorts, filters, averages, rebuilds the row list and reloads the table. Request ids
 * drop superseded async results, and an EventBus message marks a just-added grade so that one echo
 * snapshot can be skipped.
 */
package app.studente.android.home.grades;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.Grade;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.ui.TrendView;
import app.studente.android.util.AbstractYear;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.Colors;
import app.studente.android.util.GradesCalculator;
import app.studente.android.util.GradesManager;
import app.studente.android.util.PeriodsPicker;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.selvirix.android.simplechart.Animation;
import net.selvirix.android.simplechart.ChartLineView;
import net.selvirix.android.simplechart.ChartView;
import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * In questa Activity viene mostrata la lista delle valutazioni di una disciplina selezionata.
 * Viene mostrato un grafico con la progressione delle medie e una lista con le valutazioni,
 * dettagliate con una breve informazione.
 */
public class GradesListActivity extends AppCompatActivity {
    /** Il percorso della disciplina visualizzata. */
    public static String SUBJECT_PATH_ARG = "subject_path";
    /** L'etichetta della disciplina per la grafica. */
    public static String SUBJECT_TITLE_ARG = "subject_title";

    /** La disciplina visualizzata. */
    Subject subject;
    /** L'indirizzo Firestore della disciplina visualizzata. */
    DocumentReference subjectReference;

    // table view
    TableView tableView;

    // cells
    GradesListChartCellView.ContentView chartContentView;
    /**
     * Row items for the fixed cells are created once and reused in every rebuilt items list; each
     * item's type string must match the id of a registered prototype.
     */
    ChartItem chartItem;

    GradesListPeriodsCellView.ContentView periodsContentView;
    PeriodsItem periodsItem;

    GradesListDashCellView.ContentView dashContentView;
    DashItem dashItem;

    GradesListTabsCellView.ContentView tabsContentView;
    TabsItem tabsItem;

    // data source
    List<ListItem> items = new ArrayList<>();

    // firebase
    ListenerRegistration firListener = null;
    /**
     * Listener on the grade query of the current period, replaced on every successful refresh and
     * removed in onDestroy.
     */
    ListenerRegistration gradesListener = null;

    // grading system e calculator
    Preference preferenceEntity = null;
    /**
     * Set together only after a grade load completes; until then the chart formatter has no scale
     * and returns null.
     */
    GradesManager.Scale currentScale = null;
    GradesCalculator.AverageResult currentAverageResult = null;

    // tipologie delle valutazioni
    GradesManager.Type currentType;
    /**
     * Tab positions map one-to-one to indices of this list, because createTabsCell adds one tab
     * per entry in list order.
     */
    List<GradesManager.Type> filters;

    /**
     * Set to the grade cell's typeface and text size before measuring, so measured widths match
     * what the cell draws.
     */
    Paint gradeNumberPaint; // per calcolare la larghezza dei numeri

    PeriodsPicker periodsPicker;

    // id delle richieste asincrone
    AsyncRequestID prefRequestID;
    /**
     * Compared by reference inside callbacks: a newer request replaces the field, so answers to
     * older requests fail the check and are dropped.
     */
    AsyncRequestID gradesRequestID;

    // attributi
    boolean didAppear = false;
    /**
     * Tab selection events are ignored until the first grade load finishes, so refresh is never
     * reached from a tab before subject and scale are available.
     */
    boolean tabClickEnabled = false;
    /**
     * Id of a grade reported as just added via EventBus; consumed by the next snapshot without
     * pending writes.
     */
    String addedGradeDocumentID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grades_list);

        // Recupera gli argomenti della disciplina
        Bundle extras = getIntent().getExtras();
        // Falls back to the generic subject string when no title extra is passed.
        String title = getString(R.string.subject);
        if (extras != null) {
            if (extras.containsKey(SUBJECT_TITLE_ARG)) {
                title = extras.getString(SUBJECT_TITLE_ARG);
            }
            String subjectPath = extras.getString(SUBJECT_PATH_ARG);
            // The path extra is required to resolve the subject document; every later Firestore
            // step starts from this reference.
            subjectReference = FirebaseWrapper.getInstance().db.document(subjectPath);
        }

        // Toolbar
        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        // Inizializza il selettore dei periodi
        periodsPicker = new PeriodsPicker();
        // The picker's listener is set before any query runs, so the first periodsChanged already
        // updates the button label.
        setup_PeriodsPicker();

        // Inizializza i filtri per le tipologie delle valutazioni
        String allIdentifier = GradesManager.Type.allIdentifier;
        // Starts on the "all" filter, so the first load shows every grade type.
        currentType = GradesManager.getInstance().findFilterTypeById(allIdentifier);
        filters = GradesManager.getInstance().filterTypes;

        // per misurare la larghezza dei numeri
        gradeNumberPaint = new Paint();
        gradeNumberPaint.setAntiAlias(true);

        // Table view
        tableView = findViewById(R.id.tableView);
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.setSeparatorInsetReference(TableView.InsetReference.MARGIN);

        // Crea e registra le celle
        createChartCell();
        createTabsCell();
        createDashCell();
        createPeriodsCell();

        // The "grade" prototype is the only one inflated from a layout resource; the other four
        // reuse the content views created above.
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "chart", chartContentView, GradesListChartCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "tabs", tabsContentView, GradesListTabsCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "dash", dashContentView, GradesListDashCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "grade", R.layout.cell_grade, GradeCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "periods", periodsContentView, GradesListPeriodsCellView.class));

        // Crea il listener di Firestore
        createFirListener();

        // Registra e ascolta EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // From now on chart animations start with a short delay.
        didAppear = true;
    }

    /** Ferma EventBus e i listener di Firestore, che altrimenti raggiungono l'Activity chiusa. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (firListener != null) {
            // Either listener may still be null if the subject was not in cache or no period was
            // resolved.
            firListener.remove();
        }
        if (gradesListener != null) {
            gradesListener.remove();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // un bottone per aggiungere una valutazione
        Utility.ToolbarButton button = new Utility.ToolbarButton(this);
        button.setStyle(Utility.ToolbarButton.Style.PLAIN);
        button.setText(R.string.button_add);
        button.setIcon(R.drawable.ic_toolbar_add);
        // The inflated button carries the itemButton id checked in onOptionsItemSelected.
        Utility.inflateToolbarButton(this, menu, button);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemButton) {
            // apre la view per aggiungere una valutazione
            Intent intent = new Intent(this, GradeActivity.class);
            // Passes this subject's path so the new grade form proposes the current subject.
            intent.putExtra(GradeActivity.PROPOSED_SUBJECT_ARG, subjectReference.getPath());
            startActivity(intent);

            // Returning true marks the item handled; other ids fall through to false.
            return true;
        }

        return false;
    }

    // Setup

    /** Configura l'oggetto PeriodsPicker gestendo i rispettivi eventi. */
    private void setup_PeriodsPicker() {
        periodsPicker.setOnPeriodsChangedListener(new PeriodsPicker.OnPeriodsChangedListener() {
            @Override public void periodSelected(PeriodsPicker picker) {
                // Choosing a period runs the full refresh, which reloads the preference and
                // requeries grades for the picker's chosen period.
                refresh();
            }
            @Override public void periodsChanged(PeriodsPicker picker) {
                AbstractYear.Period period = periodsPicker.currentPeriod();
                // With no current period the button keeps its previous label.
                if (period != null) {
                    periodsContentView.periodButtonView.button.setText(period.label);
                }
            }
        });
    }

    /** Inizializza la cella del grafico. */
    void createChartCell() {
        chartContentView = new GradesListChartCellView.ContentView(this);
        ChartLineView chartLineView = chartContentView.chartLineView;

        // label formatters
        chartLineView.setFormatterListener(new ChartView.FormatterListener() {
            @Override
            public String formattedValue(ChartView chartView, double d) {
                // Axis labels use the current scale's SHORT format; null before the first load,
                // when no scale is known.
                if (currentScale != null) {
                    GradesManager.Format format = GradesManager.Format.SHORT;
                    return currentScale.formattedGrade(d, format);
                } else {
                    return null;
                }
            }
        });

        // animation
        chartLineView.setAnimationListener(new ChartView.AnimationListener() {
            @Override
            public Animation animation(ChartView chartView) {
                // 800 ms animation; once the activity has appeared, the delay is 800 / 4 = 200 ms,
                // otherwise 0.
                long duration = 800;
                Animation animation = new Animation();
                animation.duration = duration;
                animation.delay = (didAppear ? (duration / 4) : 0);

                return animation;
            }
        });

        // settings
        chartLineView.yAxis.gridColor = getColor(R.color.grey4);
        chartLineView.yAxis.delimiterColor = getColor(R.color.grey4);

        chartItem = new ChartItem();
        // Type "chart" must match the prototype id registered in onCreate.
        chartItem.type = "chart";
    }

    /** Inizializza la cella delle tipologie. */
    void createTabsCell() {
        tabsContentView = new GradesListTabsCellView.ContentView(this);
        tabsContentView.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Also blocks selection events fired while tabs are being added below, before any
                // data exists.
                if (tabClickEnabled) {
                    int index = tab.getPosition();
                    // The bounds check prevents an index error if the tab count ever exceeds the
                    // filter list.
                    if (index < filters.size()) {
                        currentType = filters.get(index);
                        refresh();
                    }
                }
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Tabs are added in filter order, which keeps tab position equal to filter index.
        for (GradesManager.Type type : filters) {
            TabLayout.Tab tab = tabsContentView.tabLayout.newTab();
            tab.setText(type.label);
            tabsContentView.tabLayout.addTab(tab);
        }

        tabsItem = new TabsItem();
        tabsItem.type = "tabs";
    }

    /** Inizializza la cella dei numeri e del progresso. */
    void createDashCell() {
        dashContentView = new GradesListDashCellView.ContentView(this);
        dashItem = new DashItem();
        dashItem.type = "dash";
    }

    /** Inizializza la cella dei periodi. */
    void createPeriodsCell() {
        periodsContentView = new GradesListPeriodsCellView.ContentView(this);
        periodsContentView.periodButtonView.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is anchored to the tapped button; a selection comes back through
                // periodSelected.
                periodsPicker.presentMenu(GradesListActivity.this, v);
            }
        });

        periodsItem = new PeriodsItem();
        periodsItem.type = "periods";
    }

    /** Ascolta le modifiche della disciplina da Firestore. */
    void createFirListener() {
        // Reads the subject only from the local cache; if it is not there, no preference listener
        // is attached and the list stays empty.
        subjectReference.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (FirebaseWrapper.documentSnapshotExists(task)) {
                    subject = Subject.createWithDocument(task.getResult());

                    // Interfaccia
                    int color = subject.safeColor().dynamicColorInverse();
                    tabsContentView.tabLayout.setTabsTintColor(color);
                    dashContentView.progressView.progressView.setStartColor(color);
                    dashContentView.progressView.progressView.setEndColor(color);

                    // ascolta la tua configurazione da Firestore
                    DocumentReference reference = UserPreference.getInstance().preferenceReference();
                    // A Firestore snapshot listener fires once right after registration, which
                    // triggers the first refresh; later preference edits refresh again.
                    firListener = reference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(DocumentSnapshot snapshot,
                                FirebaseFirestoreException e) {
                            // The error argument is not checked: every event, failed or not, leads
                            // to refresh.
                            refresh();
                        }
                    });
                }
            }
        });
    }

    // Elaborazione

    /** Ricarica la configurazione e ascolta le valutazioni del periodo corrente. */
    void refresh() {
        // Id richiesta configurazione
        prefRequestID = new AsyncRequestID();
        AsyncRequestID requestID = prefRequestID;

        PeriodsPicker picker = periodsPicker;
        UserPreference preference = UserPreference.getInstance();
        preference.reload(new UserPreference.ReloadCallback() {
            @Override
            public void onComplete(Preference aPreference) {
                if (aPreference != null && prefRequestID == requestID) {
                    // The picker queries the preference's year; the period index resolved here is
                    // captured and applied only after grades load.
                    picker.queryYear = aPreference.getYear();
                    picker.query();
                    PeriodsPicker.Index periodIndex = picker.getQueryCurrentIndex();
                    AbstractYear.Period period = picker.queryCurrentPeriod();
                    if (period != null) {
                        // Drops the listener of the previous period so only one grade query stays
                        // active.
                        if (gradesListener != null) {
                            gradesListener.remove();
                        }

                        // Grades of this subject whose date is in the half-open interval
                        // [startDate, endDate), so a grade exactly at endDate belongs to the next
                        // period.
                        Query query = Grade.scheme().query;
                        query = query.whereEqualTo("subject", subject.document.getReference());
                        query = query.whereGreaterThanOrEqualTo("date", period.startDate);
                        query = query.whereLessThan("date", period.endDate);

                        gradesListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                                refreshGrades(snapshot, aPreference, periodIndex);
                            }
                        });
                    }
                }
            }
        });
    }

    /** Ricarica le valutazioni. */
    void refreshGrades(QuerySnapshot snapshot, Preference preference, PeriodsPicker.Index periodIndex) {
        // A null snapshot comes with an error and leaves the displayed list unchanged.
        if (snapshot != null) {
            boolean refresh = true;
            // Snapshots with local pending writes always refresh; the skip check applies only to
            // snapshots without pending writes.
            if (! snapshot.getMetadata().hasPendingWrites()) {
                // dopo l'aggiunta di una valutazione si ignora la sola modifica dello stesso
                // documento, per non ricalcolare la statistica più volte
                if (addedGradeDocumentID != null) {
                    // Skipped only when the snapshot holds exactly one change, of type MODIFIED,
                    // on the document id from the EventBus message.
                    if (snapshot.getDocumentChanges().size() == 1) {
                        DocumentChange change = snapshot.getDocumentChanges().get(0);
                        boolean isAdd = (change.getType() == DocumentChange.Type.MODIFIED);
                        boolean isJust = change.getDocument().getId().equals(addedGradeDocumentID);
                        if (isAdd && isJust) {
                            refresh = false;
                        }
                    }
                }

                // Cleared after any snapshot without pending writes, skipped or not, so at most
                // one snapshot is skipped per added grade.
                addedGradeDocumentID = null;
            }

            if (refresh) {
                // Passes the query rather than the documents; refreshInner re-reads the full
                // result from cache.
                refreshInner(snapshot.getQuery(), preference, periodIndex);
            }
        }
    }

    /** Ricarica le valutazioni. */
    void refreshInner(Query query,
            Preference preference,
            PeriodsPicker.Index periodIndex) {
        // Id richiesta valutazioni
        gradesRequestID = new AsyncRequestID();
        AsyncRequestID requestID = gradesRequestID;

        query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // Failed, empty-result or superseded reads leave the current list, chart and dash
                // untouched.
                if (task.isSuccessful() && task.getResult() != null && gradesRequestID == requestID) {
                    // calcola i valori
                    GradesManager.Scale scale = GradesManager.getInstance().findScaleById(
                            preference.getGradingSystem());

                    List<Grade> grades = new ArrayList<>();
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        grades.add(Grade.createWithDocument(snapshot));
                    }

                    // ordina
                    Collections.sort(grades, new Comparator<Grade>() {
                        @Override
                        public int compare(Grade o1, Grade o2) {
                            int result = o1.getDate().compareTo(o2.getDate());
                            return (result == 0 ? o1.getAdded().compareTo(o2.getAdded()) : result);
                        }
                    });

                    // filtra
                    List<Grade> filteredGrades = new ArrayList<>();
                    for (Grade grade : grades) {
                        // The "all" filter keeps everything; otherwise the grade's type must equal
                        // the selected type's identifier.
                        boolean isValid = (currentType.isAll || currentType.identifier.equals(grade.getType()));
                        if (isValid) {
                            filteredGrades.add(grade);
                        }
                    }
                    // From here on, calculations, the chart and the rows use only the filtered
                    // grades.
                    grades = filteredGrades;

                    GradesCalculator calculator = new GradesCalculator();
                    calculator.grades = grades;
                    calculator.scale = scale;
                    calculator.calculate();

                    String allIdentifier = GradesManager.Type.allIdentifier;
                    // Reads the "all" bucket, which here covers only the grades that passed the
                    // current filter.
                    GradesCalculator.AverageResult result = calculator.resultsByType.get(allIdentifier);

                    // qual'è il numero con la maggiore larghezza?
                    Typeface typeface = GradeCellView.numberTypeFace();
                    gradeNumberPaint.setTypeface(typeface);
                    gradeNumberPaint.setTextSize(GradeCellView.numberTextSize(GradesListActivity.this));

                    int maxWidth = 0;
                    for (Grade grade : grades) {
                        String label = scale.formattedGrade(grade.readValue(scale), GradesManager.Format.GRADE);
                        // Rounded up, so the column is never narrower than the measured text.
                        int width = (int)Math.ceil(gradeNumberPaint.measureText(label));
                        maxWidth = Math.max(maxWidth, width);
                    }

                    // crea gli items
                    List<GradeItem> gradeItems = new ArrayList<>();
                    for (Grade grade : grades) {
                        String gradeString = scale.formattedGrade(grade.readValue(scale), GradesManager.Format.GRADE);
                        // The type's short label shown in the row is looked up from the grade's
                        // type id.
                        GradesManager.Type type = GradesManager.getInstance().findTypeById(grade.getType());

                        // A locale-aware pattern from the "d MMMM yyyy" skeleton, so day, full
                        // month name and year appear in the locale's own order.
                        String localePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM yyyy");
                        SimpleDateFormat dateFormat = new SimpleDateFormat(localePattern, Locale.getDefault());
                        String date = dateFormat.format(grade.getDate());

                        // crea l'item
                        GradeItem gradeItem = new GradeItem();
                        gradeItem.type = "grade";
                        gradeItem.grade = grade;
                        gradeItem.formattedDate = date;
                        gradeItem.formattedType = type.shortLabel;
                        gradeItem.formattedGrade = gradeString;
                        gradeItem.width = maxWidth;
                        gradeItems.add(gradeItem);
                    }

                    // salva i risultati
                    currentAverageResult = result;
                    preferenceEntity = preference;
                    currentScale = scale;

                    // aggiorna il selettore dei periodi
                    periodsPicker.year = preference.getYear();
                    periodsPicker.setCurrentIndex(periodIndex);
                    periodsPicker.periodsChanged();

                    // aggiorna e ricarica
                    refreshDash();
                    refreshChart();

                    // Row order is fixed: chart, tabs, dash, one row per grade in sorted order,
                    // then the periods selector last.
                    items = new ArrayList<>();
                    items.add(chartItem);
                    items.add(tabsItem);
                    items.add(dashItem);

                    for (GradeItem gradeItem : gradeItems) {
                        items.add(gradeItem);
                    }

                    items.add(periodsItem);

                    // After the first full load, tab changes are allowed to trigger refresh.
                    tabClickEnabled = true; // ora i tab sono abilitati

                    tableView.tableAdapter().reload();
                    // The chart animation starts after the table reload, using the data set by
                    // refreshChart above.
                    chartContentView.chartLineView.startAnimation();
                }
            }
        });
    }

    /** Mostra la media generale e il grado di progresso nel cerchio. */
    void refreshDash() {
        // aggiorna la media
        String formattedAverage = currentAverageResult.formattedValues.get(GradesManager.Format.MEDIUM);
        dashContentView.numberView.gradeTextView.setText(formattedAverage);

        // aggiorna il grado di progresso nel cerchio
        double progress = 0;
        // With no average, such as when no grades are left after filtering, the ring shows 0
        // progress.
        if (currentAverageResult.average != null) {
            // The scale maps the average to the ring's fill fraction.
            progress = currentScale.gradeProgress(currentAverageResult.average);
        }
        dashContentView.progressView.progressView.setProgress((float)progress);

        // aggiorna il trend
        TrendView.Type trendType = TrendView.Type.NEUTRAL;
        // Only the sign of the trend matters: above 0 is positive, below 0 negative, exactly 0
        // neutral.
        if (currentAverageResult.trend > 0) {
            trendType = TrendView.Type.POSITIVE;
        } else if (currentAverageResult.trend < 0) {
            trendType = TrendView.Type.NEGATIVE;
        }

        int positiveColor = getColor(R.color.trendPositive);
        int negativeColor = getColor(R.color.trendNegative);
        int neutralColor = getColor(R.color.grey2);
        // Arrow color follows the trend type: positive, negative or grey for neutral.
        int arrowTint = (trendType == TrendView.Type.POSITIVE ? positiveColor :
                (trendType == TrendView.Type.NEGATIVE ? negativeColor : neutralColor));

        dashContentView.trendViewContainer.trendView.setType(trendType);
        dashContentView.trendViewContainer.trendView.setArrowTint(arrowTint);
    }

    /** Ricarica il grafico con le nuove progressioni. */
    void refreshChart() {
        ChartLineView chartLineView = chartContentView.chartLineView;
        RectF insets = chartLineView.getInsets();
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // Horizontal chart insets are set to the activity margin; the chart cell itself has zero
        // content margins.
        insets.left = margin;
        insets.right = margin;

        // Axis direction and its minimum and maximum values are taken from the current scale.
        chartLineView.yAxis.ascending = currentScale.valueAscending;
        chartLineView.yAxis.undefinedMinimum = currentScale.minimumValue;
        chartLineView.yAxis.undefinedMaximum = currentScale.maximumValue;

        // dataset
        ChartLineView.DataSet dataSet = chartLineView.createDataSet();
        setupDataSet(dataSet);

        // data entries
        for (int i = 0; i < currentAverageResult.averageProgression.size(); i++) {
            Double value = currentAverageResult.averageProgression.get(i);
            ChartLineView.Entry entry = dataSet.createEntry();
            entry.xValue = i;
            entry.yValue = value;
            dataSet.addEntry(entry);
        }

        List<ChartView.DataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        // Replaces any previous data sets with this single one; notifyChange then applies the
        // change.
        chartLineView.dataSets = dataSets;

        chartLineView.notifyChange();
    }

    /** Configura il dataset del grafico usando il colore della disciplina. */
    void setupDataSet(ChartLineView.DataSet dataSet) {
        // Uses the subject's plain dynamic color, while the tabs and ring use the inverse variant.
        int color = subject.safeColor().dynamicColor();

        dataSet.tintColor = color;
        // The fill below the line fades from 40% alpha of the line color to fully transparent.
        dataSet.gradientStartColor = Colors.colorWithAlpha(color, 0.400f);
        dataSet.gradientEndColor = Colors.colorWithAlpha(color, 0.000f);
        dataSet.gradientEndY = 0.85f;
    }

    // Evento EventBus

    /** Gestisce l'aggiunta di una valutazione. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utility.GradeAddedMessage message) {
        // Runs on the main thread, like the Firestore callbacks here, so refreshGrades sees this
        // id on the next snapshot.
        addedGradeDocumentID = message.documentID;
    }

    // Tipi di cella

    static class ListItem {
        /**
         * Key of the prototype used to build this row's cell.
         */
        String type;
        boolean placeholder = false;
    }

    static class PeriodsItem extends ListItem {

    }

    static class DashItem extends ListItem {

    }

    static class TabsItem extends ListItem {

    }

    static class GradeItem extends ListItem {
        /**
         * Preformatted texts, so binding a cell does no formatting work.
         */
        String formattedDate;
        String formattedType;
        String formattedGrade;
        /**
         * Common number column width in pixels, the same for every row of one load.
         */
        int width;

        /**
         * Kept so that tapping the row can open this grade's document.
         */
        Grade grade;
    }

    static class ChartItem extends ListItem {

    }

    // DataSource

    class MyDataSource extends TableDataSource {
        @Override
        public int numberOfSections() {
            // A single section holding every row of the items list.
            return 1;
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return items.size();
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            // The item's type string selects which registered prototype builds the cell.
            return items.get(path.row).type;
        }

        @Override
        public void configureCell(TableCellView cell, TableView.Path path) {
            ListItem item = items.get(path.row);

            // Only grade cells need binding; the other cells show content views that the activity
            // updates directly.
            if (cell instanceof GradeCellView) {
                GradeCellView gradeCell = (GradeCellView)cell;
                // The cast holds because rows built from the "grade" prototype are always backed
                // by a GradeItem.
                GradeItem gradeItem = (GradeItem)item;
                gradeCell.dateLabel.setText(gradeItem.formattedDate);
                gradeCell.typeLabel.setText(gradeItem.formattedType);
                gradeCell.numberLabel.setText(gradeItem.formattedGrade);
                gradeCell.setNumberContainerWidth(gradeItem.width);
            }
        }

        @Override
        public boolean displaySeparatorAt(TableView.Path path) {
            ListItem item = items.get(path.row);
            // Separators are drawn only under grade rows, not under the chart, tabs, dash or
            // periods cells.
            if (item instanceof GradeItem) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);
            ListItem item = items.get(path.row);
            if (item instanceof GradeItem) {
                GradeItem gradeItem = (GradeItem)item;
                Grade grade = gradeItem.grade;
                // Opens GradeActivity in edit mode with this grade's document path.
                DocumentReference reference = grade.document.getReference();

                // Apre l'activity con il dettaglio della valutazione
                Intent intent = new Intent(GradesListActivity.this, GradeActivity.class);
                intent.putExtra(GradeActivity.EDIT_ARG, true);
                intent.putExtra(GradeActivity.GRADE_PATH_ARG, reference.getPath());
                startActivity(intent);
            }
        }
    }
}
