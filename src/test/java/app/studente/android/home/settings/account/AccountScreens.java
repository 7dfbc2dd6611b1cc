package app.studente.android.home.settings.account;

import static app.studente.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.home.HomeActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the account tests share: reach the screens as the user does, tap rows, fill form fields,
 * read dialogs.
 */
public final class AccountScreens {

    private AccountScreens() {
    }

    /**
     * Stores the first use as UsageHelper's constructor does. The helper is a process-wide
     * singleton that writes it only once, while Robolectric gives each test empty preferences, so
     * a test that opens HomeActivity after another test must put it back.
     */
    public static void firstUsed(long time) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + ".usage", Context.MODE_PRIVATE).edit()
                .putLong("review_time", time).commit();
    }

    /** HomeActivity as the program opens it, switched to Settings. */
    public static HomeActivity settings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        idle();
        return home;
    }

    /** Settings' account cell, tapped: the account screen. */
    public static AccountActivity account() {
        HomeActivity home = settings();
        tap(home, home.getString(R.string.my_account));
        return next(home, AccountActivity.class);
    }

    /** The activity `from` started last, checked to be of class `type` and built with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the table row (or list item) that shows `text`. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("a row shows \"" + text + "\"", view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Whether a visible view under `root` shows exactly `text`. */
    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText)
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the form field whose hint is `hint`. */
    public static void type(Activity activity, int hint, String text) {
        EditText field = field(activity.getWindow().getDecorView(), activity.getString(hint));
        assertNotNull("a field with hint " + activity.getString(hint), field);
        field.setText(text);
    }

    static EditText field(View view, String hint) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE
                && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the toolbar's action button (Save, Confirm). */
    public static void submit(AppCompatActivity activity) {
        MaterialToolbar toolbar = activity.findViewById(R.id.innerToolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.itemButton);
        assertNotNull("the toolbar has its button", item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** All the text of the dialog on screen, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Checks the dialog on screen shows every text given, then closes it. */
    public static void assertDialog(String... texts) {
        String shown = dialogText();
        for (String text : texts) {
            assertTrue("the dialog shows \"" + text + "\" in:\n" + shown, shown.contains(text));
        }
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }
}
