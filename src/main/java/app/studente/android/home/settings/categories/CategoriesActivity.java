/*
 * Shows the user's categories in a table of native and custom sections, and opens the editor to
 * add a category or edit a custom one. onCreate links the table to an inner data source that reads
 * the shared sections field. It reloads the table while that list is still empty, then registers a
 * Firestore snapshot listener on the category query. Each snapshot that carries a value starts
 * loadCategories, which asks CategoriesManager to reload, splits the result, replaces sections and
 * reloads the table. onDestroy removes the listener.
 */
package app.studente.android.home.settings.categories;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Category;
import app.studente.android.util.AbstractCategory;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.CategoriesManager;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.TableCellView;

public class CategoriesActivity extends AppCompatActivity {
    FloatingActionButton addButton;

    /**
     * One table row, holding the category it displays.
     */
    static class TableCell {
        AbstractCategory category;
    }

    /**
     * A group of rows under one header; loadCategories always sets a title, so the null default is
     * never shown after a load.
     */
    static class TableSection {
        String title = null;
        List<TableCell> cells;
    }

    TableView tableView;
    // TABLE
    List<TableSection> sections = new ArrayList<>();
    /**
     * Kept so onDestroy can detach the snapshot listener; null until createFirListener runs.
     */
    ListenerRegistration firListener = null;
    /**
     * Token of the newest load; a completion is dropped unless its captured token is still this
     * field, so a slow older reload cannot overwrite newer sections.
     */
    AsyncRequestID requestID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        // TOOLBAR
        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_categories);
        // TABLEVIEW
        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.setGroupSections(true);
        // The data source is an inner class that reads the activity's sections field, so replacing
        // that list and calling reload is how the table changes.
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.setClipToPadding(false);
        // With clipping off, bottom padding equal to the floating button inset lets the last row
        // scroll clear of the add button.
        tableView.setPadding(0, 0, 0, Utility.fabInset().bottom);
        // PROTOTYPES
        tableView.tableAdapter().registerPrototype(Utility.simpleCellPrototype("category"));
        // ADD BUTTON
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdd();
            }
        });
        // do first load
        tableView.tableAdapter().reload();
        // The first table reload sees an empty sections list; rows appear only after a snapshot
        // arrives and loadCategories completes.
        createFirListener();
    }

    void createFirListener() {
        // The snapshot contents are not read; each non-null value only triggers a full reload
        // through CategoriesManager, and error events with a null value are ignored.
        firListener = Category.scheme().query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                if (value != null) {
                    loadCategories();
                }
            }
        });
    }

    void loadCategories() {
        // A fresh token for every load, copied into a local so the callback can compare it.
        // Example: two snapshots arrive quickly, giving tokens A then B; when A's completion comes
        // back requestID is B, so A's result is discarded.
        requestID = new AsyncRequestID();
        AsyncRequestID request = requestID;
        CategoriesManager.getInstance().reloadWithCompletion(new CategoriesManager.ReloadCallback() {
            @Override
            public void onComplete(List<AbstractCategory> categories) {
                if (requestID == request) {
                    List<AbstractCategory> nativeCategories = CategoriesManager.getInstance().filterCategories(categories, new CategoriesManager.FilterCallback() {
                        @Override
                        public boolean onFilter(AbstractCategory category) {
                            // The native section keeps only non-custom categories that are
                            // visible, while the custom filter below does not check visibility.
                            return !category.isCustom && category.isVisible;
                        }
                    });
                    List<AbstractCategory> customCategories = CategoriesManager.getInstance().filterCategories(categories, new CategoriesManager.FilterCallback() {
                        @Override
                        public boolean onFilter(AbstractCategory category) {
                            return category.isCustom;
                        }
                    });
                    // table
                    List<TableSection> newSections = new ArrayList<>();
                    // native categories
                    TableSection section = new TableSection();
                    // The native section is added even when it has no rows, so every load yields
                    // at least one section.
                    section.title = getString(R.string.categories_native);
                    List<TableCell> nativeCells = new ArrayList<>();
                    for (int i=0; i<nativeCategories.size(); i++) {
                        AbstractCategory category = nativeCategories.get(i);
                        TableCell cell = new TableCell();
                        cell.category = category;
                        nativeCells.add(cell);
                    }
                    section.cells = nativeCells;
                    newSections.add(section);
                    // custom categories
                    if (customCategories.size() > 0) {
                        // The custom section exists only when there is at least one custom
                        // category, so sections holds one or two entries.
                        TableSection section2 = new TableSection();
                        section2.title = getString(R.string.categories_custom);
                        List<TableCell> customCells = new ArrayList<>();
                        for (int i=0; i<customCategories.size(); i++) {
                            AbstractCategory category = customCategories.get(i);
                            TableCell cell = new TableCell();
                            cell.category = category;
                            customCells.add(cell);
                        }
                        section2.cells = customCells;
                        newSections.add(section2);
                    }
                    // asign final sections
                    sections = newSections;
                    // The whole list is swapped before reloading, so the data source never reads a
                    // half-built list.
                    tableView.tableAdapter().reload();
                }
            }
        });
    }

    void openAdd() {
        Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
    }

    //region TABLEVIEW
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firListener != null) {
            // Stops snapshot callbacks from reaching an activity that is already destroyed.
            firListener.remove();
        }
    }

    class MyDataSource extends TableDataSource {
        @Override
        public int numberOfSections() {
            // Zero before the first load completes, so the table starts empty.
            return sections.size();
        }

        @Override
        public int numberOfRowsInSection(int section) {
            return sections.get(section).cells.size();
        }

        @Override
        public void configureCell(TableCellView cell, TableView.Path path) {
            TableCell tableCell = sections.get(path.section).cells.get(path.row);
            AbstractCategory category = tableCell.category;
            SimpleCellView cellView = (SimpleCellView) cell;
            cellView.titleLabel.setText(category.label);
            cellView.getIcon().setDrawableResource(R.drawable.ic_category_black_24dp);
            // Only custom rows can be selected, matching didSelectCell, which opens the editor
            // only for custom categories.
            cellView.setAllowSelection(category.isCustom);
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            // Every row uses the "category" prototype registered in onCreate, which the cast in
            // configureCell relies on.
            return "category";
        }

        @Override
        public String titleForHeaderAt(int section) {
            return sections.get(section).title;
        }

        @Override
        public boolean displaySeparatorAt(TableView.Path path) { return false; }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);
            TableCell tableCell = sections.get(path.section).cells.get(path.row);
            AbstractCategory category = tableCell.category;
            if (category.isCustom) {
                Intent intent = new Intent(CategoriesActivity.this, CategoryActivity.class);
                intent.putExtra(CategoryActivity.EDIT_ARG, true);
                // The editor receives the Firestore path of the custom document and rebuilds its
                // reference from that path.
                intent.putExtra(CategoryActivity.CATEGORY_PATH_ARG, category.customReference.getPath());
                startActivity(intent);
            }
        }
    }
    //endregion
}
