/*
 * Lists subjects from Subject.scheme().query in a single-section table and opens SubjectActivity
 * to add or edit one. A Firestore snapshot listener started in onCreate replaces the subjects list
 * and reloads the table on each update. MyDataSource reads that list for the row count, labels and
 * circle colors, and a tapped row passes its document path to SubjectActivity in edit mode. The
 * listener is removed in onDestroy.
 */
package app.studente.android.home.settings.subjects;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Subject;
import app.studente.android.ui.ListEmptyView;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.TableView.Path;
import net.selvirix.android.tableview.view.TableCellView;

public class SubjectsActivity extends AppCompatActivity {

    /**
     * Replaced, not changed in place, on each snapshot; MyDataSource indexes it by row.
     */
    List<Subject> subjects = new ArrayList<>();

    ListenerRegistration firListener = null;
    TableView tableView;
    FloatingActionButton addButton;
    ListEmptyView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_subjects);

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdd();
            }
        });
        emptyView = findViewById(R.id.emptyView);

        tableView = findViewById(R.id.tableView);
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.setEmptyView(emptyView);
        // The empty view stays off until the first snapshot arrives, so the empty state is not
        // shown before any data has been received.
        tableView.setEmptyViewEnabled(false);
        tableView.setClipToPadding(false);
        // Bottom padding with clipToPadding off lets the last rows scroll clear of the floating
        // add button.
        tableView.setPadding(0, 0, 0, Utility.fabInset().bottom);
        // Every row uses this "subject" prototype, which builds a SubjectCellView from
        // cell_subject.
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell("subject", R.layout.cell_subject, SubjectCellView.class));
        tableView.tableAdapter().reload();

        createFirListener();
    }

    void createFirListener() {
        firListener = Subject.scheme().query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                // Events without a snapshot are ignored and the current list stays on screen.
                if (value != null) {
                    // A new list is filled and then swapped in, so the adapter never reads a
                    // half-built list.
                    List<Subject> subjects = new ArrayList<>();
                    for (QueryDocumentSnapshot doc: value) {
                        subjects.add(Subject.createWithDocument(doc));
                    }
                    SubjectsActivity.this.subjects = subjects;
                    SubjectsActivity.this.tableView.setEmptyViewEnabled(true);
                    SubjectsActivity.this.tableView.tableAdapter().reload();
                }
            }
        });
    }

    void openAdd() {
        Intent intent = new Intent(SubjectsActivity.this, SubjectActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firListener != null) {
            firListener.remove();
        }
    }

    class MyDataSource extends TableDataSource {

        @Override
        public int numberOfSections() {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return subjects.size();
        }

        @Override
        public String cellTypeAt(Path path) {
            return "subject";
        }

        @Override
        public boolean displaySeparatorAt(Path path) {
            return false;
        }

        @Override
        public void configureCell(TableCellView cellToBeDisplayed, Path path) {
            Subject subject = subjects.get(path.row);
            SubjectCellView cell = (SubjectCellView) cellToBeDisplayed;
            cell.label1.setText(subject.getName());
            // The circle is recolored on every bind because cell views are reused across rows.
            int cellColor = subject.safeColor().dynamicColor();
            cell.circleDrawable.setColor(cellColor);
        }

        @Override
        public void didSelectCell(Path path) {
            super.didSelectCell(path);
            Subject subject = subjects.get(path.row);

            Intent intent = new Intent(SubjectsActivity.this, SubjectActivity.class);
            // EDIT_ARG true plus the document path lets SubjectActivity resolve the reference and
            // start in edit mode.
            intent.putExtra(SubjectActivity.EDIT_ARG, true);
            intent.putExtra(SubjectActivity.SUBJECT_PATH_ARG, subject.document.getReference().getPath());
            startActivity(intent);
        }
    }
}
