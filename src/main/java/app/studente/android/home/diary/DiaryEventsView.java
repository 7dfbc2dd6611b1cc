/*
 * Shows a user's tasks from Firestore, either as one list for a single day or as date-headed
 * sections over thirty days. setDisplayMode and setDate must be called before reload(). reload()
 * builds the query and registers a snapshot listener, and each change re-reads the cache through
 * refresh(). Every task is then built asynchronously, and refreshInner and refreshTable rebuild
 * the sections that the data source serves. Tapping the done toggle writes the change at once and
 * uses pendingTaskDocumentID to skip the echoed snapshot. In day mode, a long press starts drag
 * reordering, and endReordering saves the new order as descending weights.
 */
package app.studente.android.home.diary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Category;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.FirTask;
import app.studente.android.firebase.model.Subject;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.EasyTime;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.selvirix.android.tableview.StickyHeader;
import net.selvirix.android.tableview.TableAdapter;
import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.StickyHeaderView;
import net.selvirix.android.tableview.view.TableCellView;

/**
 * Acts as the done-button listener of every cell it configures, so it handles all toggle taps
 * itself.
 */
public class DiaryEventsView extends FrameLayout implements DiaryEventCellView.OnClickDoneButton {

    public enum DisplayMode { DAY, LIST }

    TableView tableView;
    AsyncRequestID requestID;
    Query taskQuery;

    private DisplayMode displayMode;
    private Date date;

    /**
     * Replaced as a whole by refreshTable; every MyDataSource callback indexes into it by section
     * and row.
     */
    List<TableSection> sections = new ArrayList<>();

    // Document ID of the task currently being modified
    // by the view. Used to know if we must reload table.
    // When done changing, set pendingTaskDocumentID = null.
    String pendingTaskDocumentID = null;
    /**
     * True only until the first reload() finishes, which limits the sticky-header setup and the
     * immediate redraw to that call.
     */
    private boolean firstReload = true;

    MultipleListener multipleListener = null;

    /**
     * A title is set only in LIST mode, where it becomes the sticky header text.
     */
    static class TableSection {
        String title;
        List<TableCell> cells = new ArrayList<>();
    }

    static class TableCell {
        public String type() {
            return null;
        }

        String type;
    }

    /**
     * The "event" type matches the prototype name registered in commonInit, so the adapter
     * inflates cell_event for these rows.
     */
    static class TaskCell extends TableCell {
        TaskCell() { this.type = "event"; }

        FirTask task;
    }

    public interface EditingCallback {
        void onBeginReordering(DiaryEventsView eventsView);
    }

    EditingCallback mEditingCallback = null;

    public DiaryEventsView(Context context) {
        super(context);

        commonInit();
    }

    public DiaryEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public DiaryEventsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        commonInit();
    }

    public DiaryEventsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        commonInit();
    }

    void commonInit() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.diary_events, this);

        this.tableView = this.findViewById(R.id.tableView);

        Rect separatorInset = tableView.getSeparatorInset();
        separatorInset.left = DiaryEventCellView.doneContainerWidth();
        tableView.setSeparatorInset(separatorInset);
        tableView.tableAdapter().setDataSource(new MyDataSource());

        int defaultRowHeight = getResources().getDimensionPixelSize(R.dimen.diary_event_default_height);
        tableView.setDefaultRowHeight(defaultRowHeight);
        tableView.setFillEmptySpace(true);

        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "event",
                R.layout.cell_event,
                DiaryEventCellView.class));
        tableView.tableAdapter().registerStickyHeader(new StickyHeader(
                "header",
                R.layout.diary_sticky_header,
                DiaryStickyHeader.class));
    }

    public void setEditingCallback(EditingCallback mEditingCallback) {
        this.mEditingCallback = mEditingCallback;
    }

    public EditingCallback getEditingCallback() {
        return mEditingCallback;
    }

    public void reload() {
        // Sticky headers are turned on only on the first reload and only in LIST mode; later mode
        // changes don't toggle them.
        if (firstReload) {
            if (displayMode == DisplayMode.LIST) {
                tableView.setStickyHeaderEnabled(true);
            }
        }

        taskQuery = buildTaskQuery();

        // Draws the table once straight away from the current, possibly empty, tasks list, so
        // something shows before Firestore answers.
        if (firstReload)
            refreshTable();

        updateFirListener();

        firstReload = false;
    }

    /**
     * Shared by all build callbacks of one refresh: tasks holds one slot per document, and
     * current_request counts how many builds have finished.
     */
    private static class TaskScope {
        int total_requests;
        int current_request;
        List<FirTask> tasks;
    }

    private void refresh() {
        // Each refresh gets a new ID object; refreshInner compares by identity, so results from an
        // older refresh that finishes later are dropped.
        requestID = new AsyncRequestID();
        AsyncRequestID currentRequestID = requestID;

        // Reads only from the local cache; the snapshot listener that calls this has already
        // brought server changes into it.
        taskQuery.get(Source.CACHE)
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // On a failed or empty-result read, the table keeps what it showed before.
                        if (!task.isSuccessful()) return;

                        if (task.getResult() == null) {
                            return;
                        }

                        QuerySnapshot querySnapshot = task.getResult();

                        TaskScope scope = new TaskScope();

                        scope.current_request = 0;
                        scope.total_requests = querySnapshot.getDocuments().size();

                        if (scope.total_requests > 0) {
                            // Prepare - create buffer of right size

                            scope.tasks = new ArrayList<>();
                            // Filling the list with nulls lets each callback set its own index, so
                            // the tasks keep query order whatever order the builds finish in.
                            for (int i = 0; i < scope.total_requests; i++) {
                                scope.tasks.add(null);
                            }

                            // Build objects

                            for (int i = 0; i < scope.total_requests; i++) {
                                DocumentSnapshot document = querySnapshot.getDocuments().get(i);
                                FirTask created = FirTask.createWithDocument(document);

                                final int position = i;

                                // The success flag isn't checked: every callback stores its task
                                // and counts up, and only the callback that brings the count to
                                // the total hands the list on.
                                created.build(new FirObject.BuildCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        scope.tasks.set(position, created);
                                        scope.current_request++;
                                        if (scope.current_request >= scope.total_requests) {
                                            refreshInner(currentRequestID, scope.tasks);
                                        }
                                    }
                                });
                            }
                        } else {
                            // With no documents no builds run, so an empty list is handed on
                            // directly and the table is cleared.
                            refreshInner(currentRequestID, new ArrayList<FirTask>());
                        }
                    }
                });
    }

    private void refreshInner(AsyncRequestID requestID, List<FirTask> tasks) {
        if (this.requestID != requestID)
            return;

        this.tasks = tasks;
        refreshTable();
    }

    /**
     * Holds the tasks from the latest accepted refresh in query order; onCellMove keeps it in sync
     * with the rows, and endReordering writes weights from it.
     */
    List<FirTask> tasks = new ArrayList<>();

    private static class TaskGroup {
        List<FirTask> tasks = new ArrayList<>();
        Date date;
    }

    /**
     * Rebuilds all sections from tasks and then reloads the adapter; if no display mode is set, no
     * sections are made and the table is empty.
     */
    private void refreshTable() {
        sections = new ArrayList<>();

        if (displayMode == DisplayMode.DAY) {
            TableSection section = new TableSection();
            List<TableCell> cells = new ArrayList<>();

            for (FirTask task: tasks) {
                TaskCell cell = new TaskCell();
                cell.task = task;
                cells.add(cell);
            }

            section.cells = cells;
            sections.add(section);
        } else if (displayMode == DisplayMode.LIST) {
            // Groups tasks by exact Date equality in order of first appearance; the LIST query
            // sorts by date, so the sections come out in ascending date order. With dates A, A, B
            // it makes two sections of 2 and 1 rows.
            List<TaskGroup> groups = new ArrayList<>();

            for (FirTask task: tasks) {
                Date date = task.getDate().toDate();
                TaskGroup group = null;

                // A linear search through the groups is enough because the window holds at most
                // thirty distinct day-start dates.
                for (TaskGroup foundGroup: groups) {
                    if (foundGroup.date.compareTo(date) == 0) {
                        group = foundGroup;
                        break;
                    }
                }

                if (group == null) {
                    group = new TaskGroup();
                    group.date = date;
                    groups.add(group);
                }

                group.tasks.add(task);
            }

            for (TaskGroup group: groups) {
                Date date = group.date;
                // The day is formatted in the device locale and upper-cased; in English, for
                // example, "Mon 3 June" becomes "MON 3 JUNE".
                String title =
                        new SimpleDateFormat("E d MMMM", Locale.getDefault())
                                .format(date)
                                .toUpperCase();

                TableSection section = new TableSection();
                List<TableCell> cells = new ArrayList<>();

                for (FirTask task: group.tasks) {
                    TaskCell cell = new TaskCell();
                    cell.task = task;
                    cells.add(cell);
                }

                section.title = title;
                section.cells = cells;
                sections.add(section);
            }
        }

        tableView.tableAdapter().reload();
    }

    /**
     * Drops any earlier listener, so only one set of listeners is active, tied to the taskQuery
     * that was just built.
     */
    void updateFirListener() {
        if (multipleListener != null)
            multipleListener.remove();

        multipleListener = new MultipleListener();
        // A snapshot from any of these three queries triggers a refresh, not only changes to
        // tasks.
        multipleListener.queries = Arrays.asList(
                this.taskQuery,
                Subject.scheme().query,
                Category.scheme().query
        );

        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, QuerySnapshot snapshot, FirebaseFirestoreException exception) {
                boolean refresh = true;

                if (snapshot != null) {
                    // The refresh is skipped only for the local echo of a done toggle: a pending
                    // write on the task query, not the first result, and exactly one changed
                    // document whose ID is the pending one. The cell was already updated in
                    // onClickDoneButton.
                    if (pendingTaskDocumentID != null &&
                            snapshot.getMetadata().hasPendingWrites() &&
                            !listener.firstResult &&
                            listener.query == taskQuery &&
                            snapshot.getDocumentChanges().size() == 1 &&
                            snapshot.getDocumentChanges().get(0).getDocument().getId()
                                    .equals(pendingTaskDocumentID))
                        refresh = false;
                    // Cleared on any non-null snapshot, so the skip applies at most once per
                    // toggle.
                    pendingTaskDocumentID = null;
                }

                // A null snapshot with an error still triggers a refresh.
                if (refresh)
                    refresh();
            }
        });

        multipleListener.commit();
    }

    /**
     * Task dates are compared against the start of a day, so day-start timestamps are expected in
     * the "date" field.
     */
    Query buildTaskQuery() {
        Query query = FirTask.scheme().query;
        Date startOfDay = EasyTime.getInstance().dateAtStartOfDay(date);
        Timestamp dueTimestamp = new Timestamp(startOfDay);

        if (displayMode == DisplayMode.DAY) {
            query = query.whereEqualTo("date", dueTimestamp);
        } else if (displayMode == DisplayMode.LIST) {
            // LIST covers the half-open range from the start of the day to 30 days later.
            Timestamp dueTimestamp2 = new Timestamp(
                    EasyTime.getInstance().addDay(startOfDay, 30));
            query = query
                    .whereGreaterThanOrEqualTo("date", dueTimestamp)
                    .whereLessThan("date", dueTimestamp2);
        }

        // Firestore requires the range-filtered field to be the first orderBy, so date must come
        // before weight in LIST mode.
        if (displayMode == DisplayMode.LIST)
            query = query.orderBy("date");

        // A higher weight comes first, so the order saved by endReordering is the order loaded;
        // ties fall back to the "added" field in ascending order.
        query = query
                .orderBy("weight", Query.Direction.DESCENDING)
                .orderBy("added");

        return query;
    }

    @Override
    public void onClickDoneButton(DiaryEventCellView cellView) {
        // A cell without a path isn't placed in the table, so the tap is ignored.
        TableView.Path path = cellView.getPath();
        if (path == null) return;
        TableCell cell = sections.get(path.section).cells.get(path.row);

        if (cell instanceof TaskCell) {
            TaskCell taskCell = (TaskCell) cell;
            FirTask task = taskCell.task;
            boolean done = !task.isDone();
            // The button and the local task change before the write, so the toggle shows at once
            // without waiting for Firestore.
            cellView.doneButton.setActive(done);

            task.setDone(done);
            // Set before the update so the listener can recognise the snapshot this write
            // produces.
            pendingTaskDocumentID = task.document.getId();

            Map<String, Object> data = new HashMap<>();
            data.put("done", done);
            // Only the "done" field is written; the write's outcome isn't observed here.
            task.document.getReference().update(data);
        }
    }

    /**
     * Ends drag mode and saves the current row order of tasks in one batched write.
     */
    public void endReordering() {
        TableAdapter adapter = tableView.tableAdapter();
        adapter.setEditingEnabled(false, true);

        WriteBatch batch = FirebaseWrapper.getInstance().db.batch();
        int rowCount = tasks.size();

        for (int i = 0; i < rowCount; i++) {
            FirTask task = tasks.get(i);
            // The first row gets the highest weight: for three tasks the weights are 3, 2 and 1,
            // which the descending weight order reads back in the same order.
            Integer weight = rowCount - i;

            Map<String, Object> data = new HashMap<>();
            data.put("weight", weight);

            batch.update(task.document.getReference(), data);
        }

        batch.commit();
        FirebaseWrapper.getInstance().calendarFeedChanged();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Removes the snapshot listeners so they stop calling refresh after the view is gone.
     */
    public void onDestroy() {
        if (multipleListener != null)
            multipleListener.remove();
    }

    /**
     * Serves the adapter straight from sections, so changes there show after the next adapter
     * reload.
     */
    class MyDataSource extends TableDataSource {
        @Override
        public int numberOfSections() {
            return sections.size();
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return sections.get(section).cells.size();
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            return sections.get(path.section).cells.get(path.row).type;
        }

        @Override
        public void configureCell(TableCellView cellView, TableView.Path path) {
            TableCell cell = sections.get(path.section).cells.get(path.row);

            if (cellView instanceof DiaryEventCellView) {
                DiaryEventCellView eventCell = (DiaryEventCellView) cellView;

                // The cast relies on every row being a TaskCell, which refreshTable guarantees.
                FirTask task = ((TaskCell) cell).task;

                eventCell.titleLabel.setText(task.displayTitle());
                eventCell.subtitleLabel.setText(task.displaySubtitle());

                boolean done = task.isDone();
                // INVISIBLE rather than GONE keeps the column's space, so titles stay aligned
                // whether or not a task can be marked done.
                int vis = task.isDoneEnabled() ? View.VISIBLE : View.INVISIBLE;
                eventCell.doneButton.setVisibility(vis);
                eventCell.doneButton.setActive(done);

                // Set on every configure because cell views are reused across rows.
                eventCell.setDoneButtonListener(DiaryEventsView.this);
            }
        }

        @Override
        public int stickyHeaderHeightAt(int section) {
            // Every section gets the same header height and header type.
            Resources r = getResources();
            return r.getDimensionPixelSize(R.dimen.diary_sticky_header_height);
        }

        @Override
        public String stickyHeaderTypeAt(int section) {
            return "header";
        }

        @Override
        public void configureStickyHeader(StickyHeaderView headerView, int section) {
            TableSection sect = sections.get(section);

            if (headerView instanceof DiaryStickyHeader) {
                DiaryStickyHeader header = (DiaryStickyHeader) headerView;
                header.textView.setText(sect.title);
            }
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            TableSection section = sections.get(path.section);
            TableCell cell = section.cells.get(path.row);

            if (cell instanceof TaskCell) {
                TaskCell taskCell = (TaskCell) cell;
                Activity activity = getActivity();
                // If no Activity is found in the context chain, the tap opens nothing.
                if (activity == null) return;

                DocumentReference reference = taskCell.task.document.getReference();
                Intent intent = new Intent(activity, TaskActivity.class);
                intent.putExtra(TaskActivity.EDIT_ARG, true);
                intent.putExtra(TaskActivity.TASK_PATH_ARG, reference.getPath());
                activity.startActivity(intent);
            }
        }

        @Override
        public void onLongClickCell(TableView.Path path) {
            super.onLongClickCell(path);

            // Reordering is offered only in DAY mode, which has a single section; onCellMove
            // relies on this.
            if (displayMode == DisplayMode.DAY) {
                tableView.tableAdapter().setEditingEnabled(true, true);
                if (mEditingCallback != null)
                    mEditingCallback.onBeginReordering(DiaryEventsView.this);
            }
        }

        @Override
        public void onCellMove(TableView.Path fromPath, TableView.Path toPath) {
            super.onCellMove(fromPath, toPath);

            // Keeps tasks (for endReordering) and the section's cells in the displayed order. Using
            // only the row index works because DAY mode has one section.
            FirTask fromItem = tasks.remove(fromPath.row);
            tasks.add(toPath.row, fromItem);
            TableCell fromCell = sections.get(0).cells.remove(fromPath.row);
            sections.get(0).cells.add(toPath.row, fromCell);
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, and returns null if the chain
     * ends without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
