/*
 * Drives IntroActivity under Robolectric through its two pages: a profile page with the name
 * field, and a subjects page whose chip group exists only while that page is shown, so a null
 * chipGroup() means the profile page is showing. Each test starts from setUp's anonymous sign-in
 * and a newly set-up activity. Every click goes through click(), which idles the main looper, so
 * dialogs, page changes and Firestore tasks have run before the assertions. The finishing tests
 * read back the profiles, preferences, subjects and users documents under the signed-in uid, and
 * the failure test signs out first.
 */
package app.studente.android.intro;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.HomeActivity;
import app.studente.android.util.Colors;
import app.studente.android.util.Utility;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The intro jobs: enter the name, pick starter subjects, finish (finalizeUser), go back.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {

    /**
     * The activity under test, rebuilt in each setUp, so page and chip state never carry over
     * between tests.
     */
    IntroActivity intro;

    @Before
    public void setUp() {
        // The order is reset, sign in, idle: the anonymous sign-in has to complete before the
        // activity is built, and the idle waits for that.
        TestSupport.reset();
        // As LaunchScreen does: an anonymous sign-in, then the intro.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        // setup() takes the activity through create, start and resume, and the idle after it lets
        // anything posted during start-up run.
        intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).setup().get();
        idle();
    }

    /**
     * Looked up on each call because the page's views change; the name-kept checks rely on this
     * fresh lookup.
     */
    EditText nameField() {
        return intro.findViewById(R.id.editText);
    }

    /**
     * Null while the profile page is shown; the tests use that as the page indicator.
     */
    ChipGroup chipGroup() {
        return intro.findViewById(R.id.chipGroup);
    }

    /**
     * Clicks and then idles, so whatever the click started has run by the time the caller asserts.
     */
    void click(int id) {
        intro.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the name and presses Next; with a non-empty name this reaches the subjects page.
     */
    void toSubjects(String name) {
        nameField().setText(name);
        click(R.id.rightButton);
    }

    /**
     * Reads the alert body through the platform message id; it throws if the dialog has no such
     * view.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void enterName_emptyIsRefusedAndTheNameIsKeptOnTheWayBack() {
        // Empty name: validation dialog, still on the profile page.
        click(R.id.rightButton);
        // getLatestDialog returns the most recently created dialog, here the validation alert from
        // the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The expected text is field_required formatted with the full_name label, so it matches
        // whatever the current locale gives.
        assertEquals(intro.getString(R.string.field_required, intro.getString(R.string.full_name)), message(dialog));
        assertNull(chipGroup());
        dialog.dismiss();

        toSubjects("Ada Lovelace");
        assertNotNull("the subjects page is shown", chipGroup());

        // Prev keeps the name.
        click(R.id.leftButton);
        assertNull(chipGroup());
        assertEquals("Ada Lovelace", nameField().getText().toString());

        // So does system Back.
        click(R.id.rightButton);
        assertNotNull(chipGroup());
        // Called directly rather than through a key event; the idle lets the page change apply.
        intro.onBackPressed();
        idle();
        assertNull(chipGroup());
        assertEquals("Ada Lovelace", nameField().getText().toString());
        // On the subjects page, Back goes to the previous page instead of finishing the activity.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void pickSubjects_sortedLocalisedChipsWithPaletteColoursToggle() {
        toSubjects("Ada");
        ChipGroup group = chipGroup();

        // The eighteen subject strings the page should offer; their localised texts, sorted, give
        // the expected chip order.
        int[] ids = {R.string.subject_pl_italian, R.string.subject_pl_history, R.string.subject_pl_latin,
                R.string.subject_pl_greek, R.string.subject_pl_math, R.string.subject_pl_english,
                R.string.subject_pl_german, R.string.subject_pl_french, R.string.subject_pl_chemistry,
                R.string.subject_pl_philosophy, R.string.subject_pl_physics, R.string.subject_pl_art,
                R.string.subject_pl_pe, R.string.subject_pl_ct, R.string.subject_pl_economics,
                R.string.subject_pl_law, R.string.subject_pl_biology, R.string.subject_pl_spanish};
        List<String> expected = new ArrayList<>();
        for (int id : ids) {
            expected.add(intro.getString(id));
        }
        // Collections.sort uses String.compareTo, which is case-sensitive code-unit order, not a
        // locale collator.
        Collections.sort(expected);

        List<Colors.PaletteColor> palette = Colors.manager().paletteColors;
        // Reading with the checked state gives the colour a chip shows once selected; 0 is
        // returned if no state matches.
        int[] checked = {android.R.attr.state_checked};
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            labels.add(chip.getText().toString());
            assertFalse(chip.isChecked());
            // Colours cycle through the palette by chip position. For example, with a 10-colour
            // palette, chip 12 gets entry 12 % 10 = 2.
            assertEquals("colour of " + chip.getText(), palette.get(i % palette.size()).dynamicColorInverse(),
                    chip.getChipBackgroundColor().getColorForState(checked, 0));
        }
        // Also proves the group holds exactly these eighteen chips, in sorted order.
        assertEquals(expected, labels);

        // Tapping toggles; the choice outlives leaving the page.
        Chip first = (Chip) group.getChildAt(0);
        Chip third = (Chip) group.getChildAt(2);
        // Tapping the third chip twice checks it and then unchecks it, so a tap toggles rather
        // than only selecting.
        first.performClick();
        third.performClick();
        third.performClick();
        assertTrue(first.isChecked());
        assertFalse(third.isChecked());

        // Going back and forward again yields a new chip group, so the checks below show the
        // selection is kept outside the views.
        click(R.id.leftButton);
        click(R.id.rightButton);
        group = chipGroup();
        assertTrue(((Chip) group.getChildAt(0)).isChecked());
        assertFalse(((Chip) group.getChildAt(2)).isChecked());
    }

    @Test
    public void finishIntro_createsTheUserAndOpensHome() {
        // Captured up front so each written document can be fetched by this user's uid.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        toSubjects("Ada Lovelace");
        ChipGroup group = chipGroup();
        Chip first = (Chip) group.getChildAt(0);
        Chip second = (Chip) group.getChildAt(1);
        first.performClick();
        second.performClick();

        // On the subjects page, Next finishes the intro: it writes the user's data, starts
        // HomeActivity and finishes the activity.
        click(R.id.rightButton);

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // getResult() throws on an unfinished task; the read works because the idle after the
        // click has let the writes complete.
        assertEquals("Ada Lovelace", db.collection("profiles").document(uid).get().getResult().getString("name"));

        DocumentSnapshot preferences = db.collection("preferences").document(uid).get().getResult();
        Map<?, ?> year = (Map<?, ?>) preferences.get("year");
        // Compares only the start (milliseconds against the Timestamp turned back into a Date) and
        // the number of periods with Utility's defaults.
        Map<String, Object> defaultYear = Utility.genericPeriodsData();
        assertEquals(defaultYear.get("start"), ((Timestamp) year.get("start")).toDate().getTime());
        assertEquals(((List<?>) defaultYear.get("periods")).size(), ((List<?>) year.get("periods")).size());

        // Filtered on owner, so only this uid's subjects are counted.
        List<DocumentSnapshot> subjects = db.collection("subjects").whereEqualTo("owner", uid)
                .get().getResult().getDocuments();
        assertEquals(2, subjects.size());
        List<Colors.PaletteColor> palette = Colors.manager().paletteColors;
        // Compared as sets of name/colorID pairs because query order is not fixed; the chips at
        // positions 0 and 1 are stored with palette entries 0 and 1.
        assertEquals(new HashSet<>(Arrays.asList(
                first.getText() + "/" + palette.get(0).identifier,
                second.getText() + "/" + palette.get(1).identifier)),
                new HashSet<>(Arrays.asList(
                        subjects.get(0).getString("name") + "/" + subjects.get(0).getString("colorID"),
                        subjects.get(1).getString("name") + "/" + subjects.get(1).getString("colorID"))));

        // Finishing also sets intro to true on the users document.
        assertEquals(Boolean.TRUE, db.collection("users").document(uid).get().getResult().getBoolean("intro"));
    }

    @Test
    public void finishIntro_failureShowsTheErrorAndStays() {
        toSubjects("Ada");
        ((Chip) chipGroup().getChildAt(0)).performClick();
        // Signing out after the chips are picked makes the writes on finish fail.
        FirebaseAuth.getInstance().signOut();
        idle();

        click(R.id.rightButton);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(intro.getString(R.string.error),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The alert body shows the failure's text as it is, here UNAUTHENTICATED.
        assertEquals("UNAUTHENTICATED", message(dialog));
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(intro.isFinishing());
        assertNotNull(chipGroup());
    }

    @Test
    public void backOnTheFirstPageLeavesTheIntro() {
        // On the profile page, Back finishes the intro without starting another activity.
        intro.onBackPressed();
        idle();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
