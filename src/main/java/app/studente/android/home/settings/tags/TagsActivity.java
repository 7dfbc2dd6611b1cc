/*
 * Lists the tags returned by the tag query in a single-section table and keeps it current through
 * a Firestore snapshot listener that replaces the whole list and reloads the table on each
 * snapshot. The inner data source reads the activity's tags field for row count and cell contents,
 * so the field and the table must change together. Tapping a row opens TagActivity in edit mode
 * with that document's path; the floating button opens it with no extras to create a tag.
 */
package app.studente.android.home.settings.tags;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Tag;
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
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.TableCellView;

public class TagsActivity extends AppCompatActivity {
    ListEmptyView emptyView;
    TableView tableView;
    FloatingActionButton addButton;
    ListenerRegistration firListener = null;
    /**
     * Starts empty and is swapped for a new list on each snapshot rather than edited in place.
     */
    List<Tag> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_tags);

        emptyView = findViewById(R.id.emptyView);

        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.setEmptyView(emptyView);
        // The empty view stays hidden until the first snapshot arrives, so it is not shown while
        // tags are still loading.
        tableView.setEmptyViewEnabled(false);
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.setClipToPadding(false);
        // Bottom padding by the floating button's inset, with clipping off, lets the last row
        // scroll clear of the button.
        tableView.setPadding(0, 0, 0, Utility.fabInset().bottom);
        // The prototype key must match the type returned by cellTypeAt.
        tableView.tableAdapter().registerPrototype(Utility.simpleCellPrototype("tag"));

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdd();
            }
        });

        // This first reload shows zero rows; rows appear once the listener's first snapshot
        // arrives.
        tableView.tableAdapter().reload();
        createFirListener();
    }

    class MyDataSource extends TableDataSource {
        @Override
        public int numberOfSections() { return 1; }

        @Override
        public int numberOfRowsInSection(int section) {
            return tags.size();
        }

        @Override
        public void configureCell(TableCellView cellView, TableView.Path path) {
            // path.row indexes straight into tags, which holds because numberOfRowsInSection
            // reports tags.size() for the one section.
            Tag tag = tags.get(path.row);

            SimpleCellView cell = (SimpleCellView) cellView;
            cell.titleLabel.setText(tag.getName());
            cell.getIcon().setDrawableResource(R.drawable.ic_local_offer_black_24dp);
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            Tag tag = tags.get(path.row);

            Intent intent = new Intent(TagsActivity.this, TagActivity.class);
            intent.putExtra(TagActivity.EDIT_ARG, true);
            // The full document path is passed, which TagActivity resolves with db.document; the
            // edit flag makes it load and listen to that tag.
            intent.putExtra(TagActivity.TAG_PATH_ARG, tag.document.getReference().getPath());
            TagsActivity.this.startActivity(intent);
        }

        @Override
        public String cellTypeAt(TableView.Path path) { return "tag"; }

        @Override
        public boolean displaySeparatorAt(TableView.Path path) {
            return false;
        }
    }

    void createFirListener() {
        firListener = Tag.scheme().query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // A snapshot with an error has a null value and is skipped, keeping the last list
                // on screen.
                if (value != null) {
                    List<Tag> newTags = new ArrayList<>();
                    for (QueryDocumentSnapshot document : value) {
                        Tag tag = Tag.createWithDocument(document);
                        newTags.add(tag);
                    }
                    tags = newTags;
                    tableView.setEmptyViewEnabled(true);
                    tableView.tableAdapter().reload();
                }
            }
        });
    }

    void openAdd() {
        Intent intent = new Intent(this, TagActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the snapshot listener, so it no longer reloads the table of a closed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (firListener != null) {
            firListener.remove();
        }
    }
}
