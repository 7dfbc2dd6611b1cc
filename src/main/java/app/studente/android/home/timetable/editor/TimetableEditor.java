/*
 * Lists the user's timetables, marks the one referenced by the user's preference as current, and
 * lets the user pick, edit or add one. A MultipleListener watches the preference and timetable
 * queries. Any event triggers refresh, which reloads the preference and then reads the timetable
 * query from the local cache into the list behind the table. MyDataSource renders that list as one
 * section of rows; selecting a row saves it as current and closes the screen. The edit and add
 * buttons open TimetableEditActivity, passing the document path only for edits.
 */
package app.studente.android.home.timetable.editor;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Timetable;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;

public class TimetableEditor extends AppCompatActivity implements TimetableCellView.OnClickEditButton {

    FloatingActionButton addButton;
    View emptyView;
    TableView tableView;
    List<Timetable> timetables = new ArrayList<>();
    Preference preferenceEntity;
    DocumentReference currentTimetableRef;
    /**
     * Token of the latest refresh. A cache read whose token no longer matches is dropped, so an
     * older result cannot overwrite a newer one.
     */
    AsyncRequestID requestID;
    MultipleListener multipleListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable_editor);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.timetables_title);

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAdd();
            }
        });

        emptyView = findViewById(R.id.emptyView);
        tableView = findViewById(R.id.tableView);

        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.setEmptyView(emptyView);
        // The empty view stays off until the first cache read completes, so it is not shown before
        // data has loaded.
        tableView.setEmptyViewEnabled(false);
        tableView.setClipToPadding(false);
        // Uses the Utility.fabInset() bottom inset as bottom padding and turns clipping off, so
        // the last rows can scroll clear of that inset.
        tableView.setPadding(0, 0, 0, Utility.fabInset().bottom);

        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(
                "timetable", R.layout.timetable_editor_cell, TimetableCellView.class));

        // The first reload shows an empty table, since timetables is still empty.
        tableView.tableAdapter().reload();

        createFirListener();
    }

    void createFirListener() {
        multipleListener = new MultipleListener();
        // Both queries are watched, so a change to either triggers refresh. The snapshot and error
        // passed to the callback are not used.
        multipleListener.queries = Arrays.asList(new Query[]{Preference.scheme().query, Timetable.scheme().query});
        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, QuerySnapshot snapshot, FirebaseFirestoreException e) {
                refresh();
            }
        });
        // Called after the queries and the callback are set.
        multipleListener.commit();
    }

    void refresh() {
        // Each refresh makes a new token, and the callback below compares it by identity with its
        // captured copy.
        requestID = new AsyncRequestID();
        final AsyncRequestID requestIdSnapshot = requestID;

        UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
            @Override
            public void onComplete(Preference object) {
                // A null preference ends the refresh, leaving the list and the current mark as
                // they were.
                if (object != null) {
                    preferenceEntity = object;
                    currentTimetableRef = preferenceEntity.getTimetableReference();

                    // Reads only the local cache, without a server round trip. A failed task or a
                    // null result leaves the table unchanged.
                    Timetable.scheme().query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // Example: two events in quick succession create tokens A and then
                                // B. If A's read finishes last, requestID is B and A's result is
                                // discarded.
                                if (requestID == requestIdSnapshot) {
                                    List<Timetable> components = new ArrayList<>();
                                    for (QueryDocumentSnapshot snapshot : task.getResult()) {
                                        Timetable timetable = Timetable.createWithDocument(snapshot);
                                        components.add(timetable);
                                    }
                                    timetables = components;
                                    tableView.setEmptyViewEnabled(true);
                                    tableView.tableAdapter().reload();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    void handleAdd() {
        Intent intent = new Intent(this, TimetableEditActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClickEditButton(TimetableCellView timetableCellView) {
        // A cell with no path is ignored. The row indexes timetables directly because there is
        // only one section.
        if (timetableCellView.getPath() != null) {
            int row = timetableCellView.getPath().row;
            Timetable timetable = timetables.get(row);
            DocumentReference reference = timetable.document.getReference();

            Intent intent = new Intent(this, TimetableEditActivity.class);
            intent.putExtra(TimetableEditActivity.EDIT_ARG, true);
            intent.putExtra(TimetableEditActivity.TIMETABLE_PATH_ARG, reference.getPath());
            startActivity(intent);
        }
    }

    class MyDataSource extends TableDataSource {

        @Override
        public int numberOfSections() {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return timetables.size();
        }

        @Override
        public String cellTypeAt(net.selvirix.android.tableview.TableView.Path path) {
            return "timetable";
        }

        @Override
        public void configureCell(TableCellView cell, net.selvirix.android.tableview.TableView.Path path) {
            Timetable timetable = timetables.get(path.row);

            if (cell instanceof TimetableCellView) {
                TimetableCellView timetableCell = (TimetableCellView)cell;
                timetableCell.titleLabel.setText(timetable.getName());

                // Defaults to a grey unchecked icon. Only the timetable whose reference equals the
                // preference's current reference gets the checked icon in the accent colour.
                int icon = R.drawable.ic_radio_button_unchecked_black_24dp;
                int color = TimetableEditor.this.getColor(R.color.grey3);

                if (timetable.document.getReference().equals(currentTimetableRef)) {
                    icon = R.drawable.ic_radio_button_checked_black_24dp;
                    color = TimetableEditor.this.getColor(R.color.colorAccent);
                }

                Drawable drawable = TimetableEditor.this.getResources().getDrawable(icon, TimetableEditor.this.getTheme());
                timetableCell.checkmarkIcon.setImageDrawable(drawable);
                timetableCell.checkmarkIcon.setImageTintList(ColorStateList.valueOf(color));

                // Set on every configure, so each bound cell reports edit taps to this activity.
                timetableCell.setOnClickEditButton(TimetableEditor.this);
            }
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            Timetable timetable = timetables.get(path.row);

            // Saves the choice, updates the local current reference and redraws the check marks
            // before the activity finishes.
            UserPreference.getInstance().saveTimetable(timetable);
            currentTimetableRef = timetable.document.getReference();
            tableView.tableAdapter().reload();

            TimetableEditor.this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (multipleListener != null) {
            // Stops both query listeners when the screen is destroyed.
            multipleListener.remove();
        }
    }
}
