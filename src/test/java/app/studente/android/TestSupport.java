package app.studente.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.studente.android.notifications.NotificationsDb;
import app.studente.android.util.AppConfig;
import app.studente.android.util.UsageHelper;
import app.studente.android.util.Utility;

/**
 * Shared steps of the tests. Robolectric keeps static singletons between the tests of a run, so
 * each test starts by clearing the stand-ins' data and signing out.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Midnight of today plus offset days. */
    public static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }

    public static void reset() {
        // UsageHelper keeps the review time it stored in the last test's preferences, which
        // Robolectric clears: start it afresh, as a new process would.
        try {
            Field usageHelper = UsageHelper.class.getDeclaredField("instance");
            usageHelper.setAccessible(true);
            usageHelper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The notifications db is read again from the cleared preferences.
        NotificationsDb.memoryInstance = null;
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.resetInstance();
        idle();
    }

    /**
     * A new anonymous user whose intro is finished, as the finalizeUser call of the intro leaves
     * it: profile, preferences with the default year, the given subjects and the users document.
     */
    public static String signedInUser(String name, String... subjects) {
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String subject : subjects) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("name", subject);
            entry.put("color", "blue");
            list.add(entry);
        }
        data.put("subjects", list);
        data.put("language", AppConfig.languageIdentifer());
        data.put("year", Utility.genericPeriodsData());
        FirebaseFunctions.getInstance().getHttpsCallable("finalizeUser").call(data);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Draws the activity's window into target/screens/NAME.png.
     */
    public static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
