/*
 * Checks how the licence type read from the users document changes what the app does: the plan
 * shown on the account screen, whether saving a task writes a calendar_feeds document, the banners
 * in the task, timetable-event and grade editors, and the interstitial counted on section changes.
 * setUp signs a user in and runs LaunchScreen so UserState follows that user. serverGrantsPro
 * writes license Pro straight into Firestore, and each test asserts the app's reaction after an
 * idle. Some helpers reach private singletons by reflection to reset or inspect process-wide
 * state. The review test drives the prompt through the usage SharedPreferences.
 */
package app.studente.android.license;

import static app.studente.android.TestSupport.idle;
import static app.studente.android.home.settings.account.AccountScreens.account;
import static app.studente.android.home.settings.account.AccountScreens.firstUsed;
import static app.studente.android.home.settings.account.AccountScreens.shows;
import static app.studente.android.home.settings.account.AccountScreens.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import app.studente.android.LaunchScreen;
import app.studente.android.R;
import app.studente.android.TestSupport;
import app.studente.android.adv.AdvManager;
import app.studente.android.adv.MyAdvManager;
import app.studente.android.home.HomeActivity;
import app.studente.android.home.grades.GradeActivity;
import app.studente.android.home.timetable.TimetableEventActivity;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.AppConfig;
import app.studente.android.util.LocalPreference;
import app.studente.android.util.UserState;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence jobs: the plan a user has (Free unless the server's users document says Pro), the
 * Pro calendar feed, and what Free users get instead: banner ads, the interstitial and, for all,
 * the review prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseJobsTest {

    /**
     * The L suffix makes DAY a long, so products like 30 * DAY (2,592,000,000) don't overflow
     * int's 2,147,483,647.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The uid of the user signed in by setUp, used to address their users and calendar_feeds
     * documents.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Returns the new user's uid; editorBanners later needs at least one subjects document to
        // exist.
        uid = TestSupport.signedInUser("Ada Lovelace", "Maths");
        // A cold start: LaunchScreen starts UserState (once per process) and routes home.
        Robolectric.buildActivity(LaunchScreen.class).setup();
        // The idle lets UserState read the users document before any test checks the plan.
        idle();
    }

    /** What only the server does: the users document of `uid` now says Pro. */
    private static void serverGrantsPro(String uid) {
        // Firestore's update changes only the license field and fails if the document does not
        // exist, so it relies on the users document already being there.
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .update(Collections.<String, Object>singletonMap("license", "Pro"));
        // The idle lets the change reach UserState and the licence cache before the caller
        // asserts.
        idle();
    }

    @Test
    public void planIsFreeUntilTheUsersDocumentSaysPro() {
        assertEquals(StudenteLicense.Type.Free, UserState.state().licenseType);
        Activity account = account();
        assertTrue(shows(account.getWindow().getDecorView(), account.getString(R.string.plan_free)));

        serverGrantsPro(uid);
        assertEquals(StudenteLicense.Type.Pro, UserState.state().licenseType);
        // Pro is also cached in LocalPreference, not only held in UserState.
        assertEquals(StudenteLicense.Type.Pro, LocalPreference.getInstance().readLicenseTypeCache());
        // account() is called again so the screen is built after the change.
        account = account();
        assertTrue(shows(account.getWindow().getDecorView(), account.getString(R.string.plan_pro)));

        // Another user on the same device starts from their own (Free) plan.
        FirebaseAuth.getInstance().signOut();
        idle();
        // The second sign-in must give a different uid, or the Free check below would read the
        // same users document.
        assertNotEquals(uid, TestSupport.signedInUser("Grace Hopper"));
        assertEquals(StudenteLicense.Type.Free, UserState.state().licenseType);
    }

    /** A new task saved from TaskActivity, opened as the diary's add button opens it. */
    private static void saveNewTask() {
        // Only a date extra is passed, so the editor opens on a new task rather than an existing
        // one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra(TaskActivity.PROPOSED_DATE_ARG, new Date());
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        // The editor finishing after submit shows the save was accepted.
        submit(task);
        assertTrue(task.isFinishing());
    }

    @Test
    public void savingATaskUpdatesTheCalendarFeedOfProUsersOnly() {
        saveNewTask();
        // One task exists after the Free save, yet no feed document is written for it.
        assertEquals(1, FirebaseFirestore.getInstance().collection("tasks").get().getResult().getDocuments().size());
        assertFalse(feed().exists());

        serverGrantsPro(uid);
        // The second save, made after Pro is granted, writes the feed under the uid with owner and
        // lastChangeDate.
        saveNewTask();
        DocumentSnapshot feed = feed();
        assertEquals(uid, feed.getString("owner"));
        assertNotNull(feed.get("lastChangeDate"));
    }

    /**
     * Idles before reading so the editor's pending writes have landed; exists() is false if
     * nothing was written.
     */
    private DocumentSnapshot feed() {
        idle();
        return FirebaseFirestore.getInstance().collection("calendar_feeds").document(uid).get().getResult();
    }

    /** Opens the three editors that carry a banner and returns the ad unit of every AdView shown. */
    private List<String> editorBanners() {
        List<String> units = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // The path of the first subjects document, passed as the grade editor's proposed subject;
        // get(0) throws if there is none.
        String subject = FirebaseFirestore.getInstance().collection("subjects").get().getResult()
                .getDocuments().get(0).getReference().getPath();
        Intent[] intents = {
                new Intent(app, TaskActivity.class).putExtra(TaskActivity.PROPOSED_DATE_ARG, new Date()),
                new Intent(app, TimetableEventActivity.class)
                        .putExtra(TimetableEventActivity.TIMETABLE_PATH_ARG, "timetables/t1"),
                new Intent(app, GradeActivity.class).putExtra(GradeActivity.PROPOSED_SUBJECT_ARG, subject),
        };
        // Index-aligned with intents: intents[i] opens editors[i].
        Class<?>[] editors = {TaskActivity.class, TimetableEventActivity.class, GradeActivity.class};
        for (int i = 0; i < intents.length; i++) {
            // The cast is unchecked because the array holds Class<?>; each entry is an Activity
            // subclass.
            @SuppressWarnings("unchecked")
            Activity editor = Robolectric.buildActivity((Class<Activity>) editors[i], intents[i]).setup().get();
            idle();
            // Scans the whole window, so an AdView anywhere in the layout is counted, in
            // depth-first order.
            adUnits(editor.getWindow().getDecorView(), units);
        }
        return units;
    }

    /**
     * Depth-first walk that records an AdView's unit without descending into it.
     */
    private static void adUnits(View view, List<String> units) {
        if (view instanceof AdView) {
            units.add(((AdView) view).getAdUnitId());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                adUnits(((ViewGroup) view).getChildAt(i), units);
            }
        }
    }

    @Test
    public void editorsShowABannerToFreeUsersOnly() throws Exception {
        String unit = MyAdvManager.getInstance().tableBannerAdUnitId;
        // Free: each of the three editors shows one banner with the table banner unit.
        assertEquals(Collections.nCopies(3, unit), editorBanners());

        // DEBUG is a static field changed by reflection; the finally sets it back to false so
        // later steps and tests run without it.
        Field debug = AppConfig.class.getDeclaredField("DEBUG");
        debug.setAccessible(true);
        debug.set(null, true);
        try {
            // With DEBUG on, disableAd reports true and no editor adds an AdView.
            assertTrue(AppConfig.getInstance().disableAd());
            assertEquals(Collections.emptyList(), editorBanners());
        } finally {
            debug.set(null, false);
        }

        // With DEBUG back off, Pro on its own also removes every banner.
        serverGrantsPro(uid);
        assertEquals(Collections.emptyList(), editorBanners());
    }

    /** A fresh ad manager, as in a new process: the count of actions is process-wide. */
    private static void newAdManager() throws Exception {
        // Clearing the static singleton makes the next getInstance call build a new manager, so
        // the action count restarts.
        Field instance = MyAdvManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static InterstitialAd interstitial() throws Exception {
        // interstitialAd is declared on the base class AdvManager, so the field is looked up there
        // and read from the MyAdvManager instance.
        Field ad = AdvManager.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        return (InterstitialAd) ad.get(MyAdvManager.getInstance());
    }

    /** The user switches to each section in turn; returns whether an interstitial is due after each. */
    private static List<Boolean> switchSections(HomeActivity home, int... items) {
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        List<Boolean> due = new ArrayList<>();
        for (int item : items) {
            // setSelectedItemId acts like a tap on that bottom navigation item, so the selection
            // listener runs.
            nav.setSelectedItemId(item);
            idle();
            // Sampled after each switch, giving one entry per item.
            due.add(MyAdvManager.getInstance().shouldPresentInterstitial());
        }
        return due;
    }

    @Test
    public void sectionChangesBringTheInterstitialToFreeUsers() throws Exception {
        // The fresh manager makes the count start from this test, not from earlier activity in the
        // process.
        newAdManager();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // For a Free user, the interstitial is created with this unit id as soon as HomeActivity
        // starts.
        assertEquals("ca-app-pub-3940256099942544/1033173712", interstitial().getAdUnitId());

        // Settings does not count; the fifth counted change makes it due. With no network the
        // ad is never ready: it is not shown, the count is kept and the app goes on.
        assertEquals(List.of(false, false, false, false, false, true, true),
                switchSections(home, R.id.navigation_organizer, R.id.navigation_timetable,
                        R.id.navigation_grades, R.id.navigation_settings, R.id.navigation_diary,
                        R.id.navigation_organizer, R.id.navigation_diary));
        // Trace: organizer 1, timetable 2, grades 3, settings not counted, diary 4, organizer 5
        // makes it due. Since the ad never loads, diary still reports it due.
        assertFalse(interstitial().isLoaded());
        assertFalse(home.isFinishing());

        // Both resets happen before the new HomeActivity, so it is built for a Pro user with a new
        // manager.
        newAdManager();
        serverGrantsPro(uid);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Six counted changes, one more than makes it due for Free, never make it due for Pro.
        assertEquals(Collections.nCopies(6, false),
                switchSections(home, R.id.navigation_organizer, R.id.navigation_timetable,
                        R.id.navigation_grades, R.id.navigation_diary, R.id.navigation_organizer,
                        R.id.navigation_diary));
        // For Pro, no interstitial object is created at all.
        assertEquals(null, interstitial());
    }

    /** Opens HomeActivity with the last prompt (or first use) `ago` ms back; returns the attempts recorded. */
    private static int homeAfter(long ago) {
        Context app = RuntimeEnvironment.getApplication();
        // The usage file is named after the package with .usage appended; review_attempt counts
        // prompts and review_time records the last one.
        SharedPreferences usage = app.getSharedPreferences(app.getPackageName() + ".usage", Context.MODE_PRIVATE);
        int before = usage.getInt("review_attempt", 0);
        // Back-dated from now, so HomeActivity sees about ago ms elapsed.
        firstUsed(System.currentTimeMillis() - ago);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        assertFalse(home.isFinishing());
        int attempts = usage.getInt("review_attempt", 0);
        // The time is checked only when this call recorded a new prompt.
        if (attempts > before) {
            // The prompt is recorded: the next one waits from now.
            assertTrue(System.currentTimeMillis() - usage.getLong("review_time", 0) < DAY);
        }
        // Returns the running total, not the number added by this call.
        return attempts;
    }

    @Test
    public void homeAsksForAReviewAfterADayThenTwoDaysLaterAtMostTwice() {
        // Half a day is too soon: 0. A day and a half gives the first prompt: 1. At 0 ms nothing
        // happens. Another day and a half is under the two-day wait: still 1. Three days gives the
        // second prompt: 2. Thirty days stays capped at 2.
        assertEquals(0, homeAfter(DAY / 2));
        assertEquals(1, homeAfter(DAY + DAY / 2));
        assertEquals(1, homeAfter(0));
        assertEquals(1, homeAfter(DAY + DAY / 2));
        assertEquals(2, homeAfter(3 * DAY));
        assertEquals(2, homeAfter(30 * DAY));
    }
}
