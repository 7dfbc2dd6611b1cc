/*
 * Drives the app from a cold start under Robolectric, the way the launcher opens it. launch builds
 * LaunchScreen with a MAIN/LAUNCHER intent and checks that it finishes and that the next activity
 * it starts is the expected one. It then builds that activity from the same intent. The test walks
 * a new anonymous user through the intro's profile and subjects pages to HomeActivity, saving a
 * picture at each step, and checks the stored profile name. A second launch must then route the
 * same user straight home.
 */
package app.studente.android;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import app.studente.android.home.HomeActivity;
import app.studente.android.intro.IntroActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: what the README's start command runs. LaunchScreen from a cold start, as the
 * launcher intent opens it, and the screens it routes to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() {
        // Robolectric keeps singletons between tests, so each test first clears them and signs out
        // to begin like a fresh install.
        TestSupport.reset();
    }

    /** Starts LaunchScreen as the launcher does and returns the activity it opened. */
    static <T extends Activity> T launch(Class<T> expected) {
        // The intent carries the same action and category that a tap on the home-screen icon
        // sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchScreen launchScreen = Robolectric.buildActivity(LaunchScreen.class, launcher).setup().get();
        // LaunchScreen may route from posted callbacks, so the main looper runs before anything is
        // checked.
        idle();
        // A finishing LaunchScreen shows that it handed off to another screen rather than staying
        // open.
        assertTrue(launchScreen.isFinishing());
        Intent next = shadowOf(launchScreen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Robolectric records started activities without creating them, so the next one is built
        // by hand from the intent LaunchScreen made, extras included.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void newUserGoesThroughTheIntroToHome() throws Exception {
        // A new user has no profile yet, so the start leads to the intro; the uid read next is the
        // one that start signed in.
        IntroActivity intro = launch(IntroActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        System.out.println("Start: signed in anonymously as " + uid + ", reached IntroActivity (profile page)");
        TestSupport.picture(intro, "1-intro-profile");

        ((EditText) intro.findViewById(R.id.editText)).setText("Ada Lovelace");
        // rightButton advances from the profile page; the subjects page is recognised by its chip
        // group appearing.
        intro.findViewById(R.id.rightButton).performClick();
        idle();
        ViewGroup chips = intro.findViewById(R.id.chipGroup);
        assertNotNull("the subjects page is shown", chips);
        // Tapping the first two chips picks two subjects.
        chips.getChildAt(0).performClick();
        chips.getChildAt(1).performClick();
        System.out.println("Start: subjects page, picked two subjects");
        TestSupport.picture(intro, "2-intro-subjects");

        // On the subjects page the same button ends the intro and opens HomeActivity.
        intro.findViewById(R.id.rightButton).performClick();
        idle();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle();
        System.out.println("Start: reached HomeActivity");
        TestSupport.picture(homeActivity, "3-home");
        // The name typed on the first page must be stored in profiles/{uid}.
        assertEquals("Ada Lovelace", FirebaseFirestore.getInstance().collection("profiles").document(uid)
                .get().getResult().getString("name"));

        // A second start in the same process goes straight home.
        launch(HomeActivity.class);
        // The second start keeps the same anonymous user instead of signing in a new one.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
