package app.studente.android.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.studente.android.R;
import app.studente.android.util.EasyTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One month of CalendarView, created by CalendarAdapter. The page asks the view's callback for its
 * own data source, sets the month range on it and keeps it loaded while the page has a view. Every
 * PageUpdateMessage rebuilds the day configurations, so reload() and setSelection() on the view
 * redraw all pages.
 */
public class CalendarPage extends Fragment {

    static final String ARG_INDEX = "index";

    /**
     * Set by CalendarAdapter. It is null for a page the fragment manager restored by itself after
     * a recreation: the adapter builds new pages then, so such a page removes itself.
     */
    CalendarView calendarView;
    private int index;
    private DataModel dataModel;
    private List<CalendarView.DayItem> dayItems;
    private CalendarView.DataSource dataSource;
    private MonthView monthView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.index = requireArguments().getInt(ARG_INDEX);

        if (this.calendarView == null) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.monthView = (MonthView) inflater.inflate(R.layout.calendar_page, container, false);
        return this.monthView;
    }

    /**
     * The page subscribes before pageLoad, so a data source that reports at once through
     * calendarView.reload() already reaches this page.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.calendarView == null) {
            return;
        }

        this.dataModel = new DataModel(requireContext(), this.calendarView.monthRange(this.index));
        this.dayItems = this.dataModel.dayItems();
        this.monthView.page = this;

        // The default Callback has no data source; the base class then gives plain days.
        CalendarView.DataSource source = this.calendarView.getCallback().dataSource();
        if (source == null) {
            source = new CalendarView.DataSource(requireContext());
        }
        source.range = this.dataModel.range;
        this.dataSource = source;

        EventBus.getDefault().register(this);
        this.dataSource.pageLoad();
        this.reload();
    }

    @Override
    public void onDestroyView() {
        if (this.dataSource != null) {
            EventBus.getDefault().unregister(this);
            this.dataSource.pageUnload();
            this.dataSource = null;
        }
        this.monthView = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CalendarView.PageUpdateMessage message) {
        this.reload();
    }

    /**
     * Asks the data source for every day of the month again. It runs only while the page is
     * subscribed, i.e. between onViewCreated and onDestroyView. Today is worked out on each
     * reload, so a page left open past midnight moves its mark at the next update.
     */
    void reload() {
        Date today = new Date();
        CalendarView.Selection selection = this.calendarView.getSelection();
        List<CalendarView.DayConfiguration> configurations = new ArrayList<>();
        for (CalendarView.DayItem dayItem : this.dayItems) {
            CalendarView.DayState dayState = new CalendarView.DayState();
            dayState.isToday = EasyTime.getInstance().compareDate(dayItem.date, today, Calendar.DATE) == 0;
            dayState.isSelected = selection.containsDate(dayItem.date);
            configurations.add(this.dataSource.dayConfiguration(dayItem, dayState));
        }

        this.monthView.setDays(this.dataModel, this.dayItems, configurations);
    }

    /**
     * setSelection redraws the pages but does not report the change, so the callback is told
     * here.
     */
    void didTapDay(CalendarView.DayItem dayItem) {
        CalendarView.Selection selection = CalendarView.Selection.singleSelection();
        selection.setDate(dayItem.date);
        this.calendarView.setSelection(selection);
        this.calendarView.getCallback().onSelectionDidChange();
    }

    /**
     * Grid of one month: a row of short week-day names, then one row per week. Columns follow the
     * locale's first day of week, as EasyTime.defaultCalendar() does. Sizes are in dp.
     */
    public static class DataModel {

        static final int DAYS_PER_WEEK = 7;
        static final float HEADER_HEIGHT = 24;
        static final float ROW_HEIGHT = 46;
        static final float BOTTOM_INSET = 6;
        static final float HORIZONTAL_INSET = 8;

        private Context context;
        CalendarView.Range range;
        /**
         * Column of the 1st of the month, counted from the first day of week.
         */
        int firstColumn;
        int numberOfDays;
        int numberOfRows;

        /**
         * Example: with Monday first, a 31-day month starting on a Sunday has firstColumn 6 and
         * needs (6 + 31) / 7 rounded up = 6 rows; February 2021, starting on a Monday, needs 4.
         */
        public DataModel(Context context, CalendarView.Range monthRange) {
            this.context = context;
            this.range = monthRange;

            Calendar calendar = EasyTime.defaultCalendar();
            calendar.setTime(monthRange.startDate);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            this.firstColumn = (dayOfWeek - calendar.getFirstDayOfWeek() + DAYS_PER_WEEK) % DAYS_PER_WEEK;
            this.numberOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            this.numberOfRows = (this.firstColumn + this.numberOfDays + DAYS_PER_WEEK - 1) / DAYS_PER_WEEK;
        }

        /**
         * Height in px of the header and all week rows of the month.
         */
        public int calendarMinimumHeight() {
            return Math.round(this.dpToPx(HEADER_HEIGHT + ROW_HEIGHT * this.numberOfRows + BOTTOM_INSET));
        }

        /**
         * One item per day of the month, each at midnight. The 1st is at row 0, firstColumn.
         */
        List<CalendarView.DayItem> dayItems() {
            List<CalendarView.DayItem> items = new ArrayList<>();
            Calendar calendar = EasyTime.defaultCalendar();
            calendar.setTime(this.range.startDate);
            for (int i = 0; i < this.numberOfDays; i++) {
                int cell = this.firstColumn + i;
                CalendarView.DayItem item = new CalendarView.DayItem();
                item.row = cell / DAYS_PER_WEEK;
                item.column = cell % DAYS_PER_WEEK;
                item.date = calendar.getTime();
                item.label = String.valueOf(i + 1);
                items.add(item);
                calendar.add(Calendar.DATE, 1);
            }
            return items;
        }

        float dpToPx(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics());
        }

        float spToPx(float sp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Draws the month of a DataModel: each day's number over an optional circle, with up to
     * MAXIMUM_DOTS event dots under it. A tap on a day is passed to the page.
     */
    public static class MonthView extends View {

        static final float CIRCLE_RADIUS = 16;
        static final float CIRCLE_TOP = 3;
        static final float DOT_RADIUS = 2;
        static final float DOT_SPACING = 6;
        static final float DOT_GAP = 3;
        static final int MAXIMUM_DOTS = 4;

        CalendarPage page;
        private DataModel dataModel;
        private List<CalendarView.DayItem> dayItems = new ArrayList<>();
        private List<CalendarView.DayConfiguration> configurations = new ArrayList<>();
        private List<String> weekDays;
        private Paint headerPaint;
        private Paint textPaint;
        private Paint circlePaint;
        private Paint dotPaint;
        private GestureDetector gestureDetector;

        public MonthView(@NonNull Context context) {
            super(context);

            this.commonInit();
        }

        public MonthView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);

            this.commonInit();
        }

        public MonthView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            this.commonInit();
        }

        void commonInit() {
            // Labels start from the locale's first day of week, the same day as column 0.
            this.weekDays = EasyTime.getInstance().weekDays(EasyTime.WeekDayFormat.SHORT);

            this.headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.headerPaint.setTextAlign(Paint.Align.CENTER);
            this.headerPaint.setColor(getContext().getColor(R.color.secondaryLabelColor));

            this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.textPaint.setTextAlign(Paint.Align.CENTER);

            this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.circlePaint.setStyle(Paint.Style.FILL);

            this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.dotPaint.setStyle(Paint.Style.FILL);

            this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Without the down event no tap would follow.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return handleTap(e.getX(), e.getY());
                }
            });
        }

        void setDays(DataModel dataModel, List<CalendarView.DayItem> dayItems, List<CalendarView.DayConfiguration> configurations) {
            this.dataModel = dataModel;
            this.dayItems = dayItems;
            this.configurations = configurations;

            this.headerPaint.setTextSize(dataModel.spToPx(12));
            this.textPaint.setTextSize(dataModel.spToPx(15));
            this.invalidate();
        }

        float columnWidth() {
            float inset = this.dataModel.dpToPx(DataModel.HORIZONTAL_INSET);
            return (this.getWidth() - 2 * inset) / DataModel.DAYS_PER_WEEK;
        }

        float columnCenterX(int column) {
            float inset = this.dataModel.dpToPx(DataModel.HORIZONTAL_INSET);
            return inset + this.columnWidth() * (column + 0.5f);
        }

        float rowTop(int row) {
            return this.dataModel.dpToPx(DataModel.HEADER_HEIGHT + DataModel.ROW_HEIGHT * row);
        }

        /**
         * The whole cell of a day counts, not only its circle. Taps on the header or on the empty
         * cells before the 1st and after the last day do nothing.
         */
        boolean handleTap(float x, float y) {
            if (this.dataModel == null || this.page == null) {
                return false;
            }

            float inset = this.dataModel.dpToPx(DataModel.HORIZONTAL_INSET);
            float headerHeight = this.dataModel.dpToPx(DataModel.HEADER_HEIGHT);
            if (x < inset || y < headerHeight) {
                return false;
            }
            int column = (int) ((x - inset) / this.columnWidth());
            int row = (int) ((y - headerHeight) / this.dataModel.dpToPx(DataModel.ROW_HEIGHT));

            for (CalendarView.DayItem dayItem : this.dayItems) {
                if (dayItem.row == row && dayItem.column == column) {
                    this.page.didTapDay(dayItem);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (this.dataModel == null) {
                return;
            }

            // Text is centred on a point by moving the baseline down by half its height.
            Paint.FontMetrics headerMetrics = this.headerPaint.getFontMetrics();
            float headerY = this.dataModel.dpToPx(DataModel.HEADER_HEIGHT) / 2f - (headerMetrics.ascent + headerMetrics.descent) / 2f;
            for (int i = 0; i < this.weekDays.size(); i++) {
                canvas.drawText(this.weekDays.get(i), this.columnCenterX(i), headerY, this.headerPaint);
            }

            // The circle shrinks in narrow columns so neighbouring circles never touch.
            float radius = Math.min(this.dataModel.dpToPx(CIRCLE_RADIUS), this.columnWidth() / 2f - 1);
            float dotRadius = this.dataModel.dpToPx(DOT_RADIUS);
            float dotSpacing = this.dataModel.dpToPx(DOT_SPACING);
            Paint.FontMetrics textMetrics = this.textPaint.getFontMetrics();

            for (int i = 0; i < this.dayItems.size() && i < this.configurations.size(); i++) {
                CalendarView.DayItem dayItem = this.dayItems.get(i);
                CalendarView.DayConfiguration configuration = this.configurations.get(i);

                float cx = this.columnCenterX(dayItem.column);
                float cy = this.rowTop(dayItem.row) + this.dataModel.dpToPx(CIRCLE_TOP) + radius;

                Integer circleColor = configuration.getCircleBackgroundColor();
                if (configuration.isCircleEnabled() && circleColor != null) {
                    this.circlePaint.setColor(circleColor);
                    canvas.drawCircle(cx, cy, radius, this.circlePaint);
                }

                this.textPaint.setColor(configuration.getTextColor());
                canvas.drawText(dayItem.label, cx, cy - (textMetrics.ascent + textMetrics.descent) / 2f, this.textPaint);

                // Dots are centred under the circle, one per event, e.g. 3 dots at -6, 0 and +6 dp.
                List<CalendarView.Event> events = configuration.events;
                int numberOfDots = Math.min(events.size(), MAXIMUM_DOTS);
                float dotY = cy + radius + this.dataModel.dpToPx(DOT_GAP) + dotRadius;
                float firstDotX = cx - dotSpacing * (numberOfDots - 1) / 2f;
                for (int d = 0; d < numberOfDots; d++) {
                    this.dotPaint.setColor(events.get(d).getTintColor());
                    canvas.drawCircle(firstDotX + dotSpacing * d, dotY, dotRadius, this.dotPaint);
                }
            }
        }
    }
}
