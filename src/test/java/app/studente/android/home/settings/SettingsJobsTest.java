/*
 * Robolectric tests that drive the settings hub inside HomeActivity and the screens its rows open,
 * by tapping real views and then reading the stored data back through the same FirebaseFirestore
 * API the app uses. Every test follows one pattern: sign a user in through TestSupport, open the
 * hub with openSettings, tap a row, and build the screen it started with follow, repeating that
 * for deeper screens. The static helpers share one method for reaching rows: rows lays a
 * RecyclerView out tall enough to bind every item, and texts flattens a view tree into a
 * "|"-joined string that row and shown match against. Robolectric's getNextStartedActivity hands
 * out started intents oldest first, so each follow or intent check must come right after the tap
 * that started its screen.
 */
package app.studente.android.home.settings;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import java.io.ByteArrayOutputStream;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.studente.android.task.TaskActivity;

import net.selvirix.android.wfform.FormSection;
import android.app.DatePickerDialog;
import android.widget.ListView;

import app.studente.android.util.Utility;

import com.google.firebase.Timestamp;

import java.util.Calendar;
import java.util.Date;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import app.studente.android.home.settings.categories.CategoryActivity;
import app.studente.android.home.settings.tags.TagActivity;
import app.studente.android.util.AppManager;
import app.studente.android.util.AsyncRequestID;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowNetworkInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.studente.android.firebase.model.Preference;
import app.studente.android.home.settings.subjects.SubjectActivity;
import app.studente.android.util.Colors;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormCellView;

import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.settings.account.AccountActivity;
import app.studente.android.home.settings.account.LinkEmailActivity;
import app.studente.android.home.settings.categories.CategoriesActivity;
import app.studente.android.home.settings.grades.GradesSettingsActivity;
import app.studente.android.home.settings.organizer.OrganizerSettingsActivity;
import app.studente.android.home.settings.periods.PeriodsActivity;
import app.studente.android.home.settings.subjects.SubjectsActivity;
import app.studente.android.home.settings.support.SupportActivity;
import app.studente.android.home.settings.tags.TagsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings: the hub in HomeActivity and the screens its rows open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        // Runs before every test; each test then signs in its own user and stores only the data it
        // needs.
        TestSupport.reset();
    }

    // region Steps

    /** Opens HomeActivity and taps the Settings item of the bottom navigation. */
    static HomeActivity openSettings() {
        // setup() takes the activity through create, start and resume, and the idle after it
        // drains the main looper so the first fragment and its data are in place before the tap.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // The hub fragment is added under the tag "settings", which settingsTable looks up.
        home.findViewById(R.id.navigation_settings).performClick();
        idle();
        return home;
    }

    static RecyclerView settingsTable(HomeActivity home) {
        // getView() returns null while the fragment's view is gone, which would throw here, so
        // callers only use this while the hub is attached.
        return home.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.tableView);
    }

    /** Builds the activity that the given one started last, checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Consumes the oldest started intent not yet read, so a tap that opened nothing gives null
        // and fails with the message below.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen was opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the same intent passes its extras on, so an editor opened from a list row
        // receives the item it edits.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /** Lays the table out tall enough that every row is bound, then returns the rows in order. */
    static List<View> rows(RecyclerView table) {
        // An exact 1080 by 20000 pixel measure makes the RecyclerView lay out every item, so no
        // position is left unbound just for being off screen.
        table.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < table.getAdapter().getItemCount(); i++) {
            // Positions that still have no bound holder give null and are skipped rather than
            // added.
            RecyclerView.ViewHolder holder = table.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    /** The texts shown by a view, joined by "|", empty ones left out. */
    static String texts(View view) {
        // Hidden or gone subtrees give "", so a cell the app hides drops out of the joined text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // An EditText is also a TextView, so typed values appear here too; an empty text
            // returns "" and its parent leaves it out.
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    parts.add(text);
                }
            }
        }
        // For example, a cell holding the label "Default time required" and the value "00:30"
        // gives "Default time required|00:30"; a view with no visible text gives "".
        return String.join("|", parts);
    }

    /**
     * Rows with no text at all are dropped, so the indices of the result count text rows only,
     * which the categories test relies on for its header at index 5.
     */
    static List<String> rowTexts(RecyclerView table) {
        List<String> result = new ArrayList<>();
        for (View row : rows(table)) {
            String text = texts(row);
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }

    /** The row showing exactly this text. */
    static View row(RecyclerView table, String text) {
        for (View row : rows(table)) {
            // Matches the whole joined text of the row, so a row with a subtitle or value must be
            // named with all of its parts.
            if (texts(row).equals(text)) {
                return row;
            }
        }
        // The failure lists every row text, so a wrong name shows what the table held instead.
        throw new AssertionError("no row " + text + " in " + rowTexts(table));
    }

    static Form form(Activity activity) {
        return activity.findViewById(R.id.form);
    }

    /** The bound view of a form cell, by identifier. */
    static FormCellView cell(Form form, String identifier) {
        // Lays the form's table out first so that the cell has a bound view before cellViewFor
        // looks it up.
        rows(form.tableView);
        FormCellView view = form.cellViewFor(form.builder.findCellById(identifier));
        assertNotNull("cell " + identifier + " is shown", view);
        return view;
    }

    static void type(Form form, String identifier, String text) {
        EditText field = cell(form, identifier).itemView.findViewById(R.id.editText);
        field.setText(text);
    }

    static String shown(Form form, String identifier) {
        // The cell's whole joined text, label and value together.
        return texts(cell(form, identifier).itemView);
    }

    /** Taps the toolbar's Save button. */
    static void save(Activity activity) {
        // Save lives as an action view on a menu item, so the button is the first child of that
        // container rather than the item itself.
        MaterialToolbar toolbar = activity.findViewById(R.id.innerToolbar);
        ViewGroup container = (ViewGroup) toolbar.getMenu().findItem(R.id.itemButton).getActionView();
        container.getChildAt(0).performClick();
        // Lets the save's writes, any error dialog and finish() run before the caller checks for
        // them.
        idle();
    }

    /**
     * Scrolls the NumberPickers of the dialog fragment with this tag (picker id, value, ...) and
     * taps OK.
     */
    static void pick(Activity activity, String tag, int... pickersAndValues) {
        // Drains the looper first so the dialog fragment opened by the preceding tap is committed
        // and can be found by its tag.
        idle();
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        // The varargs are read in pairs, picker id then value; an odd count would read past the
        // end of the array.
        for (int i = 0; i < pickersAndValues.length; i += 2) {
            NumberPicker picker = dialog.getDialog().findViewById(pickersAndValues[i]);
            int old = picker.getValue();
            // NumberPicker.setValue does not notify the change listener, so the listener is called
            // by hand with the old and new values, as a scroll would call it.
            picker.setValue(pickersAndValues[i + 1]);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, pickersAndValues[i + 1]);
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The one document of a collection whose field has this value. */
    static DocumentSnapshot find(String collection, String field, Object value) {
        // getResult() is read without waiting, so this depends on the query's task already having
        // completed.
        List<DocumentSnapshot> documents = FirebaseFirestore.getInstance().collection(collection)
                .whereEqualTo(field, value).get().getResult().getDocuments();
        // Zero or several matches both fail, with the query in the message.
        assertEquals(collection + " where " + field + "=" + value, 1, documents.size());
        return documents.get(0);
    }

    /** The alert dialog shown last (androidx), or null. */
    static String dialogMessage() {
        // The latest dialog may be one already dismissed, so anything not showing counts as no
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // Reads the standard android.R.id.message view of the alert dialog.
        return message.getText().toString();
    }

    static boolean switchOn(Form form, String identifier) {
        return ((CompoundButton) cell(form, identifier).itemView.findViewById(R.id.switch1)).isChecked();
    }

    static void toggle(Form form, String identifier) {
        // The idle lets switches that depend on this one update before they are read.
        cell(form, identifier).itemView.findViewById(R.id.switch1).performClick();
        idle();
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void setConnected(boolean connected) {
        // Uses the context held by the AppManager singleton, the one the app's own connectivity
        // check sees.
        ConnectivityManager manager = (ConnectivityManager) AppManager.getInstance().context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connection is modelled as no active network at all; a connection as a connected Wi-Fi
        // network.
        NetworkInfo network = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    /** Sorted, so lists read from queries with no order compare alike. */
    static List<String> sorted(List<String> list) {
        // Works on a copy, so the caller's list, often a subList view of the rows, stays as it
        // was.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    static Date day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, time of day included, so the date is local midnight; month
        // is zero-based, as the Calendar.SEPTEMBER style constants give it.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        return calendar.getTime();
    }

    /** Taps a date cell and picks the day in its date picker. */
    static void pickDate(FormCellView view, Date date) {
        // The tap opens a DatePickerDialog, which then becomes the latest dialog read below.
        view.itemView.performClick();
        idle();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month and day come from the same Calendar so the picker gets the zero-based month it
        // expects.
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The view of the n-th period row of PeriodsActivity. */
    static FormCellView period(Form form, int index) {
        rows(form.tableView);
        // Index 0 is the first period row of the "periods" section.
        return form.cellViewFor(form.builder.findSectionById("periods").cells.get(index));
    }

    /** The stored year: start and period dates. */
    @SuppressWarnings("unchecked")
    static List<Date> storedYear(String uid) {
        // The stored "year" field is a map holding a "start" Timestamp and a "periods" list of
        // maps, each with its own "date".
        Map<String, Object> year = (Map<String, Object>) FirebaseFirestore.getInstance().collection("preferences")
                .document(uid).get().getResult().get("year");
        List<Date> dates = new ArrayList<>();
        // The year start comes first, then each period's end date in stored order, so the default
        // year reads as three dates.
        dates.add(((Timestamp) year.get("start")).toDate());
        for (Map<String, Object> period : (List<Map<String, Object>>) year.get("periods")) {
            dates.add(((Timestamp) period.get("date")).toDate());
        }
        return dates;
    }

    // endregion

    @Test
    public void hubListsTheRowsAndEachOpensItsScreen() throws Exception {
        // signedInUser returns the new user's id, used below for the picture path and owner
        // fields.
        String uid = TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        RecyclerView table = settingsTable(home);

        // Anonymous: the warning and Link email come first, the version footer last.
        assertEquals(Arrays.asList(home.getString(R.string.anon_warning), "Link an email", "My account",
                "Subjects", "Periods", "Categories", "Tags", "Organizer", "Grades", "Contact support", "Twitter",
                "v1.6"), rowTexts(table));
        // Kept and read again after the profile changes, so the test sees that the same view gets
        // the new picture.
        ImageView avatar = row(table, "My account").findViewById(R.id.avatarView);
        assertNotNull("the account cell shows an avatar", avatar.getDrawable());

        // A stored profile picture replaces the placeholder.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8 by 8 bitmap filled red, PNG-encoded and uploaded under a path of the user's
        // profilePicture folder.
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = "profilePicture/" + uid + "/p1.jpg";
        FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes.toByteArray(),
                new StorageMetadata.Builder().setContentType("image/jpeg").build());
        Map<String, Object> data = new HashMap<>();
        data.put("path", path);
        data.put("owner", uid);
        // The picture document records the storage path and owner, and the profile then points at
        // it through a DocumentReference.
        DocumentReference pictureDocument = FirebaseFirestore.getInstance().collection("profile_pictures").document("p1");
        pictureDocument.set(data);
        FirebaseFirestore.getInstance().collection("profiles").document(uid)
                .update(Collections.singletonMap("profilePicture", pictureDocument));
        // Polls for at most 100 rounds of an idle plus a 20 ms sleep, about two seconds, until the
        // placeholder is replaced by a BitmapDrawable; if it never is, the cast below fails.
        for (int i = 0; i < 100 && !(avatar.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
            Thread.sleep(20);
        }
        // Any pixel of the uploaded image is red; (4, 4) sits in the middle of the 8 by 8 bitmap.
        assertEquals(Color.RED, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(4, 4));

        // Each pair gives a hub row's text and the activity class its tap must start.
        Object[][] screens = {
                {"Link an email", LinkEmailActivity.class}, {"My account", AccountActivity.class},
                {"Subjects", SubjectsActivity.class}, {"Periods", PeriodsActivity.class},
                {"Categories", CategoriesActivity.class}, {"Tags", TagsActivity.class},
                {"Organizer", OrganizerSettingsActivity.class}, {"Grades", GradesSettingsActivity.class},
                {"Contact support", SupportActivity.class}};
        for (Object[] screen : screens) {
            // Each tap's intent is read at once, so the next round sees only the intent of its own
            // row.
            row(table, (String) screen[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull(screen[0] + " opens a screen", started);
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }

        row(table, home.getString(R.string.anon_warning)).performClick();
        // The warning row starts nothing, so no intent is queued after its tap.
        assertNull("the warning opens nothing", shadowOf(home).getNextStartedActivity());

        row(table, "Twitter").performClick();
        Intent twitter = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // The Twitter row opens a view intent on the twitter: scheme with the account's screen
        // name.
        assertEquals("twitter://user?screen_name=SampleAccount", twitter.getDataString());
    }

    @Test
    public void subjectsAreListedByNameAddedAndEdited() {
        // The extra arguments give the user the subjects "Math" and "Art".
        String uid = TestSupport.signedInUser("Ada Lovelace", "Math", "Art");
        // A bonus stored as null reads as no bonus.
        find("subjects", "name", "Art").getReference().update(Collections.singletonMap("bonus", (Object) null));
        HomeActivity home = openSettings();
        row(settingsTable(home), "Subjects").performClick();
        SubjectsActivity subjects = follow(home, SubjectsActivity.class);
        RecyclerView list = subjects.findViewById(R.id.tableView);
        // The list is ordered by name, so "Art" comes before "Math" whatever order they were
        // stored in.
        assertEquals(Arrays.asList("Art", "Math"), rowTexts(list));

        // Add: every field of the form.
        subjects.findViewById(R.id.addButton).performClick();
        SubjectActivity add = follow(subjects, SubjectActivity.class);
        Form form = form(add);
        type(form, "name", "Physics");
        RecyclerView colors = cell(form, "color").itemView.findViewById(R.id.recyclerView);
        // Taps the third color in the picker's row; per the assertion on colorID, that is palette
        // entry 1.
        rows(colors).get(2).findViewById(R.id.innerContainer).performClick();
        cell(form, "bonus").itemView.performClick();
        // The bonus cell opens an amount dialog whose single picker is set to 20.
        pick(add, "app.studente.android.form:amount_dialog", R.id.picker1, 20);
        // The bonus cell then shows its explanation text followed by the chosen amount.
        assertEquals(add.getString(R.string.bonus_justifies) + "|20", shown(form, "bonus"));
        type(form, "text", "Lab on Friday");
        type(form, "abbreviation", "PHYSX");
        type(form, "teacherName", "Marie Curie");
        type(form, "teacherContact", "curie@school.example");
        save(add);
        assertTrue(add.isFinishing());
        DocumentSnapshot physics = find("subjects", "name", "Physics");
        // Colors are stored by palette identifier, not by value.
        assertEquals(Colors.manager().paletteColors.get(1).identifier, physics.getString("colorID"));
        assertEquals(20L, (long) physics.getLong("bonus"));
        assertEquals("Lab on Friday", physics.getString("notes"));
        // "PHYSX" was typed but "PHYS" is stored: the abbreviation keeps only its first four
        // characters.
        assertEquals("PHYS", physics.getString("abbreviation"));
        assertEquals("Marie Curie", physics.getString("teacherName"));
        assertEquals("curie@school.example", physics.getString("teacherContact"));
        assertEquals(uid, physics.getString("owner"));
        assertEquals(Boolean.TRUE, physics.getBoolean("active"));
        // The open list picks up the new subject without being rebuilt.
        assertEquals(Arrays.asList("Art", "Math", "Physics"), rowTexts(list));

        // Edit: the form shows the stored values; the list follows the new name.
        row(list, "Math").performClick();
        SubjectActivity edit = follow(subjects, SubjectActivity.class);
        form = form(edit);
        // The edit form starts from the stored name.
        assertEquals("Math", ((EditText) cell(form, "name").itemView.findViewById(R.id.editText)).getText().toString());
        type(form, "name", "Algebra");
        type(form, "abbreviation", "ALG");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals("ALG", find("subjects", "name", "Algebra").getString("abbreviation"));
        // "Math" is gone and "Algebra" takes its sorted place.
        assertEquals(Arrays.asList("Algebra", "Art", "Physics"), rowTexts(list));
    }

    @Test
    public void categoriesBuiltInAreReadOnlyCustomOnesAreAddedAndEdited() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        row(settingsTable(home), "Categories").performClick();
        CategoriesActivity categories = follow(home, CategoriesActivity.class);
        RecyclerView list = categories.findViewById(R.id.tableView);
        // Built-in categories sit under their header, ahead of any custom ones.
        assertEquals(Arrays.asList("Default categories", "Homework", "Oral test", "Test", "Note"), rowTexts(list));
        row(list, "Homework").performClick();
        // Tapping a built-in row starts nothing, so built-ins cannot be edited.
        assertNull("a built-in category does not open", shadowOf(categories).getNextStartedActivity());

        // Organizer on forces Done on.
        categories.findViewById(R.id.addButton).performClick();
        CategoryActivity add = follow(categories, CategoryActivity.class);
        Form form = form(add);
        type(form, "name", "Lab report");
        toggle(form, "subject");
        // Only Subject and Organizer are toggled; the check below shows Done switched itself on.
        toggle(form, "organizer");
        assertTrue("Done follows Organizer", switchOn(form, "done"));
        save(add);
        assertTrue(add.isFinishing());
        DocumentSnapshot lab = find("categories", "name", "Lab report");
        assertEquals(uid, lab.getString("owner"));
        // All three flags are stored as shown in the form.
        assertEquals(Arrays.asList(true, true, true),
                Arrays.asList(lab.getBoolean("subject"), lab.getBoolean("organizer"), lab.getBoolean("done")));

        categories.findViewById(R.id.addButton).performClick();
        add = follow(categories, CategoryActivity.class);
        form = form(add);
        type(form, "name", "Reading");
        // Turning Done on alone leaves Organizer off, so the link only runs from Organizer to
        // Done.
        toggle(form, "done");
        save(add);
        DocumentSnapshot reading = find("categories", "name", "Reading");
        assertEquals(Arrays.asList(false, false, true),
                Arrays.asList(reading.getBoolean("subject"), reading.getBoolean("organizer"), reading.getBoolean("done")));
        List<String> rows = rowTexts(list);
        // The header plus four built-ins fill indices 0 to 4, so the custom header is at 5 and
        // custom rows follow.
        assertEquals("Custom categories", rows.get(5));
        // Custom rows have no fixed order, so they are compared sorted.
        assertEquals(Arrays.asList("Lab report", "Reading"), sorted(rows.subList(6, rows.size())));

        // Edit: Done off turns Organizer off.
        row(list, "Lab report").performClick();
        CategoryActivity edit = follow(categories, CategoryActivity.class);
        form = form(edit);
        assertTrue(switchOn(form, "organizer"));
        toggle(form, "done");
        // Turning Done off takes Organizer with it, while Subject stays on.
        assertTrue("Organizer follows Done", !switchOn(form, "organizer"));
        type(form, "name", "Lab");
        save(edit);
        assertTrue(edit.isFinishing());
        lab = find("categories", "name", "Lab");
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(lab.getBoolean("subject"), lab.getBoolean("organizer"), lab.getBoolean("done")));
        // The two custom rows still sit at indices 6 and 7 after the rename.
        assertEquals(Arrays.asList("Lab", "Reading"), sorted(rowTexts(list).subList(6, 8)));
    }

    @Test
    public void tagsAreAddedAndEdited() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        row(settingsTable(home), "Tags").performClick();
        TagsActivity tags = follow(home, TagsActivity.class);
        RecyclerView list = tags.findViewById(R.id.tableView);

        // Adds two tags through the same add flow, checking each is stored under the signed-in
        // user.
        for (String name : new String[]{"Urgent", "Group work"}) {
            tags.findViewById(R.id.addButton).performClick();
            TagActivity add = follow(tags, TagActivity.class);
            type(form(add), "name", name);
            save(add);
            assertTrue(add.isFinishing());
            assertEquals(uid, find("tags", "name", name).getString("owner"));
        }
        assertEquals(Arrays.asList("Group work", "Urgent"), sorted(rowTexts(list)));

        row(list, "Urgent").performClick();
        TagActivity edit = follow(tags, TagActivity.class);
        Form form = form(edit);
        // The name cell shows only its text field, with no separate label.
        assertEquals("Urgent", shown(form, "name"));
        type(form, "name", "Due soon");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals(uid, find("tags", "name", "Due soon").getString("owner"));
        assertEquals(Arrays.asList("Due soon", "Group work"), sorted(rowTexts(list)));
    }

    @Test
    public void closedTagsAndARebuiltHubStopFollowingTheStore() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        row(settingsTable(home), "Tags").performClick();
        // Built through a controller rather than follow so the test can later destroy it.
        ActivityController<TagsActivity> tagsScreen = Robolectric.buildActivity(TagsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        idle();
        RecyclerView list = tagsScreen.get().findViewById(R.id.tableView);
        SettingsFragment hub = (SettingsFragment) home.getSupportFragmentManager().findFragmentByTag("settings");
        // Recorded while the hub is attached, to tell later whether the hub started a new request.
        AsyncRequestID profileRequest = hub.requestID;
        assertNotNull(profileRequest);

        // Tags closed, and the hub's view dropped while the fragment stays.
        tagsScreen.destroy();
        // commitNow detaches at once, destroying the hub's view while the fragment instance stays
        // in the manager.
        home.getSupportFragmentManager().beginTransaction().detach(hub).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(hub));
        Map<String, Object> tag = new HashMap<>();
        tag.put("owner", uid);
        tag.put("name", "Urgent");
        // New data for both screens while neither is listening.
        FirebaseFirestore.getInstance().collection("tags").document().set(tag);
        FirebaseFirestore.getInstance().collection("profiles").document(uid)
                .update(Collections.singletonMap("name", (Object) "Ada"));
        idle();
        // The destroyed Tags screen's list gains no row for the new tag.
        assertEquals(Collections.emptyList(), rowTexts(list));
        // The same request object is kept, so the profile change started no new request for the
        // detached hub.
        assertSame(profileRequest, hub.requestID);

        // The view made again registers and listens afresh.
        home.getSupportFragmentManager().beginTransaction().attach(hub).commitNow();
        idle();
        assertTrue(EventBus.getDefault().isRegistered(hub));
        // Reattaching creates the view again, and with it a new profile request.
        assertNotSame(profileRequest, hub.requestID);
        // Throws unless the rebuilt hub shows its Tags row.
        row(settingsTable(home), "Tags");
    }

    /**
     * The subject, category and tag editors refuse an empty name, and refuse to delete without a
     * connection.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void editorsRequireANameAndDeleteOnlyWithAConnection() {
        // The user gets the subject "Math"; a category "Lab" and a tag "Urgent" follow, so each
        // editor has an item to delete.
        String uid = TestSupport.signedInUser("Ada Lovelace", "Math");
        Map<String, Object> data = new HashMap<>();
        data.put("owner", uid);
        data.put("name", "Lab");
        FirebaseFirestore.getInstance().collection("categories").add(data);
        data.put("name", "Urgent");
        FirebaseFirestore.getInstance().collection("tags").add(data);
        idle();
        HomeActivity home = openSettings();

        // Per screen: hub row, list activity, editor activity, collection, name of the existing
        // item, and the field label used in the required message.
        Object[][] screens = {
                {"Subjects", SubjectsActivity.class, SubjectActivity.class, "subjects", "Math", "Subject name"},
                {"Categories", CategoriesActivity.class, CategoryActivity.class, "categories", "Lab", "Category name"},
                {"Tags", TagsActivity.class, TagActivity.class, "tags", "Urgent", "Tag name"}};
        for (Object[] screen : screens) {
            row(settingsTable(home), (String) screen[0]).performClick();
            Activity list = follow(home, (Class<? extends Activity>) screen[1]);
            String collection = (String) screen[3];
            // The document count before the empty add, compared after it.
            int count = FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments().size();

            list.findViewById(R.id.addButton).performClick();
            Activity add = follow(list, (Class<? extends Activity>) screen[2]);
            type(form(add), "name", "");
            save(add);
            // An empty name shows "<label> is required" and the editor stays open.
            assertEquals(screen[5] + " is required", dialogMessage());
            assertTrue(!add.isFinishing());
            // The refused save writes nothing.
            assertEquals(count, FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments().size());

            row((RecyclerView) list.findViewById(R.id.tableView), (String) screen[4]).performClick();
            Activity edit = follow(list, (Class<? extends Activity>) screen[2]);
            // With no active network, the confirmed delete is refused with the connection message.
            setConnected(false);
            cell(form(edit), "delete").itemView.performClick();
            confirm();
            assertEquals(edit.getString(R.string.connection_required_message), dialogMessage());
            assertTrue(!edit.isFinishing());
            // find asserts the item is still stored exactly once.
            find(collection, "name", screen[4]);

            // Connected again, the same delete goes through and closes the editor; this also
            // leaves the connection on for the next screen.
            setConnected(true);
            cell(form(edit), "delete").itemView.performClick();
            confirm();
            assertTrue(edit.isFinishing());
            assertTrue(FirebaseFirestore.getInstance().collection(collection).whereEqualTo("name", screen[4])
                    .get().getResult().getDocuments().isEmpty());
        }
    }

    @Test
    public void periodsAreEditedAddedRemovedAndSaved() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        Calendar start = Calendar.getInstance();
        // The default year comes from Utility.genericPeriodsData, whose start gives the school
        // year used in the expected dates.
        start.setTimeInMillis((Long) Utility.genericPeriodsData().get("start"));
        int year = start.get(Calendar.YEAR);
        HomeActivity home = openSettings();
        row(settingsTable(home), "Periods").performClick();
        PeriodsActivity periods = follow(home, PeriodsActivity.class);
        Form form = form(periods);
        // The default year stores a September 1 start and two periods ending on January 31 and
        // June 30 of the next year.
        assertEquals(Arrays.asList(day(year, Calendar.SEPTEMBER, 1), day(year + 1, Calendar.JANUARY, 31),
                day(year + 1, Calendar.JUNE, 30)), storedYear(uid));
        // Period rows are labelled "Period n" from 1.
        assertTrue(texts(period(form, 1).itemView).startsWith("Period 2|"));
        // The editor works on a copy of the stored year, which keeps the labels.
        assertEquals("Period 2", Preference.createWithDocument(FirebaseFirestore.getInstance()
                .collection("preferences").document(uid).get().getResult()).getYear().copy().periods.get(1).label);

        // The year start and the first period's end are both moved by picking dates.
        pickDate(cell(form, "year_start"), day(year, Calendar.AUGUST, 25));
        pickDate(period(form, 0), day(year + 1, Calendar.FEBRUARY, 15));
        // Adding appends a third row labelled "Period 3".
        cell(form, "add_period").itemView.performClick();
        idle();
        assertTrue(texts(period(form, 2).itemView).startsWith("Period 3|"));

        // The first period cannot be removed; the second one can, from its long-press menu.
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on the first period shows no dialog, so the latest dialog is still the one
        // from before.
        period(form, 0).itemView.performLongClick();
        assertTrue(before == ShadowDialog.getLatestDialog());
        period(form, 1).itemView.performLongClick();
        idle();
        // The second period's long press opens a list dialog whose first item is "Remove".
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Remove", menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);
        idle();
        // Three periods less the removed one leaves two.
        assertEquals(2, form.builder.findSectionById("periods").cells.size());

        // Saved with period 2 (June 30) removed and the added one ending a day after it, the
        // stored year becomes August 25, February 15 and July 1.
        save(periods);
        assertTrue(periods.isFinishing());
        // The added period ends the day after the last one.
        assertEquals(Arrays.asList(day(year, Calendar.AUGUST, 25), day(year + 1, Calendar.FEBRUARY, 15),
                day(year + 1, Calendar.JULY, 1)), storedYear(uid));
    }

    @Test
    public void periodDatesThatDoNotIncreaseAreRefused() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        // The default stored year: start, first period end, second period end.
        List<Date> stored = storedYear(uid);
        HomeActivity home = openSettings();
        row(settingsTable(home), "Periods").performClick();
        PeriodsActivity periods = follow(home, PeriodsActivity.class);
        Form form = form(periods);

        // A period ending on the year start, then one ending on the day of the period before.
        pickDate(period(form, 0), stored.get(0));
        save(periods);
        assertEquals(periods.getString(R.string.error_periods), dialogMessage());
        // The first period is then set to end on the second period's end date, so two ends are
        // equal.
        pickDate(period(form, 0), stored.get(2));
        save(periods);
        assertEquals(periods.getString(R.string.error_periods), dialogMessage());

        assertTrue(!periods.isFinishing());
        // Neither refused save changed the stored year.
        assertEquals(stored, storedYear(uid));
    }

    @Test
    public void organizerDefaultTimeIsSavedAndUsedByANewTask() {
        String uid = TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        row(settingsTable(home), "Organizer").performClick();
        OrganizerSettingsActivity organizer = follow(home, OrganizerSettingsActivity.class);
        Form form = form(organizer);
        // With nothing stored the default shows as 00:30.
        assertEquals("Default time required|00:30", shown(form, "time_required"));
        cell(form, "time_required").itemView.performClick();
        // An interval dialog with hour and minute pickers; hour 1 with minute picker value 6 shows
        // as 01:30.
        pick(organizer, "app.studente.android.form:interval_dialog", R.id.pickerHour, 1, R.id.pickerMinute, 6);
        assertEquals("Default time required|01:30", shown(form, "time_required"));
        save(organizer);
        assertTrue(organizer.isFinishing());
        // 1 h 30 min is stored as 5400 seconds.
        assertEquals(5400L, (long) FirebaseFirestore.getInstance().collection("preferences").document(uid)
                .get().getResult().getLong("time_required"));

        // A new task from the diary proposes that time in its organizer section.
        home.findViewById(R.id.navigation_diary).performClick();
        idle();
        // The diary's add button starts a new task editor.
        home.getSupportFragmentManager().findFragmentByTag("diary").getView().findViewById(R.id.addButton).performClick();
        TaskActivity task = follow(home, TaskActivity.class);
        form = form(task);
        rows(form.tableView);
        // Taps the first cell of the visible section that holds time_required, the step that makes
        // that cell show its value below.
        for (FormSection section : form.builder.visibleSections()) {
            if (section.cells.contains(form.builder.findCellById("time_required"))) {
                form.cellViewFor(section.cells.get(0)).itemView.performClick();
                idle();
            }
        }
        // The new task proposes the stored default rather than 00:30.
        assertEquals("Time required|01:30", shown(form, "time_required"));
    }

    @Test
    public void contactShowsTheAddressAndWritesAnEmail() {
        TestSupport.signedInUser("Ada Lovelace");
        HomeActivity home = openSettings();
        row(settingsTable(home), "Contact support").performClick();
        SupportActivity support = follow(home, SupportActivity.class);
        RecyclerView table = form(support).tableView;
        // row throws unless the support address is shown as a row of its own.
        row(table, "support@publisher.example");

        // With no mail app the button does nothing.
        row(table, "Write an email").performClick();
        // Without an app that can handle mailto, the button starts nothing.
        assertNull(shadowOf(support).getNextStartedActivity());

        // Registers a fake mail app for ACTION_SENDTO on "mailto:", so the intent now resolves.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(support.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        row(table, "Write an email").performClick();
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The recipient goes in EXTRA_EMAIL as a one-element array, with a fixed subject.
        assertEquals(Arrays.asList("support@publisher.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
