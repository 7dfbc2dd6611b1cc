package app.studente.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import app.studente.android.LaunchScreen;
import app.studente.android.R;
import app.studente.android.home.HomeActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.view.SimpleCellView;
import net.selvirix.android.tableview.view.SubtitleCellView;
import net.selvirix.android.wfform.Form;

/**
 * Static helpers shared by the screens: navigation to the entry activities, unit conversions,
 * standard dialogs, the single toolbar action and the plain table cell prototypes.
 */
public class Utility {

    // region Navigation

    /**
     * Home is only reachable once the intro is done, so the intro cache is saved here: the next
     * cold start can then route without waiting for the users document.
     * With clearTask the new activity replaces the whole task.
     */
    public static void openHomeActivity(Activity activity, boolean clearTask) {
        LocalPreference.getInstance().saveIntroCompletedCache();

        Intent intent = new Intent(activity, HomeActivity.class);
        startActivity(activity, intent, clearTask);
    }

    /**
     * LaunchScreen decides between landing, intro and home.
     */
    public static void openRouterActivity(Activity activity, boolean clearTask) {
        Intent intent = new Intent(activity, LaunchScreen.class);
        startActivity(activity, intent, clearTask);
    }

    /**
     * Signed out, LaunchScreen signs in anonymously and routes, so it is the landing entry as well.
     */
    public static void openLandingActivity(Activity activity, boolean clearTask) {
        Intent intent = new Intent(activity, LaunchScreen.class);
        startActivity(activity, intent, clearTask);
    }

    private static void startActivity(Activity activity, Intent intent, boolean clearTask) {
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }

    // endregion

    // region Units

    /**
     * Uses system display metrics, so no context is needed.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Room taken by a floating add button: 56dp plus its 16dp margins above and below. Lists
     * use the bottom value as padding so their last rows can scroll clear of the button.
     */
    public static Rect fabInset() {
        Rect insets = new Rect();
        insets.bottom = Math.round(dpToPx(16 + 56 + 16));
        return insets;
    }

    // endregion

    // region Table prototypes

    /**
     * One title label; the data source casts the holder to SimpleCellView.
     */
    public static TablePrototype.Cell simpleCellPrototype(String type) {
        return new TablePrototype.Cell(type, R.layout.util_cell_simple, SimpleCellView.class);
    }

    /**
     * A title with a subtitle below; the data source casts the holder to SubtitleCellView.
     */
    public static TablePrototype.Cell subtitleCellPrototype(String type) {
        return new TablePrototype.Cell(type, R.layout.util_cell_subtitle, SubtitleCellView.class);
    }

    // endregion

    // region Toolbar button

    /**
     * Model of the single action button in an activity's toolbar. The text is required, the icon
     * optional.
     */
    public static class ToolbarButton {

        /**
         * FILLED (the default) is a filled button for the main action, such as save. PLAIN is a
         * standard toolbar action: its icon when set, otherwise its text.
         */
        public enum Style {
            FILLED, PLAIN
        }

        private Context context;
        private int text = 0;
        private int icon = 0;
        private Style style = Style.FILLED;

        public ToolbarButton(Context context) {
            this.context = context;
        }

        public void setText(int text) {
            this.text = text;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setStyle(Style style) {
            this.style = style;
        }
    }

    /**
     * Adds one item with id R.id.itemButton, always shown as an action. A FILLED button is an
     * action view, so its click is passed on to the activity's onOptionsItemSelected, like a
     * plain item's.
     */
    public static void inflateToolbarButton(final Activity activity, Menu menu, ToolbarButton button) {
        final MenuItem item = menu.add(Menu.NONE, R.id.itemButton, Menu.NONE, button.text);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (button.icon != 0) {
            item.setIcon(button.icon);
        }

        if (button.style == ToolbarButton.Style.FILLED) {
            MaterialButton materialButton = new MaterialButton(activity);
            materialButton.setText(button.text);
            if (button.icon != 0) {
                materialButton.setIconResource(button.icon);
            }
            materialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onOptionsItemSelected(item);
                }
            });

            // The container keeps the button clear of the toolbar's end edge.
            FrameLayout container = new FrameLayout(activity);
            int margin = Math.round(dpToPx(8));
            container.setPaddingRelative(0, 0, margin, 0);
            container.addView(materialButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            item.setActionView(container);
        }
    }

    // endregion

    // region Dialogs

    public interface DeleteDialogCallback {
        void onDelete();
    }

    /**
     * Asks for confirmation; only the delete button calls back.
     */
    public static void presentDeleteDialog(Activity activity, final DeleteDialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_dialog_title)
                .setMessage(R.string.delete_dialog_message)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDelete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lists the description of every error, one per line.
     */
    public static void presentValidationDialog(Context context, Form.ValidationResult validationResult) {
        List<String> lines = new ArrayList<>();
        for (Form.ValidationError error : validationResult.errors) {
            if (error.description != null) {
                lines.add(error.description);
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.validation_dialog_title)
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // endregion

    // region Misc

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Glide throws when a load starts for a destroyed activity, and a finishing one has no use for
     * the image. The context is unwrapped until an activity is found; other contexts (such as the
     * application) are valid, null never is.
     */
    public static boolean validGlideContext(Context context) {
        if (context == null) {
            return false;
        }

        Context current = context;
        while (!(current instanceof Activity) && current instanceof ContextWrapper) {
            current = ((ContextWrapper) current).getBaseContext();
        }

        if (current instanceof Activity) {
            Activity activity = (Activity) current;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

    /**
     * Default school year for a new user, as callable data (no Date or Timestamp, which cannot be
     * encoded): {"start": millis, "periods": [{"date": millis}, ...]}. The year starts on 1
     * September; its periods end on 31 January and 30 June. Until 30 June the year that began
     * last September is used, from July the one starting this September. Dates are at the start
     * of the day.
     */
    public static Map<String, Object> genericPeriodsData() {
        Calendar today = EasyTime.defaultCalendar();
        int startYear = today.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < Calendar.JULY) {
            startYear -= 1;
        }

        List<Map<String, Object>> periods = new ArrayList<>();
        Map<String, Object> firstPeriod = new HashMap<>();
        firstPeriod.put("date", dayMillis(startYear + 1, Calendar.JANUARY, 31));
        periods.add(firstPeriod);
        Map<String, Object> secondPeriod = new HashMap<>();
        secondPeriod.put("date", dayMillis(startYear + 1, Calendar.JUNE, 30));
        periods.add(secondPeriod);

        Map<String, Object> year = new HashMap<>();
        year.put("start", dayMillis(startYear, Calendar.SEPTEMBER, 1));
        year.put("periods", periods);
        return year;
    }

    private static Long dayMillis(int year, int month, int day) {
        Calendar calendar = EasyTime.defaultCalendar();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Posted after a grade is added; documentID is the new grade's document id.
     */
    public static class GradeAddedMessage {
        public String documentID;
    }

    // endregion
}
