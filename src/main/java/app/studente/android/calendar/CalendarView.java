/*
 * Shows a horizontally paged month calendar on a ViewPager2, where each page index is a month
 * offset from baseDate, so page 0 is the month the view was created in. The host sets a parent
 * activity or fragment, and optionally a Callback and a Selection, then calls commit. commit
 * builds the CalendarAdapter, shows page 0 and sizes the view to that month. Page changes go
 * through ViewPagerPageCallback, which resizes the view for the new month and reports to the
 * Callback. reload posts a PageUpdateMessage on the default EventBus so pages can redraw, and
 * monthRange and monthIndex convert between page indexes and dates.
 */
package app.studente.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.studente.android.R;
import app.studente.android.util.EasyTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Months;

public class CalendarView extends FrameLayout {

    /**
     * Receives page and selection events; commonInit installs a do-nothing Callback, so it is set
     * from construction onward.
     */
    private Callback callback;
    /**
     * Anchor for page indexes: page 0 is the month that contains this date, taken once at
     * construction.
     */
    private Date baseDate;
    private Selection selection;
    private ViewPager2 calendarPager;
    private CalendarAdapter adapter;
    private AppCompatActivity parentActivity;
    private Fragment parentFragment;
    private String calendarTag;
    /**
     * Set when the user starts dragging the pager and cleared on the next page selection, so
     * onPageDidTurn is reported only for swipes.
     */
    private boolean isDragged = false;

    public CalendarView(@NonNull Context context) {
        super(context);
        commonInit(context);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit(context);
    }

    /**
     * Shared by every constructor: inflates cal_view, which must contain the view with id pager,
     * into this frame and starts with a single selection on the current day.
     */
    void commonInit(@NonNull Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.cal_view, this);
        this.baseDate = new Date();
        this.selection = Selection.singleSelection();
        this.selection.setDate(new Date());
        this.setCallback(new Callback());
    }

    /**
     * Must run after setParentActivity or setParentFragment; the activity is used when both are
     * set.
     */
    public void commit() {

        if (this.parentActivity != null) {
            this.adapter = new CalendarAdapter(this.parentActivity, this);
        } else if (this.parentFragment != null) {
            this.adapter = new CalendarAdapter(this.parentFragment, this);
        }

        int firstPage = this.adapter.positionFromIndex(0);
        this.calendarPager = findViewById(R.id.pager);
        // Stops the pager from saving its position, so after recreation it opens on the page
        // chosen here rather than a restored one.
        this.calendarPager.setSaveEnabled(false);

        CalendarPage.DataModel properties = new CalendarPage.DataModel(
                getContext(),
                this.monthRange(0)
        );
        int minimumHeight = properties.calendarMinimumHeight();

        this.calendarPager.registerOnPageChangeCallback(new ViewPagerPageCallback());

        // Keeps one page built on each side, so neighbouring months are ready while swiping.
        this.calendarPager.setOffscreenPageLimit(1);
        this.calendarPager.setAdapter(this.adapter);
        this.calendarPager.setCurrentItem(firstPage, false);
        this.updateHeight(minimumHeight);
    }

    /**
     * Pages are not touched directly; only subscribers to PageUpdateMessage react, so nothing
     * redraws if none are registered.
     */
    public void reload() {
        EventBus.getDefault().post(new CalendarView.PageUpdateMessage());
    }

    /**
     * Replacing the selection triggers a reload so pages can repaint the selected day;
     * onSelectionDidChange is not called from here.
     */
    public void setSelection(Selection selection) {
        this.selection = selection;
        this.reload();
    }

    public Selection getSelection() {
        return this.selection;
    }

    /**
     * Turns the date into a month offset from baseDate, then into a pager position; adapter and
     * calendarPager are only set by commit, so commit must run first.
     */
    public void moveToDate(Date date, boolean animated) {
        int pageIndex = this.monthIndex(date);
        int pagePosition = this.adapter.positionFromIndex(pageIndex);
        this.calendarPager.setCurrentItem(pagePosition, animated);
    }

    /**
     * Returns midnight on the first day of baseDate's month; clear() zeroes every field, so only
     * the year, the month and day 1 are set.
     */
    private Date baseDateMonth() {
        Calendar cal = EasyTime.defaultCalendar();
        cal.setTime(this.baseDate);
        Calendar calMonth = EasyTime.defaultCalendar();
        calMonth.clear();
        calMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        return calMonth.getTime();
    }

    /**
     * Counts whole months between the first day of baseDate's month and the first day of the
     * date's month, so the day within a month makes no difference. Example: baseDate anywhere in
     * March with a date in May gives 2, and a date in January gives -2.
     */
    public int monthIndex(Date date) {
        DateTime baseDateTime = new DateTime(this.baseDate).withTimeAtStartOfDay().withDayOfMonth(1);
        DateTime dateTime = new DateTime(date).withTimeAtStartOfDay().withDayOfMonth(1);
        int result = Months.monthsBetween(baseDateTime, dateTime).getMonths();
        return result;
    }

    /**
     * Builds the span of the month at pageIndex: startDate is its first day and endDate is the
     * first day of the next month. Example: baseDate in March with pageIndex 10 gives January 1 to
     * February 1 of the next year, because Calendar.add rolls the year over.
     */
    public Range monthRange(int pageIndex) {

        Calendar calMonth = EasyTime.defaultCalendar();
        calMonth.setTime(this.baseDateMonth());

        // first day of month
        calMonth.add(Calendar.MONTH, pageIndex);
        Date startDate = calMonth.getTime();

        // first day of next month
        Calendar calLastDay = EasyTime.defaultCalendar();
        calLastDay.setTime(startDate);
        calLastDay.add(Calendar.MONTH, 1);
        Date endDate = calLastDay.getTime();

        Range range = new CalendarView.Range();
        range.startDate = startDate;
        range.endDate = endDate;

        return range;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setParentActivity(AppCompatActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public Date getBaseDate() {
        return baseDate;
    }

    /**
     * Needs layout params, so the view must already be attached or inflated with a parent;
     * requestLayout makes the new height take effect.
     */
    void updateHeight(int height) {
        this.getLayoutParams().height = height;
        this.requestLayout();
    }

    /**
     * Uses the system display metrics rather than a view context, which is what lets these helpers
     * be static.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Base class with empty defaults, so hosts override only the hooks they need; dataSource
     * returns null unless overridden.
     */
    public static class Callback {

        public DataSource dataSource() { return null; }

        public void onPageDidTurn(int pageIndex) {}

        public void onPageDidChange(int pageIndex) {}

        public void onSelectionDidChange() {}

    }

    /**
     * Supplies per-day appearance; by default every day gets a plain DayConfiguration whatever the
     * item or state.
     */
    public static class DataSource {

        protected Context context;
        protected Range range;

        public DataSource(Context context) {
            this.context = context;
        }

        public CalendarView.DayConfiguration dayConfiguration(@NonNull CalendarView.DayItem dayItem, CalendarView.DayState dayState) {
            return new CalendarView.DayConfiguration(this.context);
        }

        public void pageLoad() {

        }

        public void pageUnload() {

        }

    }

    public static class DayItem {

        public int row;
        public int column;
        public Date date;
        public String label;

    }

    /**
     * Drawing options for one day cell: text colour starts as labelColor, with no circle and an
     * empty event list for the data source to fill.
     */
    public static class DayConfiguration {

        private Context context;
        private boolean circleEnabled = false;
        private int textColor;
        private Integer circleBackgroundColor = null;
        public List<CalendarView.Event> events = new ArrayList<>();

        public DayConfiguration(Context context) {
            this.context = context;
            this.textColor = context.getColor(R.color.labelColor);
        }

        /**
         * Takes a colour resource id, not a colour value, and stores the resolved colour; null
         * clears it.
         */
        public void setCircleBackgroundColor(Integer circleBackgroundColor) {
            this.circleBackgroundColor = null;
            if (circleBackgroundColor != null) {
                this.circleBackgroundColor = context.getColor(circleBackgroundColor);
            }
        }

        public Integer getCircleBackgroundColor() {
            return circleBackgroundColor;
        }

        /**
         * Takes a colour resource id and stores the resolved colour int.
         */
        public void setTextColor(int resId) {
            this.textColor = context.getColor(resId);
        }

        public int getTextColor() {
            return this.textColor;
        }

        public boolean isCircleEnabled() {
            return circleEnabled;
        }

        public void setCircleEnabled(boolean circleEnabled) {
            this.circleEnabled = circleEnabled;
        }
    }

    public static class DayState {

        public boolean isToday = false;
        public boolean isSelected = false;

    }

    /**
     * A marker for a day, tinted colorPrimary until changed; setTintColor takes a colour value
     * while setTintColorResource takes a resource id.
     */
    public static class Event {

        private Context context;
        private int tintColor;

        public Event(Context context) {
            this.context = context;
            this.setTintColorResource(R.color.colorPrimary);
        }

        public void setTintColor(int color) {
            this.tintColor = color;
        }

        public void setTintColorResource(int resId) {
            this.setTintColor(context.getColor(resId));
        }

        public int getTintColor() {
            return this.tintColor;
        }
    }

    /**
     * As built by monthRange, startDate is the first moment of a month and endDate the first
     * moment of the following month.
     */
    public static class Range {
        public Date startDate;
        public Date endDate;
    }

    public static class Selection {

        public enum Type {
            SINGLE
        };

        private Date date;
        private Type type;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public static Selection singleSelection() {
            Selection selection = new Selection();
            selection.setType(Type.SINGLE);
            return selection;
        }

        /**
         * For SINGLE, EasyTime compares the two dates down to Calendar.DATE, so any time on the
         * selected day matches. A Selection made with new Selection() has a null type and matches
         * nothing.
         */
        public boolean containsDate(Date date) {
            if (this.getType() == Type.SINGLE) {
                int comparison = EasyTime.getInstance().compareDate(date, this.getDate(), Calendar.DATE);
                return comparison == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Inner class, so it reads and writes adapter, callback and isDragged of the enclosing view.
     */
    class ViewPagerPageCallback extends ViewPager2.OnPageChangeCallback {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // The adapter maps pager positions to month indexes, which are what monthRange and the
            // Callback expect.
            int index = adapter.indexFromPosition(position);

            Range range = monthRange(index);
            CalendarPage.DataModel properties = new CalendarPage.DataModel(
                    getContext(),
                    range
            );

            // Months can cover different numbers of week rows, so the height is recomputed for
            // each newly selected month.
            updateHeight(properties.calendarMinimumHeight());

            // Reported on every selection, including moves made through moveToDate; onPageDidTurn
            // follows only after a drag.
            callback.onPageDidChange(index);

            if (isDragged) {
                callback.onPageDidTurn(index);
            }

            // Reset after each selection so that a later programmatic move is not reported as a
            // turn.
            isDragged = false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);

            // Only the dragging state sets the flag; the settling and idle states leave it
            // unchanged.
            if (ViewPager2.SCROLL_STATE_DRAGGING == state) {
                isDragged = true;
            }

        }

    }

    /**
     * Empty event posted by reload.
     */
    public static class PageUpdateMessage {

    }
}
