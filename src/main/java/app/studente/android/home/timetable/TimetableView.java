/*
 * Lays out a scrollable grid of columns and fractional rows inside a PanScrollView, with a leftbar
 * of row-boundary labels, a topbar of column headers, box cells for occupied time ranges, and a
 * placeholder that marks a free slot. A DataSource supplies counts, labels, boxes and cell
 * content, and receives selection callbacks. reload() reads labels, measures the leftbar, clears
 * any selection and resizes the cell pools. invalidateLayout() then sizes and positions every
 * cell, computes the free placeholder slots and redraws the grid. A tap on empty grid space
 * selects a free slot, and dragging the placeholder's top or bottom handle resizes it, snapping to
 * half rows.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Size;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.studente.android.R;
import app.studente.android.ui.PanScrollView;
import app.studente.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the scroll listener so the two bars can be re-translated whenever the content offset
 * changes.
 */
public class TimetableView extends FrameLayout implements PanScrollView.OnScrollListener {

    // ###############
    // OUTLETS
    // ###############

    PanScrollView scrollView;
    /**
     * Holds the grid, the listener layer, box cells, placeholder and both bars; reorderViews fixes
     * their stacking order after each layout.
     */
    ViewGroup contentView;
    TimetableGrid timetableGrid;
    /**
     * Full-size layer above the grid that records the latest touch point and turns taps on empty
     * space into placeholder selection.
     */
    ViewGroup listenerView;
    TimetablePlaceholderView placeholderView;
    ViewGroup leftbarView;
    ViewGroup topbarView;


    // ###############
    // SETTINGS
    // ###############

    DataSource dataSource;
    /**
     * One line per row subdivision plus a closing line; the grid draws exactly this many
     * horizontal lines.
     */
    int numberOfHorizontalSeparators = 0;
    /**
     * One more than the row count, so that every row boundary, including the top and bottom edges,
     * gets a label.
     */
    int numberOfLeftbarCells = 0;
    /**
     * Subdivisions per row; every rowFraction-th horizontal line is drawn in the primary separator
     * color.
     */
    int rowFraction = 2;
    float leftbarLabelWidth  = 0;
    float columnWidth        = 0;
    float rowHeight          = 0;
    float leftbarWidth       = 0;
    Rect leftbarLabelInsets  = new Rect();
    float leftbarCellHeight  = 0;
    Typeface leftbarTextTypeface;
    float leftbarTextSize;
    int boxInnerMargin = 0;
    float topbarHeight = 0;
    /**
     * Offset of the grid origin inside the content: left includes the leftbar width and top
     * includes the topbar height plus margin.
     */
    RectF gridInset = new RectF();
    float separatorSize  = 0;
    /**
     * Smallest span, in rows, that a placeholder may have; used both to discard small free slots
     * and to keep dragged edges apart.
     */
    float placeholderMinimumFraction = 0;
    boolean placeholderSaveAdjusted = false;
    /**
     * Raw screen position of the last ACTION_DOWN, compared against the touch slop to decide when
     * a drag begins.
     */
    PointF placeholderStartPoint = new PointF();
    /**
     * Raw position where the drag actually started; measuring from here instead of the down point
     * keeps the slop distance from jumping the edge.
     */
    PointF placeholderDragPoint = null;
    /**
     * Snap distance in pixels: an edge closer than this to a half-row line is moved onto it.
     */
    float placeholderAnchorIntensity = 0;
    boolean placeholderIsDragging = false;
    TimetableView.PlaceholderDirection placeholderDirection = TimetableView.PlaceholderDirection.NONE;
    /**
     * Selected slot currently shown; during a drag the edited copy lives in
     * transformPlaceholderBox and replaces this one on ACTION_UP.
     */
    TimetableView.PlaceholderBox activePlaceholderBox = null;
    TimetableView.PlaceholderBox transformPlaceholderBox = null;
    /**
     * Kept because onClick carries no coordinates; the click handler reads the position stored by
     * the touch listener.
     */
    PointF listenerViewTouch = null;
    int placeholderDragRadius;
    int placeholderMargin;


    // ###############
    // DATA
    // ###############

    Map<String,List<TimetableCell>> reusableCells;
    /**
     * Free slots from the last layout pass, searched in order when the empty grid is tapped.
     */
    List<TimetableView.PlaceholderBox> placeholderBoxes = new ArrayList<>();
    List<String> leftbarLabels = new ArrayList<>();
    int mTouchSlop;


    // ###############
    // PUBLIC CLASSES
    // ###############

    public static class PlaceholderBox {
        int column;
        float fractionStart;
        float fractionEnd;
        float minimumFractionStart;
        float maximumFractionEnd;
        RectF frame;

        /**
         * The frame is not copied and stays null, so callers must compute it before the copy is
         * displayed.
         */
        public TimetableView.PlaceholderBox copy() {
            TimetableView.PlaceholderBox ph = new TimetableView.PlaceholderBox();
            ph.column = column;
            ph.fractionStart = fractionStart;
            ph.fractionEnd = fractionEnd;
            ph.minimumFractionStart = minimumFractionStart;
            ph.maximumFractionEnd = maximumFractionEnd;
            return ph;
        }
    }

    /**
     * Default source reports an empty timetable; subclasses override it. Any source reporting
     * boxes must return a non-null Box for each index, since layout reads its fields directly.
     */
    public static class DataSource {
        public int numberOfRows() { return 0; }
        public int numberOfColumns() { return 0; }
        public int numberOfBoxes() { return 0; }
        public Box boxAtIndex(int i) { return null; }
        /**
         * Called for every pooled cell on reload, after the view's own configuration, so it can
         * override that setup.
         */
        public void configureCell(TimetableCell cell, String kind, int index) { return; }
        /**
         * Receives indices from 0 to numberOfRows inclusive; returning null shows an empty label.
         */
        public String formattedLeftbarLabelAtIndex(int index) { return null; }
        public void placeholderBoxSelected(TimetableView.PlaceholderBox placeholder) {}
        public void boxSelectedAtIndex(int index) {}
    }


    // ###############
    // HELPER TYPES
    // ###############

    public static class Box {
        int column;
        float fractionStart;
        float fractionEnd;
    }

    enum PlaceholderDirection {
        UP, DOWN, NONE
    }

    /**
     * Out-parameter holder; anchoredFraction stores a Boolean in it telling whether snapping
     * happened.
     */
    public static class ValueWrapper {
        Object value;
    }


    // ###############
    // CONSTRUCTORS
    // ###############

    public TimetableView(Context context) {
        // Each constructor ends in commonInit, so setup is the same whichever one the framework
        // calls.
        super(context);
        commonInit();
    }

    public TimetableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TimetableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public TimetableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }


    // ###############
    // DATA SOURCE
    // ###############

    public void setDataSource(DataSource ds) {
        // Nothing is refreshed here; reload must be called for the new source to take effect.
        dataSource = ds;
    }


    // ###############
    // INIT
    // ###############

    private void commonInit() {
        // Inflation must come first, because the findViewById calls below look up views from this
        // layout.
        LayoutInflater.from(getContext()).inflate(R.layout.timetable_view, this);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // Each pool must exist before createReusableCells runs, since it fetches the list by kind
        // without a null check.
        reusableCells = new HashMap<>();
        reusableCells.put("topbar",  new ArrayList<>());
        reusableCells.put("leftbar", new ArrayList<>());
        reusableCells.put("box",     new ArrayList<>());

        // Leftbar label padding: 16dp on the left and 12dp on the right, none vertically.
        leftbarLabelInsets = new Rect(Math.round(Utility.dpToPx(16)), 0, Math.round(Utility.dpToPx(12)), 0);
        // Used as sp: reload converts it with spToPx for measuring, and setTextSize interprets a
        // bare value as sp.
        leftbarTextSize = 12.0f;
        leftbarTextTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        placeholderMinimumFraction = 0.5f;
        placeholderAnchorIntensity = Math.round(Utility.dpToPx(15));

        scrollView = findViewById(R.id.scrollView);
        scrollView.setOnScrollListener(this);

        contentView = findViewById(R.id.contentView);
        timetableGrid = new TimetableView.TimetableGrid(getContext());
        timetableGrid.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(timetableGrid);
        // Added above the grid so taps on empty space reach it; box cells are later raised above
        // it and take their own clicks.
        listenerView = new FrameLayout(getContext());
        listenerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(listenerView);
        setupListenerView();

        placeholderView = new TimetablePlaceholderView(getContext());
        // Stays hidden until a free slot is tapped.
        placeholderView.setVisibility(GONE);
        placeholderView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(placeholderView);
        setupPlaceholderView();

        leftbarView = (FrameLayout) View.inflate(getContext(), R.layout.timetable_leftbar, null);
        contentView.addView(leftbarView);

        topbarView = (FrameLayout) View.inflate(getContext(), R.layout.timetable_topbar, null);
        contentView.addView(topbarView);

        // Installs the empty default so layout and drawing can query counts before a real source
        // is set.
        setDataSource(new DataSource());
    }

    void setupListenerView() {
        // Returns false so the event still reaches the click listener; down, move and up all store
        // the point, so onClick sees where the finger lifted.
        listenerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        listenerViewTouch = new PointF(event.getX(),event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        listenerViewTouch = new PointF(event.getX(),event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        listenerViewTouch = new PointF(event.getX(),event.getY());
                        break;
                }
                return false;
            }
        });

        listenerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleListenerClick();
            }
        });
    }

    void setupPlaceholderView() {
        placeholderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the shown placeholder reports the selected slot; with nothing selected
                // the tap is ignored.
                if (activePlaceholderBox != null) {
                    dataSource.placeholderBoxSelected(activePlaceholderBox);
                }
            }
        });

        // handlePlaceholderTouch consumes every event, so this click fires only through its
        // explicit performClick.
        placeholderView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TimetableView.this.handlePlaceholderTouch(event);
            }
        });
    }

    /**
     * Updates the field and the layout params together, since gridInset is computed from the
     * field.
     */
    private void setLeftbarWidth(int width) {
        leftbarWidth = width;
        ViewGroup.LayoutParams params = leftbarView.getLayoutParams();
        params.width = width;
        leftbarView.setLayoutParams(params);
    }

    private void setTopbarHeight(int height) {
        topbarHeight = height;
        ViewGroup.LayoutParams params = topbarView.getLayoutParams();
        params.height = height;
        topbarView.setLayoutParams(params);
    }


    // ###############
    // LOGIC
    // ###############

    public void reload() {
        // Example: 3 rows with rowFraction 2 give 4 leftbar cells and 7 horizontal separators.
        int rowCount = dataSource.numberOfRows();
        int columnCount = dataSource.numberOfColumns();
        int boxCount = dataSource.numberOfBoxes();

        numberOfLeftbarCells = rowCount + 1;
        numberOfHorizontalSeparators = (rowFraction * rowCount) + 1;

        List<String> newLeftbarLabels = new ArrayList<>();
        for (int row = 0; row < numberOfLeftbarCells; row++) {
            String text = dataSource.formattedLeftbarLabelAtIndex(row);
            // Null labels become empty strings so measuring and setText always get text.
            if (text == null) { text = ""; }
            newLeftbarLabels.add(text);
        }
        leftbarLabels = newLeftbarLabels;

        // The 50dp fallback applies only when no labels were collected; since one label is added
        // per leftbar cell, that requires a negative row count.
        float labelWidth = Utility.dpToPx(50);
        if (leftbarLabels.size() > 0) {
            Paint paint = new Paint();
            // Measures with the same size and typeface used for display, so the leftbar is as wide
            // as the widest label.
            paint.setTextSize(Utility.spToPx(leftbarTextSize));
            paint.setTypeface(leftbarTextTypeface);
            float maxw = 0;
            for (int i = 0; i < leftbarLabels.size(); i++) {
                maxw = Math.max(maxw, paint.measureText(leftbarLabels.get(i)));
            }
            labelWidth = maxw;
        }
        leftbarLabelWidth = labelWidth;

        // Clears any selection, because the old slot may not exist in the new data.
        placeholderView.setVisibility(GONE);
        activePlaceholderBox = null;
        transformPlaceholderBox = null;

        // Pool sizes follow the new counts, and every cell is reconfigured for its index.
        createReusableCells("leftbar",  numberOfLeftbarCells);
        createReusableCells("topbar",   columnCount);
        createReusableCells("box",      boxCount);

        invalidateLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout is deferred to the message queue; invalidateLayout reads the scroll view's
        // measured size and changes child layout params.
        TimetableView.this.post(new Runnable() {
            @Override
            public void run() {
                invalidateLayout();
            }
        });
    }

    private void invalidateLayout() {
        int rowCount = dataSource.numberOfRows();
        int columnCount = dataSource.numberOfColumns();
        int boxCount = dataSource.numberOfBoxes();

        // Fixed dimensions are recomputed on every pass.
        leftbarCellHeight   = Utility.dpToPx(40);
        boxInnerMargin      = Math.round(Utility.dpToPx(2));
        separatorSize       = 1;
        placeholderDragRadius = Math.round(Utility.dpToPx(6));
        placeholderMargin   = Math.round(Utility.dpToPx(10));

        // Example: at density 2 with a 60px widest label, width is 32 + 60 + 24 = 116px.
        setLeftbarWidth((int) Math.ceil(leftbarLabelInsets.left + leftbarLabelWidth + leftbarLabelInsets.right));
        setTopbarHeight(Math.round(Utility.dpToPx(44)));

        // Leaves 20dp above and below the grid and nothing at the sides.
        RectF contentMargin = new RectF(0, Utility.dpToPx(20), 0, Utility.dpToPx(20));
        gridInset = new RectF();
        gridInset.top = topbarHeight + contentMargin.top;
        gridInset.left = leftbarWidth + contentMargin.left;
        gridInset.bottom = contentMargin.bottom;
        gridInset.right = contentMargin.right;

        // Minimum cell sizes; each is raised when the visible area divided among the columns or
        // rows is larger.
        columnWidth     = Utility.dpToPx(90);
        rowHeight       = Utility.dpToPx(110);

        float gridBoundsColumnWidth = 0;
        if (columnCount != 0) {
            // Example: measured width 1080, left inset 116, right 0, 5 columns gives (1080 - 116)
            // / 5 = 192.8, above the 180px minimum at density 2, so columns stretch.
            gridBoundsColumnWidth = ((float) scrollView.getMeasuredWidth() - (gridInset.left + gridInset.right)) / (float) columnCount;
        }
        if (gridBoundsColumnWidth > columnWidth) {
            columnWidth = gridBoundsColumnWidth;
        }
        float gridBoundsRowHeight = 0;
        if (rowCount != 0) {
            gridBoundsRowHeight = ((float) scrollView.getMeasuredHeight() - (gridInset.top + gridInset.bottom)) / (float) rowCount;
        }
        if (gridBoundsRowHeight > rowHeight) {
            rowHeight = gridBoundsRowHeight;
        }

        // Scroll view
        float contentWidth = gridInset.left + (columnWidth * columnCount) + gridInset.right;
        float contentHeight = gridInset.top + (rowHeight * rowCount) + gridInset.bottom;
        // Content covers both insets plus the full grid, rounded up to whole pixels.
        scrollView.setContentSize(new Size((int) Math.ceil(contentWidth), (int) Math.ceil(contentHeight)));

        // Leftbar
        List<TimetableCell> cells = reusableCells.get("leftbar");
        // Each label cell is centred on a row boundary: top = inset.top + i * rowHeight -
        // cellHeight / 2, so with rowHeight 220 and cell height 80, cell 1 starts at inset.top +
        // 180.
        for (int i = 0; i < numberOfLeftbarCells; i++) {
            // Skips indices the pool does not cover.
            if (cells.size() > i) {
                TimetableLeftbarCell cell = (TimetableLeftbarCell) cells.get(i);
                float y = (i * rowHeight) - (leftbarCellHeight / 2);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
                params.height = Math.round(leftbarCellHeight);
                params.topMargin = Math.round(gridInset.top + y);
                cell.setLayoutParams(params);
                cell.setPadding(leftbarLabelInsets.left, leftbarLabelInsets.top,
                        leftbarLabelInsets.right, leftbarLabelInsets.bottom);
            }
        }

        // Topbar
        cells = reusableCells.get("topbar");
        for (int i = 0; i < columnCount; i++) {
            if (cells.size() > i) {
                TimetableTopbarCell cell = (TimetableTopbarCell) cells.get(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
                params.width = Math.round(columnWidth);
                // Column i starts at the left inset plus i column widths and is exactly one column
                // wide.
                params.leftMargin = Math.round(gridInset.left + (columnWidth * i));
                cell.setLayoutParams(params);
            }
        }

        // Boxes
        cells = reusableCells.get("box");
        for (int i = 0; i < boxCount; i++) {
            if (cells.size() > i) {
                TimetableBoxCell cell = (TimetableBoxCell) cells.get(i);
                Box box = dataSource.boxAtIndex(i);
                cell.setVisibility(VISIBLE);
                // Boxes starting at or after the last row are hidden; others are clamped to [0,
                // rows], so with 4 rows a box from -0.5 to 1.5 is drawn from 0 to 1.5.
                if (box.fractionStart < rowCount) {
                    RectF frame = boxFrame(
                            box.column,
                            safeFractionStart(box.fractionStart),
                            safeFractionEnd(box.fractionEnd));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
                    // Subtracting the inner margin from width and height leaves a gap to the right
                    // and below each box.
                    params.width = Math.round(frame.width()) - boxInnerMargin;
                    params.height = Math.round(frame.height()) - boxInnerMargin;
                    params.leftMargin = Math.round(frame.left);
                    params.topMargin = Math.round(frame.top);
                    cell.setLayoutParams(params);
                } else {
                    cell.setVisibility(GONE);
                }

            }
        }

        // Placeholder positions
        List<TimetableView.PlaceholderBox> newPlaceholderBoxes = new ArrayList<>();
        // For every column and whole row, freeStart is the free span from the row's top down to
        // the first box, and freeEnd the free span from the last box up to the row's bottom; both
        // start at one full row.
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                float lower = j;
                float upper = j + 1;
                float freeStart = upper - lower;
                float freeEnd = freeStart;

                for (int k = 0; k < boxCount; k++) {
                    Box box = dataSource.boxAtIndex(k);
                    if (box.column == i) {
                        // A box ending inside the row leaves only the space below its end; a box
                        // starting before the row's end and reaching its bottom leaves none.
                        // Example: row 2 to 3 with a box from 2.5 to 4 gives freeEnd 0.
                        if (box.fractionEnd < upper && box.fractionEnd >= lower) {
                            freeEnd = Math.min(freeEnd, upper - box.fractionEnd);
                        } else if (box.fractionEnd >= lower && box.fractionStart < upper) {
                            freeEnd = 0;
                        }
                        // A box starting inside the row leaves only the space above its start; one
                        // covering the row's top leaves none. In the 2.5-to-4 example freeStart
                        // becomes 0.5.
                        if (box.fractionStart > lower && box.fractionStart <= upper) {
                            freeStart = Math.min(freeStart, box.fractionStart - lower);
                        } else if (box.fractionStart <= lower && box.fractionEnd > lower) {
                            freeStart = 0;
                        }
                    }
                }

                float f;
                float t;
                boolean ok;
                // Pass 0 tries the slot at the top of the row and pass 1 the slot at its bottom.
                for (int k = 0; k < 2; k++) {
                    if (k == 0) {
                        if (freeStart > 0) {
                            f = lower;
                            t = lower + freeStart;
                            ok = true;
                        } else {
                            f = lower;
                            t = upper;
                            ok = false;
                        }
                    } else {
                        if (freeEnd > 0) {
                            f = upper - freeEnd;
                            t = upper;
                            ok = true;
                        } else {
                            f = lower;
                            t = upper;
                            ok = false;
                        }
                    }

                    // Slots shorter than the minimum are skipped; a box from 2.25 to 2.75 leaves
                    // 0.25 on each side, so that row offers no slot.
                    if (ok && (t - f) >= placeholderMinimumFraction) {
                        float minOther = 0;
                        float maxOther = rowCount;
                        // Drag limits are the nearest box end at or above the slot and the nearest
                        // box start at or below it, bounded by 0 and the row count; with boxes 0
                        // to 1 and 3 to 4, the slot 1 to 2 may grow from 1 to 3.
                        for (int l = 0; l < boxCount; l++) {
                            Box box = dataSource.boxAtIndex(l);
                            if (box.column == i) {
                                if (box.fractionEnd <= f) {
                                    minOther = Math.max(minOther, box.fractionEnd);
                                }
                                if (box.fractionStart >= t) {
                                    maxOther = Math.min(maxOther, box.fractionStart);
                                }
                            }
                        }
                        RectF frame = boxFrame(i, f, t);
                        TimetableView.PlaceholderBox box = new TimetableView.PlaceholderBox();
                        box.fractionStart = f;
                        box.fractionEnd = t;
                        box.column = i;
                        box.minimumFractionStart = minOther;
                        box.maximumFractionEnd = maxOther;
                        box.frame = frame;
                        newPlaceholderBoxes.add(box);
                        // A slot reaching the row's bottom already spans the whole row, so the
                        // bottom pass would add a duplicate.
                        if (t >= upper) {
                            break;
                        }
                    }

                }
            }
        }
        placeholderBoxes = newPlaceholderBoxes;

        // Placeholder view
        if (activePlaceholderBox != null) {
            activePlaceholderBox.frame = boxFrame(activePlaceholderBox.column,
                    activePlaceholderBox.fractionStart, activePlaceholderBox.fractionEnd);
            updatePlaceholderBox(activePlaceholderBox);
        }

        reorderViews();
        timetableGrid.invalidate();
        // Reapplies the bar translations for the current offset after the cells moved.
        updateScroll();
    }

    /**
     * Example: left inset 116, column width 180, row height 220, column 2 from 1.5 to 2.5 gives x
     * = 476, y = inset.top + 330 and height 220.
     */
    private RectF boxFrame(int column, float fractionStart, float fractionEnd) {
        float x = gridInset.left + (column * columnWidth);
        float y = gridInset.top + (fractionStart * rowHeight);
        float width = columnWidth;
        float height = (fractionEnd - fractionStart) * rowHeight;
        return new RectF(x, y, x + width, y + height);
    }

    private float safeFractionStart(float value) {
        return Math.max(0f, value);
    }

    private float safeFractionEnd(float value) {
        // Clamps a box's end to the bottom of the grid.
        return Math.min(dataSource.numberOfRows(), value);
    }

    /**
     * Each view is raised in list order, so the last ends on top: topbar, leftbar, placeholder,
     * boxes, listener layer, then grid at the bottom.
     */
    private void reorderViews() {
        List<View> subviews = new ArrayList<>();
        subviews.add(timetableGrid);
        subviews.add(listenerView);
        List<TimetableCell> cells = reusableCells.get("box");
        for (TimetableCell c : cells) {
            subviews.add(c);
        }
        subviews.add(placeholderView);
        subviews.add(leftbarView);
        subviews.add(topbarView);

        for (View s : subviews) {
            s.bringToFront();
        }
    }

    /**
     * Shifts the leftbar only horizontally and the topbar only vertically by the scroll offset, so
     * each still scrolls along the other axis with the rows or columns.
     */
    private void updateScroll() {
        PointF offset = scrollView.contentOffset();
        leftbarView.setTranslationX(offset.x);
        topbarView.setTranslationY(offset.y);
    }

    /**
     * Grows the pool by inflating cells, or shrinks it from the tail, then configures every index
     * from 0 to total - 1. Leftbar and topbar cells live inside their bar views, box cells
     * directly in contentView.
     */
    private void createReusableCells(String kind, int total) {
        List<TimetableCell> array = reusableCells.get(kind);
        int suggested = total - array.size();
        if (suggested >= 0) {
            for (int i = 0; i < suggested; i++) {
                ViewGroup parent = contentView;
                TimetableCell cell = null;
                if (kind.equals("leftbar")) {
                    cell = (TimetableLeftbarCell) View.inflate(getContext(), R.layout.timetable_cell_leftbar, null);
                    parent = leftbarView;
                } else if (kind.equals("topbar")) {
                    cell = (TimetableTopbarCell) View.inflate(getContext(), R.layout.timetable_cell_topbar, null);
                    parent = topbarView;
                } else if (kind.equals("box")) {
                    cell = (TimetableBoxCell) View.inflate(getContext(), R.layout.timetable_cell_box, null);
                    // Box clicks are mapped back to their pool index in handleBoxClick.
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimetableView.this.handleBoxClick(v);
                        }
                    });
                }
                if (cell != null) {
                    parent.addView(cell);
                    array.add(cell);
                }
            }
        } else {
            // Removing from the tail keeps each remaining cell's pool index equal to its data
            // index.
            for (int i = 0; i < -suggested; i++) {
                int lastIndex = array.size() - 1;
                TimetableCell cell = array.get(lastIndex);
                ((ViewGroup) cell.getParent()).removeView(cell);
                array.remove(lastIndex);
            }
        }
        // View-side setup runs before the data source's, so the source sees and may override it.
        for (int i = 0; i < total; i++) {
            TimetableCell cell = array.get(i);
            configureCell(cell, kind, i);
            dataSource.configureCell(cell, kind, i);
        }
    }

    /**
     * Finds the clicked cell by identity in the box pool and reports its index to the data source.
     */
    private void handleBoxClick(View boxCell) {
        List<TimetableCell> cells = reusableCells.get("box");
        for (int i = 0; i < cells.size(); i++) {
            TimetableCell cell = cells.get(i);
            if (cell == boxCell) {
                dataSource.boxSelectedAtIndex(i);
            }
        }
    }

    /**
     * Only leftbar cells get view-side content; topbar and box cells are filled solely by the data
     * source.
     */
    private void configureCell(TimetableCell cell, String kind, int index) {
        if (kind.equals("leftbar")) {
            TimetableLeftbarCell c = (TimetableLeftbarCell) cell;
            String t = "";
            if (index < leftbarLabels.size()) {
                t = leftbarLabels.get(index);
            }
            // Passes the raw value, which setTextSize interprets as sp, matching the spToPx
            // measurement in reload.
            c.textView.setTextSize(leftbarTextSize);
            c.textView.setTypeface(leftbarTextTypeface);
            c.textView.setText(t);
        }
    }


    // ###############
    // CALLBACKS
    // ###############

    @Override
    public void onScroll(PanScrollView view) {
        updateScroll();
    }

    /**
     * The view is taller than the box by handle size plus margin on each side, so the handles sit
     * beyond the box edges. Example: box height 220, inner margin 4, radius 12, margin 20 give
     * height 220 - 4 + 64 = 280 and top 32px above the box.
     */
    void updatePlaceholderBox(TimetableView.PlaceholderBox box) {
        int width = Math.round(box.frame.width()) - boxInnerMargin;
        int height = (int) Math.ceil(box.frame.height()) - boxInnerMargin +
                (placeholderDragRadius + placeholderMargin) * 2;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) placeholderView.getLayoutParams();
        params.leftMargin = Math.round(box.frame.left);
        params.topMargin = Math.round(box.frame.top) - placeholderDragRadius - placeholderMargin;
        params.width = width;
        params.height = height;

        placeholderView.setLayoutParams(params);
        // Pads the inner container by the same amount, so its visible area lines up with the box
        // itself.
        placeholderView.innerContainer.setPadding(0,
                placeholderDragRadius + placeholderMargin, 0,
                placeholderDragRadius + placeholderMargin);

        RelativeLayout.LayoutParams p;
        // Both handles are squares twice the radius; the first sits one margin below the view's
        // top, the second one margin above its bottom.
        p = (RelativeLayout.LayoutParams) placeholderView.dragIndicator1.getLayoutParams();
        p.width = placeholderDragRadius * 2;
        p.height = placeholderDragRadius * 2;
        p.topMargin = placeholderMargin;
        placeholderView.dragIndicator1.setLayoutParams(p);
        p = (RelativeLayout.LayoutParams) placeholderView.dragIndicator2.getLayoutParams();
        p.width = placeholderDragRadius * 2;
        p.height = placeholderDragRadius * 2;
        p.bottomMargin = placeholderMargin;
        placeholderView.dragIndicator2.setLayoutParams(p);

    }

    /**
     * Snaps to the nearest half row when the edge is within placeholderAnchorIntensity pixels of
     * it. Example: row height 220, intensity 30, fraction 2.1: anchor 2.0, distance 22px, so 2.0
     * is returned and the flag set true.
     */
    float anchoredFraction(float fraction, boolean up, ValueWrapper v) {
        v.value = false;
        float anchor = Math.round(fraction / 0.5f) * 0.5f;
        float distance = fraction - anchor;
        if (distance > 0 && !up) {
            // For a bottom edge below the anchor, the inner margin is discounted first; with
            // margin 4 the distance above becomes (0.1 - 4/220) * 220 = 18px.
            distance -= (float) boxInnerMargin / rowHeight;
        }
        distance *= rowHeight;
        if (Math.abs(distance) < placeholderAnchorIntensity) {
            v.value = true;
            return anchor;
        }
        return fraction;
    }

    /**
     * With a slot already shown, any tap on empty space hides it; otherwise the slot under the tap
     * is shown. The loop does not stop, so if several frames contain the point the last one wins.
     */
    void handleListenerClick() {
        // Nothing happens until the touch listener has recorded a point.
        if (listenerViewTouch != null) {
            // If there is an active placeholder box, deselect it.
            if (activePlaceholderBox != null) {
                placeholderView.setVisibility(GONE);
                activePlaceholderBox = null;
            } else {
                // See if there is a free space where the user tapped.
                for (TimetableView.PlaceholderBox pb : placeholderBoxes) {
                    if (pb.frame.contains(listenerViewTouch.x, listenerViewTouch.y)) {
                        activePlaceholderBox = pb;
                        updatePlaceholderBox(activePlaceholderBox);
                        placeholderView.setVisibility(VISIBLE);
                        placeholderView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                }

            }

        }
    }

    boolean handlePlaceholderTouch(MotionEvent event) {
        // Stops ancestors such as the scroll view from taking the gesture, so dragging a handle
        // does not pan the grid.
        placeholderView.requestDisallowInterceptTouchEvent(true);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (activePlaceholderBox != null) {
                    // Raw screen coordinates are used because the placeholder itself moves during
                    // the drag, which would shift view-relative positions.
                    placeholderStartPoint = new PointF(event.getRawX(),event.getRawY());

                    // Determine direction where the user is pressing (up or down)
                    if (event.getY() <= (placeholderDragRadius * 2) + placeholderMargin +
                            (placeholderView.getMeasuredHeight() / 2f)) {
                        // Touches down to half the view height plus one handle diameter and margin
                        // move the top edge; lower touches move the bottom edge.
                        placeholderDirection = TimetableView.PlaceholderDirection.UP;
                    } else {
                        placeholderDirection = TimetableView.PlaceholderDirection.DOWN;
                    }
                    placeholderIsDragging = false;
                    placeholderSaveAdjusted = true;
                    placeholderDragPoint = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePlaceholderBox != null) {
                    PointF p = new PointF(event.getRawX(),event.getRawY());
                    PointF off = new PointF(p.x - placeholderStartPoint.x, p.y - placeholderStartPoint.y);
                    float distance = (float) Math.sqrt(Math.pow(off.x, 2) + Math.pow(off.y, 2));
                    // The drag starts once movement exceeds the touch slop and then continues for
                    // the rest of the gesture.
                    if (distance > (float) mTouchSlop || placeholderIsDragging) {
                        placeholderIsDragging = true;
                        if (placeholderDragPoint == null) {
                            placeholderDragPoint = p;
                        }
                        PointF v = new PointF(p.x - placeholderDragPoint.x, p.y - placeholderDragPoint.y);
                        // Vertical movement is converted to rows; horizontal movement is ignored.
                        v.y /= rowHeight;
                        // Each move edits a fresh copy of the box as it was before the drag, so
                        // the offset is applied once from the original edges, not accumulated.
                        TimetableView.PlaceholderBox box = activePlaceholderBox.copy();
                        float aboveF = box.fractionStart;
                        float belowF = box.fractionEnd;
                        // Each moving edge must stay at least the minimum span from the other
                        // edge.
                        float topLimit = box.fractionStart + placeholderMinimumFraction;
                        float bottomLimit = box.fractionEnd - placeholderMinimumFraction;

                        ValueWrapper adjusted = new ValueWrapper();
                        adjusted.value = false;
                        if (placeholderDirection == TimetableView.PlaceholderDirection.UP) {
                            // The top edge is clamped between the drag minimum and bottomLimit,
                            // then snapped. Example: box 1 to 2, drag of -0.6 rows gives 0.4,
                            // which snaps to 0.5 at row height 220 and intensity 30.
                            aboveF = Math.min(bottomLimit, Math.max(box.fractionStart + v.y, box.minimumFractionStart));
                            aboveF = anchoredFraction(aboveF, true, adjusted);
                        } else if (placeholderDirection == TimetableView.PlaceholderDirection.DOWN) {
                            // The bottom edge is clamped between topLimit and the drag maximum,
                            // then snapped with the margin-adjusted distance.
                            belowF = Math.max(topLimit, Math.min(box.fractionEnd + v.y, box.maximumFractionEnd));
                            belowF = anchoredFraction(belowF, false, adjusted);
                        }
                        boolean wasAdjusted = (Boolean) adjusted.value;

                        if (wasAdjusted || placeholderSaveAdjusted) {
                            placeholderSaveAdjusted = wasAdjusted;
                        }

                        box.fractionStart = aboveF;
                        box.fractionEnd = belowF;
                        // Recomputes the frame, which copy leaves null, before the preview is
                        // shown.
                        box.frame = boxFrame(box.column, box.fractionStart, box.fractionEnd);
                        transformPlaceholderBox = box;
                        updatePlaceholderBox(transformPlaceholderBox);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (placeholderIsDragging) {
                    if (transformPlaceholderBox != null) {
                        // Commits the dragged copy as the new selection.
                        activePlaceholderBox = transformPlaceholderBox;
                        updatePlaceholderBox(activePlaceholderBox);

                    }

                } else {
                    // Without a drag the gesture counts as a tap, which fires the click listener
                    // and reports the slot.
                    placeholderView.performClick();
                }
                placeholderDirection = TimetableView.PlaceholderDirection.NONE;
                transformPlaceholderBox = null;
                placeholderIsDragging = true;
                break;
        }

        // Consumes every event, so the placeholder handles the whole gesture itself.
        return true;
    }



    // ###############
    // SUBVIEWS
    // ###############

    public class TimetableGrid extends View {

        /**
         * Inner class, so drawing reads the outer view's layout fields directly; one paint is
         * reused for every line.
         */
        Paint linePaint;


        // ###############
        // INIT
        // ###############

        public TimetableGrid(Context context) {
            super(context);
            commonInit();
        }

        public TimetableGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public TimetableGrid(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public TimetableGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            // Anti-aliasing smooths the one-pixel separators.
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
        }


        // ###############
        // CALLBACKS
        // ###############

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Column count is read from the data source on each draw, while row lines use the
            // count stored by reload.
            int columnCount = dataSource.numberOfColumns();

            // Horizontal separators
            linePaint.setStrokeWidth(separatorSize);

            // Example: row height 220 with rowFraction 2 gives a line every 110px; even indices
            // fall on row boundaries and use the primary color, odd ones the secondary.
            float stride = rowHeight / (float) rowFraction;
            for (int i = 0; i < numberOfHorizontalSeparators; i++) {
                linePaint.setColor(getContext().getColor(
                        i % rowFraction == 0 ?
                                R.color.timetable_primary_separator :
                                R.color.timetable_secondary_separator));

                // Moving the line up by half its stroke centres it on the boundary; it spans the
                // full content width.
                float y = gridInset.top + (i * stride) - (separatorSize / 2f);
                canvas.drawLine(0, y, scrollView.contentSize().getWidth(), y, linePaint);
            }

            // Vertical separators
            for (int i = 0; i < columnCount; i++) {
                linePaint.setColor(getContext().getColor(
                        R.color.timetable_secondary_separator));

                // One line at the right edge of each column; none is drawn at the left edge of the
                // first column.
                float x = gridInset.left + (columnWidth * (i + 1)) - (separatorSize / 2f);
                canvas.drawLine(x , 0, x, scrollView.contentSize().getHeight(), linePaint);
            }
        }

    }

}
