/*
 * Checks the bottom navigation of HomeActivity. The menu must list five sections in a fixed order,
 * and each tap shows that section's fragment under its tag while hiding the sections created
 * before. Back from another section returns to Diary with the same fragment and views, and
 * reselecting leaves a section as it is. Back on Diary finishes the activity. The three parallel
 * arrays tie each menu item to its fragment tag and class by index. setUp resets shared state and
 * signs in a user whose intro is done before building the activity.
 */
package app.studente.android.home;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.home.diary.DiaryFragment;
import app.studente.android.home.grades.GradesFragment;
import app.studente.android.home.organizer.OrganizerFragment;
import app.studente.android.home.settings.SettingsFragment;
import app.studente.android.home.timetable.TimetableFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Switching the home sections with the bottom navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionsTest {

    /**
     * Menu item ids in the order the bar must list them; index i here, in TAGS and in TYPES
     * describes the same section.
     */
    static final int[] ITEMS = {R.id.navigation_diary, R.id.navigation_organizer, R.id.navigation_timetable,
            R.id.navigation_grades, R.id.navigation_settings};
    /**
     * Tags the fragment manager must hold each section under.
     */
    static final String[] TAGS = {"diary", "organizer", "timetable", "grades", "settings"};
    /**
     * Classes the fragments under those tags must be.
     */
    static final Class<?>[] TYPES = {DiaryFragment.class, OrganizerFragment.class, TimetableFragment.class,
            GradesFragment.class, SettingsFragment.class};

    HomeActivity home;
    BottomNavigationView navView;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedInUser("Ada Lovelace", "Mathematics", "History");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Fragment transactions and loads posted during setup run here, before navView or any
        // fragment is read.
        idle();
        navView = home.findViewById(R.id.nav_view);
    }

    void tap(int itemId) {
        // Clicking the item's view goes through the same listener a user's tap does; idle lets the
        // resulting fragment transaction commit.
        navView.findViewById(itemId).performClick();
        idle();
    }

    /** The section with that index is the one shown, the others created so far are hidden. */
    void assertShown(int index) {
        FragmentManager fragments = home.getSupportFragmentManager();
        assertEquals(ITEMS[index], navView.getSelectedItemId());
        // Sections never opened have no fragment yet and are skipped, while the selected one must
        // exist; right after start, for example, only the diary fragment is there.
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = fragments.findFragmentByTag(TAGS[i]);
            if (i == index) {
                assertTrue(TAGS[i] + " is a " + TYPES[i].getSimpleName(), TYPES[i].isInstance(fragment));
                // Fragment.isVisible needs the fragment added, not hidden and with an attached
                // view, so this also proves its view was created.
                assertTrue(TAGS[i] + " shown", fragment.isVisible());
            } else if (fragment != null) {
                assertTrue(TAGS[i] + " hidden", fragment.isHidden());
            }
        }
    }

    @Test
    public void switchSections() {
        Menu menu = navView.getMenu();
        // The menu must hold exactly the five items, in the order of ITEMS.
        assertEquals(ITEMS.length, menu.size());
        for (int i = 0; i < ITEMS.length; i++) {
            assertEquals(ITEMS[i], menu.getItem(i).getItemId());
        }
        // Diary is the section shown at start.
        assertShown(0);
        // The diary fragment and its view are kept so that later checks can prove Back reuses them
        // instead of recreating them.
        Fragment diary = home.getSupportFragmentManager().findFragmentByTag("diary");
        View diaryView = diary.getView();

        // Walks the other four sections in order; each one left behind must stay created but
        // hidden.
        for (int i = 1; i < ITEMS.length; i++) {
            tap(ITEMS[i]);
            assertShown(i);
        }

        // Back returns to Diary, the same fragment with the same views.
        home.onBackPressed();
        idle();
        assertShown(0);
        assertSame(diary, home.getSupportFragmentManager().findFragmentByTag("diary"));
        assertSame(diaryView, diary.getView());
        // Back from a non-Diary section switches section instead of closing the activity.
        assertFalse(home.isFinishing());

        // Reselecting keeps the section as it is.
        tap(R.id.navigation_grades);
        Fragment grades = home.getSupportFragmentManager().findFragmentByTag("grades");
        // A second tap on the selected item must neither replace its fragment nor change the
        // selection.
        tap(R.id.navigation_grades);
        assertShown(3);
        assertSame(grades, home.getSupportFragmentManager().findFragmentByTag("grades"));

        // Back on Diary leaves.
        tap(R.id.navigation_diary);
        // With Diary selected, Back is no longer taken by the navigation and the activity
        // finishes.
        home.onBackPressed();
        idle();
        assertTrue(home.isFinishing());
    }
}
