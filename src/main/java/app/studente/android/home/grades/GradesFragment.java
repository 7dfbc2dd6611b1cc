/*
 * Shows one card per subject with the average of its grades in the chosen period, then a single
 * period-picker row at the end of the list. A MultipleListener on the subject and preference
 * queries calls refresh. refresh reloads the user preference, asks the PeriodsPicker for that
 * year's current period, and listens to the grades dated inside it. Each grades snapshot goes to
 * refreshInner, which rereads subjects and grades from the Firestore cache. calculateGrades then
 * builds new list items, updates the picker and hands the items to the adapter. AsyncRequestID
 * fields let only the newest request finish, and onDestroyView removes both listeners.
 */
package app.studente.android.home.grades;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Grade;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.ui.CircularProgressView;
import app.studente.android.ui.PeriodButtonView;
import app.studente.android.util.AbstractYear;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.GradesCalculator;
import app.studente.android.util.GradesManager;
import app.studente.android.util.PeriodsPicker;
import app.studente.android.util.UserPreference;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GradesFragment extends Fragment {
    /**
     * The adapter reads this list by position; calculateGrades swaps in a whole new list instead
     * of editing this one, then notifies the adapter.
     */
    private List<ListItem> items = new ArrayList<>();
    private GradesAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created in createFirListener and removed in onDestroyView.
     */
    private MultipleListener multipleListener = null;

    private PeriodsPicker periodsPicker;
    /**
     * Holds the preference the current list was built from; it is assigned in calculateGrades.
     */
    private Preference preferenceEntity;
    /**
     * Listens to the grades of the period picked in refresh; refresh removes the previous
     * registration before adding a new one, so only one period's query keeps delivering snapshots.
     */
    ListenerRegistration gradesListener = null;

    /**
     * Common base for rows; getItemViewType tells the row kinds apart only by subclass.
     */
    static class ListItem {

    }

    /**
     * Carries no data: its cell reads the period label from periodsPicker each time it is bound.
     */
    static class PeriodsItem extends ListItem {
        /**
         * Must differ from SubjectItem.VIEW_TYPE (0), since onCreateViewHolder picks the layout by
         * comparing against this value.
         */
        static int VIEW_TYPE = 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    class PeriodsViewHolder extends ViewHolder {
        PeriodButtonView periodButtonView;

        PeriodsViewHolder(View itemView) {
            super(itemView);
            periodButtonView = itemView.findViewById(R.id.periodButton);
        }
    }

    /**
     * Holds values calculateGrades has already worked out, so binding only copies them into views.
     */
    static class SubjectItem extends ListItem {
        /**
         * Fill fraction from scale.gradeProgress, left at 0.0 when the subject has no average.
         */
        public double progress;
        public String mediaString;

        static int VIEW_TYPE = 0;
        Subject subject;
    }

    class SubjectViewHolder extends ViewHolder {
        TextView subjectLabel;
        MaterialCardView cardView;
        View cardHeader;
        CircularProgressView progressView;
        TextView averageTextView;
        TextView averageSubtitle;

        GradientDrawable gradientDrawable;
        /**
         * Reuses the one drawable set as the header background in the constructor, so changing its
         * colors repaints the header without a new background.
         */
        void setGradientColors(int start, int end) {
            int colors[] = new int[] { start, end };
            gradientDrawable.setColors(colors);
            gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        }

        SubjectViewHolder(View itemView) {
            super(itemView);
            subjectLabel = itemView.findViewById(R.id.subjectLabel);
            cardView = itemView.findViewById(R.id.cardView);
            cardHeader = itemView.findViewById(R.id.cardHeader);
            progressView = itemView.findViewById(R.id.progressView);
            averageTextView = itemView.findViewById(R.id.averageTextView);
            averageSubtitle = itemView.findViewById(R.id.averageSubtitle);

            // this allows us to have a horizontal gradient color
            gradientDrawable = new GradientDrawable();
            cardHeader.setBackground(gradientDrawable);
        }
    }

    class GradesAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Click listeners are attached once per holder, not per bind; the handlers find the
            // row from the clicked view at click time, so recycled holders still open the right
            // item.
            if (viewType == PeriodsItem.VIEW_TYPE) {
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.grades_periods_cell, parent, false);
                PeriodsViewHolder holder = new PeriodsViewHolder(view);
                holder.periodButtonView.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handlePeriodClick(view);
                    }
                });
                return holder;
            } else {
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.grades_subject_cell, parent, false);
                SubjectViewHolder holder = new SubjectViewHolder(view);
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCardViewClick(view);
                    }
                });
                // Set here rather than in onBindViewHolder because this color is the same for
                // every subject.
                holder.progressView.setFillColor(getContext().getColor(R.color.fill2));
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            // The holder was created for the type getItemViewType gave this same position, so a
            // SubjectViewHolder always meets a SubjectItem here.
            ListItem listItem = items.get(position);
            if (viewHolder instanceof SubjectViewHolder) {
                SubjectItem subjectItem = (SubjectItem)listItem;
                Subject subject = subjectItem.subject;
                SubjectViewHolder holder = (SubjectViewHolder) viewHolder;
                holder.subjectLabel.setText(subject.getName());
                holder.setGradientColors(subject.getGradientStartColor(), subject.getGradientEndColor());
                holder.progressView.setStartColor(subject.getGradientStartColor());
                holder.progressView.setEndColor(subject.getGradientEndColor());
                holder.progressView.setProgress((float) subjectItem.progress);
                holder.averageTextView.setText(subjectItem.mediaString);
                holder.averageSubtitle.setText(R.string.general_average);
            } else if (viewHolder instanceof PeriodsViewHolder) {
                PeriodsViewHolder holder = (PeriodsViewHolder) viewHolder;
                // Label comes from the picker's current period, not from the item.
                updatePeriodCell(holder);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any row that is not a PeriodsItem is treated as a subject row.
            ListItem item = items.get(position);
            if (item instanceof PeriodsItem)
                return PeriodsItem.VIEW_TYPE;
            else
                return SubjectItem.VIEW_TYPE;
        }
    }

    /**
     * Each new request stores a fresh id here; callbacks compare their captured copy by identity,
     * so results from an older request are dropped once a newer one starts.
     */
    AsyncRequestID prefRequestID;
    AsyncRequestID gradesRequestID;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grades, container, false);

        MaterialToolbar toolbar = view.findViewById(R.id.innerToolbar);
        toolbar.inflateMenu(R.menu.grades_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onToolbarMenuItemSelected(menuItem);
            }
        });

        // The listener is wired before createFirListener can start a refresh, so picker events are
        // never missed.
        periodsPicker = new PeriodsPicker();
        setup_PeriodsPicker();
        // A view made again starts empty too: the old period cell would ask the new picker for a
        // period it has not chosen yet.
        items = new ArrayList<>();
        adapter = new GradesAdapter();
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Runs last because its callbacks end in calculateGrades, which needs adapter and
        // recyclerView to exist.
        createFirListener();
        return view;
    }

    private boolean onToolbarMenuItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.grades_overview) {
            Intent intent = new Intent(getActivity(), GradesOverviewActivity.class);
            startActivity(intent);
        }

        // Returns true for every item, so the click counts as handled even for ids other than
        // grades_overview.
        return true;
    }

    private void setup_PeriodsPicker() {
        // Choosing a period reruns the whole refresh chain, while periodsChanged only relabels the
        // visible period cell.
        periodsPicker.setOnPeriodsChangedListener(new PeriodsPicker.OnPeriodsChangedListener() {
            @Override
            public void periodSelected(PeriodsPicker instance) {
                refresh();
            }

            @Override
            public void periodsChanged(PeriodsPicker instance) {
                Integer position = findPeriodsAdapterPosition();
                if (position != null) {
                    // Returns null when the row is not laid out; in that case the label is set
                    // when the row is next bound.
                    PeriodsViewHolder holder = (PeriodsViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        updatePeriodCell(holder);
                    }
                }
            }
        });
    }

    /**
     * Linear scan; returns null while the list is empty, as before the first calculation. With
     * three subjects the periods row is at index 3.
     */
    private Integer findPeriodsAdapterPosition() {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof PeriodsItem) return i;
        }
        return null;
    }

    private void updatePeriodCell(PeriodsViewHolder holder) {
        // When the picker has no current period, the button keeps the text it already shows.
        AbstractYear.Period period = periodsPicker.currentPeriod();
        if (period != null) {
            holder.periodButtonView.button.setText(period.label);
        }
    }

    private void createFirListener() {
        multipleListener = new MultipleListener();
        // A snapshot from either query triggers refresh; the callback ignores which listener
        // fired, the snapshot and any exception.
        multipleListener.queries = Arrays.asList(
                Subject.scheme().query,
                Preference.scheme().query
        );

        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, QuerySnapshot snapshot, FirebaseFirestoreException exception) {
                refresh();
            }
        });

        multipleListener.commit();
    }

    private void refresh() {
        prefRequestID = new AsyncRequestID();
        AsyncRequestID requestID = prefRequestID;
        UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
            @Override
            public void onComplete(Preference prefEntity) {
                // A null preference or a reply to an older reload is ignored, leaving the list as
                // it was.
                if (prefEntity != null && prefRequestID == requestID) {
                    // The query year is set before query() so the index and period read next
                    // belong to that year. They are captured here and passed along, so the list is
                    // later built for the period this refresh chose.
                    periodsPicker.queryYear = prefEntity.getYear();
                    periodsPicker.query();
                    PeriodsPicker.Index periodIndex = periodsPicker.getQueryCurrentIndex();
                    AbstractYear.Period period = periodsPicker.queryCurrentPeriod();
                    // Without a period nothing changes, and the previous grades listener keeps
                    // running.
                    if (period != null) {
                        if (gradesListener != null) {
                            gradesListener.remove();
                        }
                        // The range is start-inclusive and end-exclusive: a grade dated exactly at
                        // endDate is left out of this period.
                        Query query = Grade.scheme().query.whereGreaterThanOrEqualTo("date", period.startDate).whereLessThan("date", period.endDate);
                        gradesListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(@Nullable QuerySnapshot gradesSnapshot, @Nullable FirebaseFirestoreException error) {
                                // A null snapshot comes with an error, and the error is not acted
                                // on.
                                if (gradesSnapshot != null) {
                                    refreshInner(gradesSnapshot, prefEntity, periodIndex);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void refreshInner(QuerySnapshot gradesSnapshot, Preference prefEntity, PeriodsPicker.Index periodIndex) {
        // A new id for every grades snapshot, so only the latest snapshot's calculation reaches
        // the list.
        gradesRequestID = new AsyncRequestID();
        AsyncRequestID requestID = gradesRequestID;
        Query query = Subject.scheme().query;
        // Subjects are read from the local cache only; if that read fails, the list is not
        // rebuilt.
        query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    List<Subject> subjects = new ArrayList<>();
                    QuerySnapshot snapshot = task.getResult();
                    for (QueryDocumentSnapshot document : snapshot) {
                        subjects.add(Subject.createWithDocument(document));
                    }

                    // The id check is made only after both cache reads finish, so a newer snapshot
                    // arriving in between drops this result.
                    gradesSnapshot.getQuery().get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                if (gradesRequestID != requestID) return;
                                calculateGrades(task.getResult(), subjects, prefEntity, periodIndex);
                            }
                        }
                    });
                }
            }
        });
    }

    private void calculateGrades(QuerySnapshot gradesSnapshot, List<Subject> subjects, Preference prefEntity, PeriodsPicker.Index periodIndex) {
        List<ListItem> newItems = new ArrayList<>();
        // The grading scale is looked up by the id stored in the preference and is used for both
        // averages and progress.
        GradesManager.Scale scale = GradesManager.getInstance().findScaleById(prefEntity.getGradingSystem());
        Map<String, Object> average = gradeResultsWithSnapshot(gradesSnapshot, scale);

        for (Subject subject : subjects) {
            SubjectItem item = new SubjectItem();
            item.subject = subject;

            // Subjects with no grades in the period have no entry, so they keep the not-available
            // label and zero progress.
            Map gradeResults = (Map) average.get(subject.document.getReference().getId());
            String gradesLabel = GradesManager.getInstance().gradesNotAvailableString;
            double progress = 0.0;

            if (gradeResults != null) {
                // Uses the results for the allIdentifier type and its SHORT formatted value as the
                // card's text.
                GradesCalculator.AverageResult result = (GradesCalculator.AverageResult) gradeResults.get(GradesManager.Type.allIdentifier);
                gradesLabel = result.formattedValues.get(GradesManager.Format.SHORT);

                // With a null average the label from formattedValues is still shown, but progress
                // stays 0.0.
                if (result.average != null) {
                    progress = scale.gradeProgress(result.average.doubleValue());
                }
            }

            item.mediaString = gradesLabel;
            item.progress = progress;

            newItems.add(item);
        }

        // Added after every subject, so the period picker is always the last row.
        PeriodsItem periodsItem = new PeriodsItem();
        newItems.add(periodsItem);

        // Restores the year and index captured in refresh before periodsChanged, which relabels
        // the visible period cell.
        periodsPicker.year = prefEntity.getYear();
        periodsPicker.setCurrentIndex(periodIndex);
        periodsPicker.periodsChanged();
        preferenceEntity = prefEntity;
        // The list is replaced before the adapter is notified, so the next layout reads only the
        // new rows.
        items = newItems;
        adapter.notifyDataSetChanged();
    }

    private Map<String, Object> gradeResultsWithSnapshot(QuerySnapshot snapshot, GradesManager.Scale scale) {
        List<Grade> grades = new ArrayList<>();
        for (DocumentSnapshot document : snapshot) {
            grades.add(Grade.createWithDocument(document));
        }

        // Groups grades by the document id of their subject reference; grades without a subject
        // reference are left out of every average.
        Map<String, List<Grade>> gradesBySubject = new HashMap<>();
        for (Grade grade : grades) {
            if (grade.getSubjectReference() != null) {
                String subjectID = grade.getSubjectReference().getId();
                if (!gradesBySubject.containsKey(subjectID)) {
                    gradesBySubject.put(subjectID, new ArrayList<Grade>());
                }
                List<Grade> gradesForSubject = gradesBySubject.get(subjectID);
                gradesForSubject.add(grade);
            }
        }

        // Maps each subject id to that calculator's resultsByType; calculateGrades casts the value
        // back to a Map. Two grades for one subject and one for another give two calculators and
        // two entries.
        Map<String, Object> average = new HashMap<>();
        for (Map.Entry<String, List<Grade>> entry : gradesBySubject.entrySet()) {
            String subjectID = entry.getKey();
            List<Grade> gradesForSubject = entry.getValue();

            final GradesCalculator calculator = new GradesCalculator();
            calculator.scale = scale;
            calculator.grades = gradesForSubject;
            calculator.calculate();

            average.put(subjectID, calculator.resultsByType);
        }
        return average;
    }

    private void handleCardViewClick(View view) {
        ViewHolder viewHolder = (ViewHolder)recyclerView.findContainingViewHolder(view);
        // Only subject cards open the grades list; other holders are ignored.
        if (viewHolder != null && viewHolder instanceof SubjectViewHolder) {
            // getAdapterPosition gives -1 while an update is pending, which the range check below
            // skips.
            int position = viewHolder.getAdapterPosition();
            if (position >= 0 && position < items.size()) {
                SubjectItem item = (SubjectItem) items.get(position);
                Intent intent = new Intent(getActivity(), GradesListActivity.class);
                // The subject's document path and name are the extras GradesListActivity receives.
                intent.putExtra(GradesListActivity.SUBJECT_PATH_ARG, item.subject.document.getReference().getPath());
                intent.putExtra(GradesListActivity.SUBJECT_TITLE_ARG, item.subject.getName());
                startActivity(intent);
            }
        }
    }

    private void handlePeriodClick(View view) {
        // The picker shows its menu anchored to the button; a choice returns through
        // periodSelected, which calls refresh.
        periodsPicker.presentMenu(getContext(), view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both Firestore listeners keep delivering events until removed, so they are removed with
        // the view that onCreateView made them for.
        if (multipleListener != null) multipleListener.remove();
        if (gradesListener != null) gradesListener.remove();
    }
}
