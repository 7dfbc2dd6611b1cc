/*
 * A composite Android chart view that stacks a background layer, a horizontally scrollable content
 * layer and a foreground layer, and hands each layer's drawing back to overridable hooks on the
 * outer view. notifyChange rebuilds a fresh ChartContext, reads every data set's entries through
 * reflection to compute a per-axis value range and smallest step, then recomputes frames and
 * redraws. onMeasure and startAnimation refresh the context's frame from the current bounds and
 * insets. An AnimationCoordinator drives animation frames through calculateForAnimation and
 * invalidateForAnimation, which subclasses fill in.
 */
package net.selvirix.android.simplechart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses customize the chart by overriding the empty hooks (axises, prepareData,
 * chartInitialize, dataChanged, the calculate and draw methods); the base class only runs them in
 * order.
 */
public class ChartView extends FrameLayout {
    /**
     * Built in commonInit; its update callback runs calculateForAnimation then
     * invalidateForAnimation for every frame.
     */
    AnimationCoordinator animationCoordinator;
    /**
     * Replaced wholesale on each notifyChange, so anything stored in it directly (such as a film
     * frame) is lost unless a hook sets it again.
     */
    ChartContext context;
    ChartForegroundView foregroundView;
    ChartContentView contentView;
    ChartBackgroundView backgroundView;
    HorizontalScrollView scrollView;
    FrameLayout contentWrapper;
    /**
     * Starts at 200 by 200 so the first calculateForDraw, run from the constructor, has a
     * non-empty frame; onMeasure overwrites it with the measured size.
     */
    Rect bounds;
    public List<DataSet> dataSets = new ArrayList<>();
    /**
     * Held by reference and passed as-is to the context, so a change to the returned RectF only
     * reaches the content frame on the next calculateForDraw.
     */
    private RectF insets = new RectF();
    protected FormatterListener formatterListener = null;
    protected AnimationListener animationListener = null;

    public ChartView(Context context) {
        super(context);
        commonInit();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    public void setFormatterListener(FormatterListener formatterListener) {
        this.formatterListener = formatterListener;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setInsets(RectF insets) {
        this.insets = insets;
    }

    public RectF getInsets() {
        return insets;
    }

    /**
     * Only axes with a non-null entryValueKey get stats; the base list is empty, so buildStats
     * produces an empty map unless overridden.
     */
    protected List<Axis> axises() {
        return new ArrayList<>();
    }

    protected void prepareData() {

    }

    protected void chartInitialize() {

    }

    protected void dataChanged() {

    }

    /**
     * Runs inside the superclass constructor chain, so the chartInitialize and notifyChange calls
     * at its end execute before any subclass field initializers have run.
     */
    private void commonInit() {
        scrollView = new HorizontalScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fill-viewport stretches the content wrapper to at least the scroll view's width, so
        // content narrower than the view still fills it.
        scrollView.setFillViewport(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        foregroundView = new ChartForegroundView(getContext());
        foregroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView = new ChartBackgroundView(getContext());
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Child order sets the z-order: background is drawn first, the scrollable content over it,
        // and the foreground on top.
        addView(backgroundView);
        addView(scrollView);
        addView(foregroundView);
        contentView = new ChartContentView(getContext());
        contentWrapper = new FrameLayout(getContext());
        contentWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentWrapper.addView(contentView);
        scrollView.addView(contentWrapper);
        bounds = new Rect(0, 0, 200, 200);
        float xInset = getContext().getResources().getDimensionPixelSize(R.dimen.chart_horizontal_inset);
        float yInset = getContext().getResources().getDimensionPixelSize(R.dimen.chart_vertical_inset);
        insets = new RectF(xInset, yInset, xInset, yInset);

        animationCoordinator = new AnimationCoordinator();
        // The coordinator reports each animation step; values are recomputed before invalidation
        // so the redraw sees the new state.
        animationCoordinator.setOnAnimationUpdateLister(new AnimationCoordinator.OnAnimationUpdateLister() {
            @Override
            public void onAnimationUpdate(AnimationCoordinator animationCoordinator) {
                calculateForAnimation();
                invalidateForAnimation();
            }
        });
        chartInitialize();
        notifyChange();
    }

    /**
     * Order matters: the context must exist before buildStats writes its stats and before
     * calculateForDraw sets its frames, and the animation is reset before data is prepared so a
     * new listener result takes effect.
     */
    public void notifyChange() {
        // A new context drops the previous stats and frames; createContext lets a subclass supply
        // its own ChartContext type.
        context = createContext();
        Animation animation = null;
        if (animationListener != null) {
            // The listener is asked each time, so returning null leaves the coordinator with no
            // animation.
            animation = animationListener.animation(this);
        }

        animationCoordinator.animation = animation;
        animationCoordinator.reset();

        prepareData();
        buildStats();
        dataChanged();

        calculateForDraw();
        calculateForAnimation();
        invalidateAllViews();
    }

    /**
     * Frames are refreshed first so the animation starts from the current bounds and insets.
     */
    public void startAnimation() {
        calculateForDraw();
        animationCoordinator.start();
    }

    public void stopAnimation() {
        animationCoordinator.stop();
    }

    void calculateForAnimation() {
    }

    void invalidateForAnimation() {

    }

    void invalidateAllViews() {
        foregroundView.invalidate();
        contentView.invalidate();
        backgroundView.invalidate();
    }

    /**
     * Fills context.maximumEntriesCount and context.stats, one ValueStats per axis keyed by that
     * axis's entry value key.
     */
    private void buildStats() {
        int allEntriesCount = 0;
        // Keeps the size of the longest data set, not a total; for sets of 3 and 7 entries it
        // stores 7.
        for (int i = 0; i < dataSets.size(); i++) {
            allEntriesCount = Math.max(allEntriesCount, dataSets.get(i).getEntries().size());
        }
        context.maximumEntriesCount = allEntriesCount;

        Map<String, ValueStats> stats = new HashMap<>();
        List<Axis> axises = axises();
        for (int j = 0; j < axises.size(); j++) {
            Axis axis = axises.get(j);
            String valueKey = axis.entryValueKey;
            if (valueKey == null) {
                continue;
            }
            // These accumulate across all data sets for one axis, but a delta is only taken
            // between neighbours within the same set, never across a set boundary.
            double smallestDeltaInLine = 0;
            boolean isFirstDeltaInLine = true;
            double maximumValue = 0;
            double minimumValue = 0;
            boolean isFirstEntry = true;

            for (int i = 0; i < dataSets.size(); i++) {
                DataSet s = dataSets.get(i);
                for (int entryIndex = 0; entryIndex < s.getEntries().size(); entryIndex++) {
                    double v = getEntryValue(s.getEntries().get(entryIndex), valueKey);
                    // The first value seen seeds both extremes, so negative-only or positive-only
                    // data is not pulled toward the initial 0.
                    if (isFirstEntry) {
                        minimumValue = v;
                        maximumValue = v;
                        isFirstEntry = false;
                    }
                    minimumValue = Math.min(minimumValue, v);
                    maximumValue = Math.max(maximumValue, v);
                    // With sets of lengths 1 and 1 no delta is ever taken, so minimumDelta stays
                    // 0.
                    if (entryIndex > 0) {
                        double vPrevious = getEntryValue(s.entries.get(entryIndex - 1), valueKey);
                        double delta = Math.abs(v - vPrevious);
                        if (isFirstDeltaInLine) {
                            smallestDeltaInLine = delta;
                            isFirstDeltaInLine = false;
                        }
                        smallestDeltaInLine = Math.min(smallestDeltaInLine, delta);
                    }
                }
            }
            double safeMaximumValue;
            double safeMinimumValue;
            // The undefined range is the fallback when there are no entries, and its width also
            // scales rangeDelta below.
            safeMinimumValue = axis.undefinedMinimum;
            safeMaximumValue = axis.undefinedMaximum;

            // An empty undefined range is replaced by 0 to 10 so rangeDelta and the no-data range
            // never collapse to zero width.
            if (safeMinimumValue == safeMaximumValue) {
                Log.w("SimpleChart", "axis.undefinedMinimum == axis.undefinedMaximum. Execution continues with hardcoded values");
                safeMinimumValue = 0;
                safeMaximumValue = 10;
            }
            // With the default undefined range 0 to 10 and offset 0.5 this gives 10 * 0.5 = 5.
            double rangeDelta = Math.abs(safeMaximumValue - safeMinimumValue) * axis.rangeUndefinedOffset;

            // When there are no entries, AUTOMATIC keeps the undefined range unchanged.
            if (axis.rangeBehavior == Axis.RangeBehavior.AUTOMATIC) {
                if (!isFirstEntry) {
                    // For values 2, 5 and 8 with offset 0.1: rD = 6 * 0.1 = 0.6, giving a range of
                    // 1.4 to 8.6.
                    double rD = Math.abs(maximumValue - minimumValue) * axis.rangeAutomaticOffset;
                    safeMinimumValue = minimumValue - rD;
                    safeMaximumValue = maximumValue + rD;
                    // All values equal would give zero width, so the undefined delta widens it
                    // instead; value 4 with rangeDelta 5 gives -1 to 9.
                    if (minimumValue == maximumValue) {
                        safeMinimumValue = minimumValue - rangeDelta;
                        safeMaximumValue = maximumValue + rangeDelta;
                    }
                }
            } else if (axis.rangeBehavior == Axis.RangeBehavior.CUSTOM) {
                safeMinimumValue = axis.customMinimum;
                safeMaximumValue = axis.customMaximum;
                // Custom 3 and 3 with rangeDelta 5 becomes -2 to 8.
                if (axis.customMinimum == axis.customMaximum) {
                    Log.w("SimpleChart", "axis.customMinimum == axis.customMaximum. The undefined delta will be used to correct the values");
                    safeMinimumValue = axis.customMinimum - rangeDelta;
                    safeMaximumValue = axis.customMaximum + rangeDelta;
                }
            }
            ValueStats valueStats = new ValueStats();
            valueStats.safeMinimumValue = safeMinimumValue;
            valueStats.safeMaximumValue = safeMaximumValue;
            valueStats.minimumDelta = smallestDeltaInLine;
            stats.put(valueKey, valueStats);

        }
        context.stats = stats;
    }

    // Reads the named double field of the entry by reflection
    double getEntryValue(Entry e, String valueKey) {
        // Only fields declared on the entry's own class are found, not inherited ones, and the
        // field must be accessible and convertible to double by Field.getDouble.
        try {
            Field field = null;
            try {
                field = e.getClass().getDeclaredField(valueKey);
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
            }
            if (field != null) {
                return field.getDouble(e);
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        // A missing or unreadable field yields 0, which then counts as a real value in the
        // minimum, maximum and delta.
        return 0;
    }

    ChartContext createContext() {
        return new ChartContext();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds follow the measured size of the whole view, not of the scrolling content.
        bounds = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        calculateForDraw();
        calculateForAnimation();
        invalidateAllViews();
    }

    /**
     * Setting a width larger than the viewport is what lets the content scroll horizontally; the
     * width is in pixels.
     */
    void setHorizontalContentSize(int newValue) {
        contentView.setLayoutParams(new FrameLayout.LayoutParams(newValue, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void calculateForDraw() {
        // Inset is set before frame; each setter recomputes derived frames, and the second call
        // leaves them consistent with both.
        context.setContentInset(insets);
        context.setFrame(new RectF(bounds));
    }

    void drawChartForeground(Canvas canvas) {

    }

    void drawChartBackground(Canvas canvas) {

    }

    void drawChartContent(Canvas canvas) {

    }

    /**
     * Top layer drawn over the scrolling content.
     */
    class ChartForegroundView extends FrameLayout {
        public ChartForegroundView(Context context) {
            super(context);
            commonInit();
        }

        public ChartForegroundView(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ChartForegroundView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ChartForegroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawChartForeground(canvas);
        }

        /**
         * Returning false lets touches pass to the scroll view beneath, so the overlay never
         * blocks scrolling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Lives inside the horizontal scroll view, so its drawing moves with the scroll offset.
     */
    class ChartContentView extends LinearLayout {
        public ChartContentView(Context context) {
            super(context);
            commonInit();
        }

        public ChartContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ChartContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ChartContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            // Layout containers skip onDraw by default; this enables it so the hook is called.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawChartContent(canvas);
        }
    }

    class ChartBackgroundView extends FrameLayout {
        public ChartBackgroundView(Context context) {
            super(context);
            commonInit();
        }

        public ChartBackgroundView(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ChartBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ChartBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawChartBackground(canvas);
        }
    }

    /**
     * Per-update state shared by the draw hooks: the stats from buildStats plus frames derived
     * from the view bounds and insets.
     */
    static class ChartContext {
        int maximumEntriesCount;
        Map<String, ValueStats> stats = new HashMap<>();
        private RectF frame = new RectF();
        private RectF contentInset = new RectF();
        private RectF contentFrame = new RectF();
        private RectF filmFrame = new RectF();
        private RectF filmContentFrame = new RectF();

        public void setFrame(RectF frame) {
            this.frame = frame;
            updateFrame();
        }

        public RectF getFrame() {
            return frame;
        }

        public void setContentInset(RectF contentInset) {
            this.contentInset = contentInset;
            updateFrame();
        }

        public RectF getContentInset() {
            return contentInset;
        }

        public void setFilmFrame(RectF filmFrame) {
            this.filmFrame = filmFrame;
            updateFrame();
        }

        public RectF getFilmFrame() {
            return filmFrame;
        }

        public RectF getFilmContentFrame() {
            return filmContentFrame;
        }

        public RectF getContentFrame() {
            return contentFrame;
        }

        /**
         * Creates new RectF objects each time, so a frame fetched earlier is not updated; with
         * frame 0,0,200,200 and insets 16,8 the content frame is 16,8,184,192.
         */
        protected void updateFrame() {
            contentFrame = new RectF(frame.left + contentInset.left, frame.top + contentInset.top, frame.right - contentInset.right, frame.bottom - contentInset.bottom);
            filmContentFrame = new RectF(filmFrame.left + contentInset.left, filmFrame.top + contentInset.top, filmFrame.right - contentInset.right, filmFrame.bottom - contentInset.bottom);
        }
    }

    /**
     * Output of buildStats for one axis: the range to plot and the smallest step between
     * consecutive entries in a set.
     */
    static class ValueStats {
        double safeMaximumValue, safeMinimumValue;
        double minimumDelta;
    }

    public interface FormatterListener {
        String formattedValue(ChartView chartView, double value);
    }

    public interface AnimationListener {
        Animation animation(ChartView chartView);
    }

    /**
     * The entry list is returned directly, so callers may add or remove entries; changes only show
     * after notifyChange.
     */
    public static class DataSet {
        private List<Entry> entries = new ArrayList<>();

        public void addEntry(Entry e) {
            entries.add(e);
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public int tintColor = Color.RED;

    }

    /**
     * Subclasses declare double fields whose names match an axis's entryValueKey; buildStats reads
     * them by reflection.
     */
    public static class Entry {

    }

    public static class Axis {
        public double undefinedMinimum = 0, undefinedMaximum = 10;
        public double rangeAutomaticOffset = 0;
        public double rangeUndefinedOffset = 0.5;
        public boolean ascending = true;
        public double customMinimum, customMaximum;
        String entryValueKey = null;
        public Distribution distribution;
        public int distributionFixedValue = 0;
        private boolean enabled = true;
        private boolean gridEnabled = true;
        private boolean axisEnabled = true;
        public RangeBehavior rangeBehavior = RangeBehavior.AUTOMATIC;
        /**
         * Converted with the system display metrics when the axis is created.
         */
        public float preferredMinimumGridSpacing = dpToPx(40);
        // grid
        public float gridLineWidth;
        public float delimiterLineWidth;
        // text
        public int textColor;
        public float textSize;
        public Typeface textTypeFace;
        public float labelToAxisMargin;
        public float labelToLabelMargin;
        public int gridColor;
        public int delimiterColor;

        /**
         * Needs a themed context, since the text color is resolved from the theme's primary text
         * color attribute.
         */
        Axis(Context c) {
            gridLineWidth = c.getResources().getDimensionPixelSize(R.dimen.chart_hairline_width);
            delimiterLineWidth = c.getResources().getDimensionPixelSize(R.dimen.chart_hairline_width);

            TypedValue tv = new TypedValue();
            c.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
            textColor = c.getColor(tv.resourceId);
            textSize = Math.round(spToPx(10));
            textTypeFace = Typeface.DEFAULT;
            labelToAxisMargin = dpToPx(12);
            labelToLabelMargin = dpToPx(8);

            gridColor = c.getColor(R.color.chart_grid);
            delimiterColor = c.getColor(R.color.chart_delimiter);
        }

        /**
         * A null distribution takes the spacing path; zero spacing returns 0 so no division by
         * zero occurs.
         */
        int numberOfGridSpacers(float length) {
            if (distribution == Distribution.FIXED) {
                return distributionFixedValue;
            } else if (preferredMinimumGridSpacing != 0) {
                // For a 250 px axis at spacing 80 px this gives floor(3.125) = 3.
                return (int) (Math.floor(length / preferredMinimumGridSpacing));
            }
            return 0;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setGridEnabled(boolean gridEnabled) {
            this.gridEnabled = gridEnabled;
        }

        public void setAxisEnabled(boolean axisEnabled) {
            this.axisEnabled = axisEnabled;
        }

        /**
         * The master enabled flag overrides the grid flag, so disabling the axis hides its grid
         * too.
         */
        public boolean isGridEnabled() {
            return enabled ? gridEnabled : false;
        }

        public boolean isAxisEnabled() {
            return enabled ? axisEnabled : false;
        }

        public enum Distribution {
            SPACING,
            FIXED
        }

        public enum RangeBehavior {
            AUTOMATIC,
            CUSTOM
        }
    }

    /**
     * Uses the system resources, so the result follows the device's display density rather than
     * any per-context configuration.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Scales with the user's font size setting as well as the density.
     */
    public static float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Uses the default locale's format with at most two fraction digits, so 1234.567 becomes
     * 1,234.57 in an English locale.
     */
    protected String genericAxisFormattedValue(double value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }
}
