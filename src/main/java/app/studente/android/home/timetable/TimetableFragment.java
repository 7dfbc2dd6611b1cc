/*
 * Shows the user's selected timetable as a weekly grid and opens event screens from it. Snapshot
 * listeners on subjects, preferences, timetables and timetable events call refresh on every
 * change. refresh reloads the preference, reads the timetable and its events from the local
 * Firestore cache, builds each event and hands the result to refreshTimetable. refreshTimetable
 * sets the grid bounds and turns events into boxes, and TimetableDataSource serves those fields to
 * TimetableView. The boxes and timetableEvents lists are kept parallel, so a box index is also an
 * event index for drawing and for taps.
 */
package app.studente.android.home.timetable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.firebase.model.Timetable;
import app.studente.android.firebase.model.TimetableEvent;
import app.studente.android.home.timetable.editor.TimetableEditor;
import app.studente.android.util.AppManager;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.Colors;
import app.studente.android.util.EasyTime;
import app.studente.android.util.UserPreference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimetableFragment extends Fragment {

    /**
     * Short weekday names in the user's preferred order, indexed by grid column; filled in
     * onCreateView.
     */
    List<String> weekDays;
    /**
     * Grid boxes built from timetableEvents, where entry i is the box for event i, so both lists
     * are always replaced together.
     */
    private List<TimetableView.Box> boxes = new ArrayList<>();
    private List<TimetableEvent> timetableEvents = new ArrayList<>();
    /**
     * Column index of the last shown weekday; the grid has weekEndIndex+1 columns.
     */
    private int weekEndIndex;
    /**
     * Grid start and end in seconds since midnight, 8:00 and 16:00 by default.
     */
    private double timetableStart;
    private double timetableEnd;
    private TimetableView timetableView;

    private MultipleListener multipleListener = null;
    /**
     * Preference from the latest applied refresh; while it is null, taps for new events do
     * nothing.
     */
    private Preference preferenceEntity = null;
    /**
     * Token of the newest refresh; refreshTimetable compares tokens by identity and drops results
     * from any older request.
     */
    AsyncRequestID requestID;

    public TimetableFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timetable, container, false);

        MaterialToolbar toolbar = view.findViewById(R.id.innerToolbar);
        toolbar.inflateMenu(R.menu.timetable_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onToolbarMenuItemSelected(menuItem);
            }
        });

        // Defaults are set before the data source is attached, so the view has valid columns, rows
        // and empty box lists before any data arrives.
        setupDefaultGridParams();

        weekDays = EasyTime.getInstance().preferredWeekDays(EasyTime.WeekDayFormat.SHORT);
        timetableView = view.findViewById(R.id.timetableView);
        timetableView.setDataSource(new TimetableDataSource());
        timetableView.setVisibility(View.GONE); // will be shown when data is loaded
        // Data only arrives through this listener's callbacks, each of which runs refresh.
        createFirListener();

        return view;
    }

    private void refresh() {
        // A new token per refresh; the captured copy travels through the nested callbacks, so when
        // listener events come quickly only the last refresh draws.
        requestID = new AsyncRequestID();
        AsyncRequestID currentRequestID = requestID;

        UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
            @Override
            public void onComplete(@Nullable Preference preference) {
                // With no preference loaded nothing is redrawn, and on the first load the view
                // stays hidden.
                if (preference != null) {

                    if (preference.getTimetableReference() != null) {
                        // Read from the local Firestore cache only, not the server.
                        preference.getTimetableReference()
                                .get(Source.CACHE)
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                        if (FirebaseWrapper.documentSnapshotExists(task)) {
                                            com.google.firebase.firestore.DocumentSnapshot doc = task.getResult();
                                            Timetable timetable = Timetable.createWithDocument(doc);

                                            // Events of this timetable ordered by their added
                                            // field; that order is kept in the final list.
                                            TimetableEvent.scheme().query
                                                    .whereEqualTo("timetable", preference.getTimetableReference())
                                                    .orderBy("added")
                                                    .get(Source.CACHE)
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> t) {
                                                            if (t.isSuccessful() && t.getResult() != null) {
                                                                QuerySnapshot qdocs = t.getResult();
                                                                // The counter and list live in a holder object
                                                                // because the anonymous callbacks can only capture
                                                                // effectively final locals, not reassign them.
                                                                TimetableEventsScope scope = new TimetableEventsScope();
                                                                scope.current_request = 0;
                                                                scope.total_requests = qdocs.getDocuments().size();

                                                                // Slots are pre-filled with null so each build
                                                                // callback writes its event at its query position
                                                                // even when callbacks finish out of order; with 3
                                                                // events, whichever callback finishes third triggers
                                                                // the redraw.
                                                                if (scope.total_requests > 0) {
                                                                    scope.events = new ArrayList<>();
                                                                    for (int i=0; i<scope.total_requests;i++) {
                                                                        scope.events.add(null);
                                                                    }

                                                                    for (int i=0; i<scope.total_requests;i++) {
                                                                        DocumentSnapshot qdoc = qdocs.getDocuments().get(i);
                                                                        TimetableEvent e = TimetableEvent.createWithDocument(qdoc);
                                                                        int index = i;
                                                                        e.build(new FirObject.BuildCallback() {
                                                                            @Override
                                                                            public void onComplete(boolean ok) {
                                                                                // The event is stored whether or not the build
                                                                                // succeeded; filteredEvents later drops those
                                                                                // without a subject.
                                                                                scope.events.set(index, e);
                                                                                scope.current_request++;
                                                                                // Only the callback that brings the count up to the
                                                                                // total redraws, so refreshTimetable runs once per
                                                                                // query result.
                                                                                if (scope.current_request >= scope.total_requests) {
                                                                                    refreshTimetable(currentRequestID, preference, timetable, filteredEvents(scope.events));
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                                else {
                                                                    // No events: the timetable's own grid bounds with no
                                                                    // boxes.
                                                                    refreshTimetable(currentRequestID, preference, timetable, emptyEvents());
                                                                }
                                                            }
                                                        }
                                                    });

                                        }

                                        else {
                                            // Timetable document not found: default grid with no
                                            // boxes.
                                            refreshTimetable(currentRequestID, preference, null, emptyEvents());
                                        }
                                    }
                                });
                    }


                    else {
                        // No timetable selected: default grid, and preferenceEntity is still
                        // stored so taps can show the selection error.
                        refreshTimetable(currentRequestID, preference, null, emptyEvents());
                    }
                }

            }
        });
    }

    private List<TimetableEvent> emptyEvents() {
        return new ArrayList<TimetableEvent>();
    }

    /**
     * Keeps only events whose subject is set, since configureCell reads the subject's name and
     * color for every box.
     */
    private List<TimetableEvent> filteredEvents(List<TimetableEvent> events) {
        List<TimetableEvent> filtered = new ArrayList<TimetableEvent>();
        for (TimetableEvent e : events) {
            if (e.getSubject() != null)
                filtered.add(e);
        }

        return filtered;
    }

    private void refreshTimetable(AsyncRequestID id, Preference preferenceEntity, Timetable timetable, List<TimetableEvent> timetableEvents) {
        if (requestID != id)
            return;// ignore, request outdated

        this.preferenceEntity = preferenceEntity;

        // Resets to defaults first so a null timetable shows the 8:00 to 16:00 six-column grid
        // instead of leftover bounds; this also clears both lists until they are reassigned below.
        setupDefaultGridParams();
        if (timetable != null) {
            this.weekEndIndex = timetable.getWeekEnd();
            this.timetableStart = timetable.getTimeStart();
            this.timetableEnd = timetable.getTimeEnd();
        }

        List<TimetableView.Box> boxes = new ArrayList<>();

        for (int i=0; i<timetableEvents.size(); i++) {
            TimetableEvent e = timetableEvents.get(i);
            // Converted after the bounds are set, because the fractions are relative to
            // timetableStart.
            float fractionStart = intervalToEventFraction(e.getTimeStart());
            float fractionEnd = intervalToEventFraction(e.getTimeEnd());

            TimetableView.Box box = new TimetableView.Box();
            // The event's weekday is used directly as the column index.
            box.column = e.getWeekDay();
            box.fractionStart = fractionStart;
            box.fractionEnd = fractionEnd;

            boxes.add(box);
        }

        // Both lists are assigned together just before reload so the data source sees matching
        // indexes.
        this.timetableEvents = timetableEvents;
        this.boxes = boxes;
        timetableView.setVisibility(View.VISIBLE);
        timetableView.reload();
    }

    /**
     * Converts seconds since midnight into hours past the grid start, e.g. 9:30 is 34200 s, and
     * (34200 - 28800) / 3600 = 1.5 with the default 8:00 start.
     */
    private float intervalToEventFraction(int interval) {
        return (float)(interval - timetableStart) / (float)3600;
    }

    /**
     * Inverse of intervalToEventFraction, rounded to whole seconds: 1.5 gives 5400 + 28800 =
     * 34200, which is 9:30.
     */
    private int fractionToEventInterval(float fraction) {
        return (int)(Math.round(fraction * 3600) + timetableStart);
    }

    /**
     * Defaults are columns 0 to 5 and hours 8:00 to 16:00, stored as 8*3600 and 16*3600 seconds.
     */
    private void setupDefaultGridParams() {
        this.boxes = new ArrayList<>();
        this.timetableEvents = new ArrayList<>();
        this.weekEndIndex = 5;
        this.timetableStart = 8*3600;
        this.timetableEnd = 16*3600;
    }

    /**
     * Adapter that TimetableView queries for grid size, labels and boxes; it reads the fragment's
     * current fields on each call, so the view must be reloaded after they change.
     */
    class TimetableDataSource extends TimetableView.DataSource {
        @Override
        public int numberOfColumns() {
            return weekEndIndex+1;
        }

        @Override
        public int numberOfRows() {
            // One row per started hour: 8:00 to 16:00 gives 8, and 8:00 to 16:30 gives ceil(8.5) =
            // 9.
            return (int)Math.ceil((timetableEnd - timetableStart) / 3600.0);
        }


        @Override
        public String formattedLeftbarLabelAtIndex(int index) {
            // Each row is one whole hour from the start, e.g. index 2 with an 8:00 start is 36000
            // s, 10:00.
            double interval = timetableStart + (index * 3600);
            return EasyTime.getInstance().formattedHourMinuteInterval(interval);
        }

        @Override
        public int numberOfBoxes() {
            return boxes.size();
        }

        @Override
        public TimetableView.Box boxAtIndex(int index) {
            return boxes.get(index);
        }

        @Override
        public void configureCell(TimetableCell cell, String cellType, int index) {
            super.configureCell(cell, cellType, index);

            if (cellType.equals("topbar")) {
                TimetableTopbarCell topbarCell = (TimetableTopbarCell)cell;
                String text = "";
                // Columns past the weekday list get a blank label instead of an index error.
                if (index < weekDays.size()) {
                    text = weekDays.get(index);
                }
                topbarCell.textView.setText(text);
            }
            else if (cellType.equals("box")) {
                TimetableBoxCell boxCell = (TimetableBoxCell)cell;
                TimetableEvent e = timetableEvents.get(index);
                Subject s = e.getSubject();

                // All box colors are derived from the subject color; the dark style swaps in a
                // more transparent fill and lighter text and indicator.
                int basicColor = s.safeColor().dynamicColor();
                int boxColor = Colors.colorWithAlpha(Colors.lighterColor(basicColor, 0.5f), 0.6f);
                int fontColor = Colors.darkerColor(basicColor, 0.3f);
                int indicatorColor = basicColor;

                if (AppManager.getInstance().userInterfaceStyle() == AppManager.UserInterfaceStyle.DARK) {
                    indicatorColor = Colors.lighterColor(basicColor, 0.1f);
                    boxColor = Colors.colorWithAlpha(basicColor, 0.3f);
                    fontColor = Colors.lighterColor(basicColor, 0.1f);
                }

                boxCell.subjectLabel.setText(s.getName());
                boxCell.subjectLabel.setTextColor(fontColor);

                String subtitle = "";
                // The subtitle uses GONE rather than just empty text so the hidden label takes no
                // space.
                int subtitleVisibility = View.GONE;
                if (e.subtitleEnabled()) {
                    subtitle = e.getSubtitle();
                    subtitleVisibility = View.VISIBLE;
                }
                boxCell.subtitleLabel.setText(subtitle);
                boxCell.subtitleLabel.setTextColor(fontColor);
                boxCell.subtitleLabel.setVisibility(subtitleVisibility);

                boxCell.indicatorView.setBackgroundColor(indicatorColor);
                boxCell.innerContainer.setBackgroundColor(boxColor);
            }
        }

        @Override
        public void boxSelectedAtIndex(int index) {
            // This index is valid for timetableEvents because boxes were built from it in the same
            // order.
            TimetableEvent e = timetableEvents.get(index);

            Intent intent = new Intent(getActivity(), TimetableEventActivity.class);
            // Opens the event in edit mode, identified by its document path.
            intent.putExtra(TimetableEventActivity.EDIT_ARG, true);
            intent.putExtra(TimetableEventActivity.EVENT_PATH_ARG, e.document.getReference().getPath());
            startActivity(intent);
        }

        @Override
        public void placeholderBoxSelected(TimetableView.PlaceholderBox box) {
            // Before the first refresh applies, preferenceEntity is null and the tap is ignored.
            if (preferenceEntity != null) {

                if (preferenceEntity.getTimetableReference() != null) {
                    Intent intent = new Intent(getActivity(), TimetableEventActivity.class);
                    intent.putExtra(TimetableEventActivity.TIMETABLE_PATH_ARG, preferenceEntity.getTimetableReference().getPath());
                    intent.putExtra(TimetableEventActivity.WEEKDAY_ARG, box.column);
                    // Grid fractions are turned back into seconds since midnight for the new
                    // event's start and end.
                    intent.putExtra(TimetableEventActivity.TIME_START_ARG, fractionToEventInterval(box.fractionStart));
                    intent.putExtra(TimetableEventActivity.TIME_END_ARG, fractionToEventInterval(box.fractionEnd));
                    startActivity(intent);
                }

                else
                    presentTimetableError();
            }
        }
    }

    /**
     * Returns true for any item, so every click counts as handled, including ids not matched here.
     */
    private boolean onToolbarMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.timetable_new_event) {
            if (preferenceEntity != null) {

                if (preferenceEntity.getTimetableReference() != null) {
                    // A new event from the toolbar gets only the timetable path, with no preset
                    // day or time.
                    Intent intent = new Intent(getActivity(), TimetableEventActivity.class);
                    intent.putExtra(TimetableEventActivity.TIMETABLE_PATH_ARG, preferenceEntity.getTimetableReference().getPath());
                    startActivity(intent);
                }

                else
                    presentTimetableError();
            }
        }

        else if (itemId == R.id.timetable_settings) {
            Intent intent = new Intent(getActivity(), TimetableEditor.class);
            startActivity(intent);
        }

        return true;
    }

    private void createFirListener() {
        // Created once per view; onDestroyView removes it.
        multipleListener = new MultipleListener();
        multipleListener.queries = Arrays.asList(
                Subject.scheme().query,
                Preference.scheme().query,
                Timetable.scheme().query,
                TimetableEvent.scheme().query
        );

        // Any callback from the four queries, including one carrying an error, triggers a full
        // refresh.
        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, com.google.firebase.firestore.QuerySnapshot snapshot, FirebaseFirestoreException error) {
                refresh();
            }
        });

        // commit is called last, after the queries and the callback are set.
        multipleListener.commit();
    }

    /**
     * Shown when a new event is requested but the preference has no timetable selected.
     */
    private void presentTimetableError() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.please_select_timetable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shared state for one events query: how many build callbacks have finished, the total
     * expected, and the events in query order.
     */
    private class TimetableEventsScope {
        int current_request;
        int total_requests;
        List<TimetableEvent> events;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the snapshot listeners, so refresh() is no longer called for a destroyed view.
        if (multipleListener != null)
            multipleListener.remove();
    }
}
