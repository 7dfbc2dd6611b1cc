/*
 * Lists the available grading scales in a one-section table and marks the scale stored as the
 * user's grading system with a tinted check icon. Data flows from a Firestore snapshot listener on
 * the user's preference document, through a UserPreference reload, into the preferenceEntity and
 * scales fields, and then into a table reload. Selecting a row opens a confirmation dialog, and
 * applying it writes the scale identifier to the preference document and closes the screen. The
 * listener is removed in onDestroy.
 */
package app.studente.android.home.settings.grades;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.R;
import app.studente.android.firebase.model.Preference;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.GradesManager;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.SubtitleCellView;
import net.selvirix.android.tableview.view.TableCellView;

public class GradingSystemActivity extends AppCompatActivity {

    /**
     * Reads the activity's scales and preferenceEntity fields directly. scales starts empty, so no
     * row is configured until the first reload callback has set both fields.
     */
    class MyDataSource extends TableDataSource {
        @Override
        public int numberOfSections() {
            return 1;
        }

        @Override
        public int numberOfRowsInSection(int sectionIndex) {
            return scales.size();
        }

        @Override
        public void configureCell(TableCellView cell, TableView.Path path) {
            GradesManager.Scale scale = scales.get(path.row);
            SubtitleCellView subtitleCellView = (SubtitleCellView)cell;
            subtitleCellView.titleLabel.setText(scale.readableTitle);
            subtitleCellView.subtitleLabel.setText(scale.readableSubtitle);

            // Both values start as null and are applied to every cell, so a cell set up earlier
            // for the selected scale does not keep its check and tint.
            Integer iconColor = null;
            Integer iconDrawableId = null;
            // If the stored grading system is null or unknown, no row gets the check.
            if (scale.identifier.equals(preferenceEntity.getGradingSystem())) {
                iconColor = getColor(R.color.colorAccent);
                iconDrawableId = R.drawable.ic_check_circle_black_24dp;
            }
            subtitleCellView.getIcon().setTintEnabled(true);
            subtitleCellView.getIcon().setTintColor(iconColor);
            subtitleCellView.getIcon().setDrawableResource(iconDrawableId);
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            GradesManager.Scale scale = scales.get(path.row);
            handleScaleClick(scale);
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            // Must match the prototype key registered in onCreate, which is also what makes the
            // SubtitleCellView cast in configureCell hold.
            return "scale";
        }
    }

    TableView tableView;
    List<GradesManager.Scale> scales = new ArrayList<>();
    Preference preferenceEntity;

    AsyncRequestID requestID;
    ListenerRegistration firListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grading_system);

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.grading_system);

        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.tableAdapter().setDataSource(new MyDataSource());
        tableView.tableAdapter().registerPrototype(Utility.subtitleCellPrototype("scale"));

        createFirListener();
    }

    /**
     * Each snapshot event stores a new request ID before starting a reload, and a reload result is
     * applied only if its ID is still the latest. For example, if snapshots A and B arrive and A's
     * reload finishes after B was stored, requestID already holds B's ID, so A's result is
     * dropped. The snapshot value and error themselves are not inspected.
     */
    void createFirListener() {
        firListener = UserPreference.getInstance().preferenceReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                final AsyncRequestID snapshotRequestID = new AsyncRequestID();
                requestID = snapshotRequestID;

                UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
                    @Override
                    public void onComplete(Preference preferenceEntity) {
                        // A null preference is ignored, leaving the table showing its previous
                        // state.
                        if (preferenceEntity != null && requestID == snapshotRequestID) {
                            GradingSystemActivity.this.preferenceEntity = preferenceEntity;
                            // The field now refers to the manager's list, so the row count comes
                            // from that list.
                            scales = GradesManager.getInstance().scales;
                            tableView.tableAdapter().reload();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the scale title with Apply and Cancel; Cancel has no listener and only dismisses the
     * dialog.
     */
    void handleScaleClick(final GradesManager.Scale scale) {
        new AlertDialog.Builder(this)
                .setMessage(scale.readableTitle)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmApply(scale);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Only the gradingSystem field is updated, and the screen closes right away without waiting
     * for the write to finish.
     */
    void confirmApply(final GradesManager.Scale scale) {
        final Map<String,Object> data = new HashMap<>();
        data.put("gradingSystem", scale.identifier);
        UserPreference.getInstance().preferenceReference().update(data);
        finish();
    }

    /**
     * Removing the registration stops snapshot callbacks from touching this activity's views after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (firListener != null) {
            firListener.remove();
        }
    }
}
