/*
 * Builds the settings screen as a grouped table whose rows come from a list of sections that
 * refresh() rebuilds, and opens the matching screen when a row is tapped. onCreateView wires the
 * data source, registers one cell prototype per row type string, builds the reused account row,
 * fills the sections, then starts a Firestore listener on the profile document and subscribes to
 * the event bus; onDestroyView undoes those last two. The inner MyDataSource reads the shared
 * sections list for counts, cell types, configuration, footers and taps, so every change to that
 * list is followed by reload(). Profile snapshots only update the avatar in the account row's
 * content view.
 */
package app.studente.android.home.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Profile;
import app.studente.android.home.settings.account.AccountActivity;
import app.studente.android.home.settings.account.LinkEmailActivity;
import app.studente.android.home.settings.categories.CategoriesActivity;
import app.studente.android.home.settings.grades.GradesSettingsActivity;
import app.studente.android.home.settings.organizer.OrganizerSettingsActivity;
import app.studente.android.home.settings.periods.PeriodsActivity;
import app.studente.android.home.settings.subjects.SubjectsActivity;
import app.studente.android.home.settings.support.SupportActivity;
import app.studente.android.home.settings.tags.TagsActivity;
import app.studente.android.util.AppConfig;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.ProfileHelper;
import app.studente.android.util.Utility;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.TableCellView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment {
    private TableView tableView;
    /**
     * Replaced as a whole by refresh(); MyDataSource indexes it by section and row, so it has to
     * match what the table last reloaded.
     */
    private List<TableSection> sections = new ArrayList<>();

    /**
     * Handed to the "account" prototype as a ready-made view; the profile listener loads the
     * picture straight into its avatar view rather than going through configureCell.
     */
    SettingsAccountCellView.ContentView accountContentView;
    /**
     * Kept as a field so every refresh() puts the same row object into the account section instead
     * of creating a new one.
     */
    AccountCell accountCell;
    /**
     * Marks the latest profile snapshot; a build callback that finds a different object here skips
     * its avatar download, so only the newest snapshot's picture is applied.
     */
    AsyncRequestID requestID;

    /**
     * Stays null until createFirListener() runs, which is why onDestroyView checks it before
     * removing.
     */
    ListenerRegistration firListener = null;


    // MARK: - Life cycle methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        tableView = view.findViewById(R.id.tableView);

        // Set before refresh() below, because refresh() ends with reload(), which queries this
        // data source.
        tableView.tableAdapter().setDataSource(new MyDataSource());

        tableView.setIconWidthResource(R.dimen.settings_icon_size);
        tableView.setIndentationEnabled(true);
        tableView.setGroupSections(true);

        // Has to run before the "account" prototype is registered two lines down, since that
        // registration passes accountContentView, which is still null until this call.
        createAccountCell();

        // Each prototype key must equal a type string assigned in refresh(), because cellTypeAt
        // returns cell.type to choose the prototype and configureCell then casts by view class.
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell("settings", R.layout.cell_settings, SettingsCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell("account", accountContentView, SettingsAccountCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype.Cell("warning", R.layout.settings_cell_warning, SettingsWarningCell.class));
        tableView.tableAdapter().registerPrototype(Utility.simpleCellPrototype("simple"));

        refresh();

        createFirListener();

        // Paired with unregister in onDestroyView().
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Relies on getContext() and getString(), so it is only called from onCreateView while the
     * fragment is attached.
     */
    void createAccountCell() {
        Context context = getContext();
        accountContentView = new SettingsAccountCellView.ContentView(context);
        accountContentView.label1.setText(getString(R.string.my_account));

        accountCell = new AccountCell();
        accountCell.type = "account";
        accountCell.id = "account";
    }

    /**
     * Starts from an empty list each time, so sections never repeat. An anonymous user gets 6
     * sections (warning plus link, account, subjects, periods, the four-row group, footer); a
     * signed-in user gets 5 with no warning.
     */
    void refresh() {
        sections = new ArrayList<>();

        // Re-checked on every refresh, so the event bus handler below can drop or restore the
        // warning section after the user changes.
        if(FirebaseWrapper.getInstance().anonymous()) {
            TableSection section = new TableSection();
            {
                WarningCell cell = new WarningCell();

                cell.type = "warning";
                cell.id = "warning";
                cell.text = getString(R.string.anon_warning);

                section.cells.add(cell);
            }
            {
                SimpleCell cell = new SimpleCell();

                cell.type = "simple";
                cell.id = "link_email";
                cell.label = getString(R.string.link_email);
                // SimpleCell defaults to indented; this row turns it off, and configureCell
                // applies the flag to the simple cell view.
                cell.indent = false;

                section.cells.add(cell);
            }
            sections.add(section);
        }

        {
            TableSection section = new TableSection();

            {
                // The shared account row; its title and avatar live in accountContentView, so no
                // fields are set here.
                AccountCell cell = accountCell;

                section.cells.add(cell);
            }

            sections.add(section);
        }
        {
            TableSection section = new TableSection();

            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "subjects";
                cell.icon = R.drawable.list_subjects;
                cell.label = getString(R.string.settings_subjects);

                section.cells.add(cell);
            }
            sections.add(section);
        }
        {
            // Periods
            TableSection section = new TableSection();

            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "periods";
                cell.icon = R.drawable.list_periods;
                cell.label = getString(R.string.settings_periods);

                section.cells.add(cell);
            }

            sections.add(section);
        }
        {
            TableSection section = new TableSection();
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "categories";
                cell.icon = R.drawable.list_categories;
                cell.label = getString(R.string.settings_categories);

                section.cells.add(cell);
            }
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "tags";
                cell.icon = R.drawable.list_tags;
                cell.label = getString(R.string.settings_tags);

                section.cells.add(cell);
            }
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "organizer";
                cell.icon = R.drawable.list_organizer;
                cell.label = getString(R.string.settings_organizer);

                section.cells.add(cell);
            }
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "grades";
                cell.icon = R.drawable.list_grades;
                cell.label = getString(R.string.settings_grades);

                section.cells.add(cell);
            }

            sections.add(section);
        }

        {
            // Footer
            TableSection section = new TableSection();
            // Only this section sets a footer; titleForFooterAt returns null for the rest. For a
            // version name of 2.1 the text reads "v2.1".
            section.footerText = "v" + AppConfig.versionName();
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "contact";
                cell.label = getString(R.string.contact_support);

                section.cells.add(cell);
            }
            {
                SettingCell cell = new SettingCell();
                cell.type = "settings";
                cell.id = "twitter";
                cell.label = getString(R.string.twitter);

                section.cells.add(cell);
            }

            sections.add(section);
        }

        // Tells the table to query MyDataSource again now that sections points to the new list.
        tableView.tableAdapter().reload();
    }

    private void createFirListener() {
        // Only snapshots of an existing document are handled; errors and a missing profile
        // document are ignored.
        firListener = ProfileHelper.getInstance().profileReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                if(snapshot != null && snapshot.exists()) {
                    // A fresh object per snapshot, compared later by reference, so a build
                    // finishing after a newer snapshot arrived no longer matches.
                    requestID = new AsyncRequestID();
                    final AsyncRequestID currentRequestID = requestID;

                    final Profile profile = Profile.createWithDocument(snapshot);

                    profile.build(new FirObject.BuildCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // If two snapshots arrive quickly, the first build sees that requestID
                            // now holds the second snapshot's object and skips its download.
                            if(requestID == currentRequestID) {
                                ProfileHelper.getInstance().downloadProfilePicture(getActivity(), profile.getProfilePicture(), accountContentView.avatarView);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivered on the main thread because refresh() rebuilds rows and reloads the table view; it
     * runs whenever the current user changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FirebaseWrapper.CurrentUserChangeMessage event) {
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the register call in onCreateView, so a user change cannot call refresh()
        // against a destroyed view.
        EventBus.getDefault().unregister(this);

        if(firListener != null) {
            // Stops Firestore snapshots from writing into the avatar view of a destroyed view
            // hierarchy.
            firListener.remove();
        }
    }

    // MARK: - Data source

    static class TableSection {
        List<TableCell> cells = new ArrayList<>();
        String footerText = null;
    }

    /**
     * type picks the prototype and cell view class; id picks the action in didSelectCell. icon
     * stays null unless a row sets it.
     */
    static class TableCell {
        public String type;
        public String id;

        Integer icon = null;
    }

    static class SettingCell extends TableCell {
        String label;
    }

    static class AccountCell extends TableCell {
    }

    static class WarningCell extends TableCell {
        String text;
    }

    static class SimpleCell extends TableCell {
        String label;
        boolean indent = true;
    }

    /**
     * An inner, non-static class so it reads the fragment's current sections field, including
     * after refresh() swaps the list.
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
            // The casts below depend on the type pairing: a "warning" row gets a
            // SettingsWarningCell view, so its data is a WarningCell. Account rows have no branch,
            // because their view is filled in elsewhere.
            TableCell basicCell = sections.get(path.section).cells.get(path.row);

            if(cellView instanceof SettingsCellView) {
                SettingCell cell = (SettingCell) basicCell;
                SettingsCellView view = (SettingsCellView) cellView;

                view.label1.setText(cell.label);
                view.getIcon().setDrawableResource(cell.icon);
            }
            else if(cellView instanceof SettingsWarningCell) {
                WarningCell cell = (WarningCell) basicCell;
                SettingsWarningCell settingsWarningCell = (SettingsWarningCell)cellView;

                settingsWarningCell.label1.setText(cell.text);
            }
            else if(cellView instanceof SimpleCellView) {
                SimpleCell cell = (SimpleCell)basicCell;
                SimpleCellView simpleCellView = (SimpleCellView)cellView;

                simpleCellView.titleLabel.setText(cell.label);
                simpleCellView.setIndentationEnabled(cell.indent);
            }
        }

        @Nullable
        @Override
        public String titleForFooterAt(int section) {
            return sections.get(section).footerText;
        }

        @Override
        public boolean displaySeparatorAt(TableView.Path path) {
            // Turns separators off for every row; grouped sections keep the rows apart.
            return false;
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);

            // Dispatches on id only; an id with no branch, such as "warning", makes a tap do
            // nothing beyond the superclass handling.
            TableCell basicCell = sections.get(path.section).cells.get(path.row);
            String id = basicCell.id;

            if(id != null) {
                if (id.equals("account")) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    startActivity(intent);
                } else if (id.equals("subjects")) {
                    Intent intent = new Intent(getActivity(), SubjectsActivity.class);
                    startActivity(intent);
                } else if (id.equals("periods")) {
                    Intent intent = new Intent(getActivity(), PeriodsActivity.class);
                    startActivity(intent);
                } else if (id.equals("categories")) {
                    Intent intent = new Intent(getActivity(), CategoriesActivity.class);
                    startActivity(intent);
                } else if (id.equals("tags")) {
                    Intent intent = new Intent(getActivity(), TagsActivity.class);
                    startActivity(intent);
                } else if (id.equals("grades")) {
                    Intent intent = new Intent(getActivity(), GradesSettingsActivity.class);
                    startActivity(intent);
                } else if (id.equals("link_email")) {
                    Intent intent = new Intent(getActivity(), LinkEmailActivity.class);
                    startActivity(intent);
                } else if (id.equals("organizer")) {
                    Intent intent = new Intent(getActivity(), OrganizerSettingsActivity.class);
                    startActivity(intent);
                } else if (id.equals("contact")) {
                    Intent intent = new Intent(getActivity(), SupportActivity.class);
                    startActivity(intent);
                } else if (id.equals("twitter")) {
                    String name = "SampleAccount";

                    // Prefer the Twitter app, fall back to the browser
                    try {
                        // Opens the profile through the app's URL scheme; when no activity handles
                        // it, startActivity throws ActivityNotFoundException and the catch opens
                        // the web address instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + name)));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + name)));
                    }
                }
            }
        }
    }
}
