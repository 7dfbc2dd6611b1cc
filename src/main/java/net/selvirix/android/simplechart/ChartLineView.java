/*
 * Draws data sets as lines with a gradient fill beneath, plus horizontal y grid lines and y
 * labels, on a horizontally scrollable film that widens when entries would sit closer than
 * minimumEntrySpacing. chartInitialize creates the paints and axes that every later step reads.
 * dataChanged copies the x/y statistics into the ChartContext and rebuilds one container per data
 * set. calculateForDraw then sizes insets, builds y dividers, sets the x scale and film width, and
 * stores each entry's normalized y. calculateForAnimation turns those into pixel points and paths
 * using the AnimationCoordinator state, and the draw hooks render the cached results.
 */
package net.selvirix.android.simplechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChartLineView extends ChartView {

    /*
     * Paints for drawing chart content
     */
    Paint dividerPaint;
    /**
     * Its font metrics drive the layout in calculateForDraw, setupYGrid and setupYLabels, so
     * updateLabelPaints must apply the axis typeface and size before layout runs.
     */
    Paint yLabelPaint;
    Paint linePaint;
    /**
     * Gets a new LinearGradient shader for each data set on every drawLines call.
     */
    Paint fillPaint;

    public static class Entry extends ChartView.Entry {
        public double xValue;
        public double yValue;
    }

    public static class DataSet extends ChartView.DataSet {

        /**
         * The start colour is red at alpha round(255 * 0.35) = 89, and the end colour is the same
         * red fully transparent, so by default the fill fades out downward.
         */
        public int gradientStartColor = Color.argb((int) Math.round(255 * 0.35), 255, 0, 0);
        public int gradientEndColor = Color.argb(0, 255, 0, 0);
        /**
         * Fraction of the film height at which the gradient reaches gradientEndColor: 1.0 ends at
         * the film bottom, 0.5 at mid-height, and the CLAMP tile mode keeps the end colour below
         * that point.
         */
        public float gradientEndY = 1.0f;

        /**
         * setupDataSets casts every entry to ChartLineView.Entry, so entries must be of this type.
         */
        public Entry createEntry() {
            return new Entry();
        }

    }

    /**
     * One horizontal grid row. progress is its fraction down the content (0 top, 1 bottom), y is
     * its pixel row, and startPoint, endPoint and textOrigin stay null until setupYLabels fills
     * them.
     */
    static class DividerY {
        float y;
        double progress;
        String formattedValue;
        SizeF textSize;
        PointF startPoint;
        PointF endPoint;
        PointF textOrigin;
    }

    enum LineAppeareance {
        STRAIGHT,
        CURVED
    }

    static class ChartContext extends ChartView.ChartContext {
        double chartMinimumX;
        double chartMaximumX;
        /**
         * Smallest x gap from the statistics. When it is above zero it fixes entryScaleX so the
         * closest pair lands minimumEntrySpacing pixels apart; at zero the scale stays 1.
         */
        double chartMinimumDeltaX;
        double chartMinimumY;
        double chartMaximumY;
        double chartMinimumDeltaY;
        /**
         * Pixels per x data unit, used by calculateForAnimation to place each entry.
         */
        float entryScaleX;
        /**
         * Extra inset on top of the base content inset. Both frames below are derived from it and
         * recomputed whenever it is replaced or the base frames change.
         */
        private RectF chartContentInset = new RectF();
        private RectF chartContentFrame = new RectF();
        private RectF chartFilmContentFrame = new RectF();
        float maximumLabelWidth;
        List<DividerY> yDividers = new ArrayList<>();
        List<DataSetContainer> dataSetContainers = new ArrayList<>();

        /**
         * Keeps the given RectF itself rather than a copy, so callers copy before mutating, as
         * calculateForDraw does when adding the label width.
         */
        public void setChartContentInset(RectF chartContentInset) {
            this.chartContentInset = chartContentInset;
            updateFrame();
        }

        public RectF getChartContentInset() {
            return chartContentInset;
        }

        public RectF getChartContentFrame() {
            return chartContentFrame;
        }

        public RectF getChartFilmContentFrame() {
            return chartFilmContentFrame;
        }

        /**
         * Example: a frame 0..400 wide with insets left 50 and right 10 gives a content frame
         * 50..390; the film frame is shrunk by the same inset.
         */
        @Override
        protected void updateFrame() {
            super.updateFrame();
            chartContentFrame = new RectF(
                getFrame().left + chartContentInset.left,
                getFrame().top + chartContentInset.top,
                getFrame().right - chartContentInset.right,
                getFrame().bottom - chartContentInset.bottom
            );
            chartFilmContentFrame = new RectF(
                getFilmFrame().left + chartContentInset.left,
                getFilmFrame().top + chartContentInset.top,
                getFilmFrame().right - chartContentInset.right,
                getFilmFrame().bottom - chartContentInset.bottom
            );
        }
    }

    /**
     * path is stroked as the line; closedPath is the same curve closed down to the content bottom
     * and is filled.
     */
    private static class PathResult {
        Path path;
        Path closedPath;
    }

    /**
     * The two cubic control points of the segment that ends at points[i] and starts at points[i -
     * 1].
     */
    private static class CurveSegment {
        PointF controlPoint1;
        PointF controlPoint2;
    }

    /**
     * progress is the entry's normalized y, with 1 at the content top and 0 at the bottom. x and y
     * are pixel positions recomputed on every calculateForAnimation call.
     */
    private static class EntryContainer {
        ChartLineView.Entry entry;
        float x;
        float y;
        double progress;
    }

    /**
     * path and closedPath stay null when the data set has no entries, and drawLines skips such
     * containers.
     */
    private static class DataSetContainer {
        ChartLineView.DataSet dataSet;
        List<EntryContainer> entries;
        Path path;
        Path closedPath;
    }

    /**
     * Configures the minimum spacing between neighbouring entries on the X axis (in pixels)
     */
    public float minimumEntrySpacing;

    /**
     * Configures data continous feature: a data set with a single entry is drawn across the whole chart content.
     */
    public boolean isContinous = true;

    /**
     * Configures the width of the chart lines
     */
    public float lineWidth;

    /**
     * The appeareance of the line, straight or curved
     */
    public LineAppeareance lineAppeareance = LineAppeareance.CURVED;

    public ChartView.Axis xAxis;
    public ChartView.Axis yAxis;

    public ChartLineView(Context context) {
        super(context);
    }

    public ChartLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChartLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChartLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the defaults to 40dp entry spacing and a 3.5dp line. updateLabelPaints comes last
     * because it reads yAxis, which must exist first.
     */
    @Override
    protected void chartInitialize() {
        super.chartInitialize();

        minimumEntrySpacing = dpToPx(40);

        lineWidth = dpToPx(3.5f);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);

        yLabelPaint = new Paint();
        yLabelPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        // Round caps make the line ends rounded, and STROKE style keeps the line paint from
        // filling the enclosed area.
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        xAxis = new Axis(getContext());
        // These keys select which Entry field the base statistics are gathered for, and
        // dataChanged reads the stats back under the same keys.
        xAxis.entryValueKey = "xValue";
        yAxis = new Axis(getContext());
        yAxis.entryValueKey = "yValue";

        updateLabelPaints();
    }

    /**
     * The cast holds because createContext returns a ChartLineView.ChartContext.
     */
    ChartLineView.ChartContext lineContext() {
        return (ChartLineView.ChartContext) context;
    }

    @Override
    protected List<Axis> axises() {
        return Arrays.asList(xAxis, yAxis);
    }

    @Override
    ChartView.ChartContext createContext() {
        return new ChartLineView.ChartContext();
    }

    @Override
    protected void prepareData() {
        super.prepareData();
    }

    /**
     * Rebuilding the containers here discards any previous x, y and progress; they are refilled by
     * calculateForDraw and calculateForAnimation.
     */
    @Override
    protected void dataChanged() {
        super.dataChanged();
        ChartLineView.ChartContext lineContext = lineContext();

        lineContext.chartMinimumX = context.stats.get(xAxis.entryValueKey).safeMinimumValue;
        lineContext.chartMaximumX = context.stats.get(xAxis.entryValueKey).safeMaximumValue;
        lineContext.chartMinimumY = context.stats.get(yAxis.entryValueKey).safeMinimumValue;
        lineContext.chartMaximumY = context.stats.get(yAxis.entryValueKey).safeMaximumValue;
        lineContext.chartMinimumDeltaX = context.stats.get(xAxis.entryValueKey).minimumDelta;
        lineContext.chartMinimumDeltaY = context.stats.get(yAxis.entryValueKey).minimumDelta;

        setupDataSets();
        updateLabelPaints();
    }

    /**
     * update cached elements for grids and data set's entries.
     */
    @Override
    void calculateForDraw() {
        super.calculateForDraw();

        ChartLineView.ChartContext lineContext = lineContext();

        float lineContextInsetTop = 0;
        float yLabelSpacing = 0;
        if (yAxis.isGridEnabled()) {
            lineContextInsetTop = yAxis.gridLineWidth / 2f;
        }
        Paint.FontMetrics yLabelMetrics = yLabelPaint.getFontMetrics();
        float yLabelHeight = yLabelMetrics.bottom - yLabelMetrics.top;
        if (yAxis.isAxisEnabled()) {
            yLabelSpacing = yLabelHeight;
        }
        // Its left and right stay 0 here; the label width is added to the left only after the
        // labels are measured.
        RectF lineContextInsetVector = new RectF();

        lineContextInsetVector.top = Math.max(lineContextInsetVector.top, lineContextInsetTop);
        lineContextInsetVector.bottom = Math.max(lineContextInsetVector.bottom, lineContextInsetTop);


        lineContextInsetVector.top = Math.max(lineContextInsetVector.top, yLabelSpacing / 2f);
        lineContextInsetVector.bottom = Math.max(lineContextInsetVector.bottom, yLabelSpacing / 2f);

        lineContextInsetVector.top = Math.max(lineContextInsetVector.top, lineWidth / 2f);
        lineContextInsetVector.bottom = Math.max(lineContextInsetVector.bottom, lineWidth / 2f);

        // Applied before setupYGrid because the divider count and positions depend on the content
        // frame height and top inset set here.
        lineContext.setChartContentInset(new RectF(
                lineContext.getContentInset().left + lineContextInsetVector.left,
                lineContext.getContentInset().top + lineContextInsetVector.top,
                lineContext.getContentInset().right + lineContextInsetVector.right,
                lineContext.getContentInset().bottom + lineContextInsetVector.bottom
        ));

        setupYGrid();

        // The widest label sets maximumLabelWidth, which setupYLabels uses to right-align all
        // labels against the same edge.
        float labelsWidth = 0;
        for (int i = 0; i < lineContext.yDividers.size(); i++) {
            labelsWidth = Math.max(lineContext.yDividers.get(i).textSize.getWidth(), labelsWidth);
        }

        lineContext.maximumLabelWidth = labelsWidth;

        labelsWidth += yAxis.labelToAxisMargin;

        float leftSpacing = 0;
        if (yAxis.isAxisEnabled()) {
            // account spacing for y-labels only when the axis is enabled
            leftSpacing = labelsWidth;
        }

        RectF contentInset = new RectF(lineContext.getChartContentInset());
        contentInset.left += leftSpacing;
        lineContext.setChartContentInset(contentInset);

        float contentWidth = bounds.width();
        // width of the scrollable film; grows beyond the view when entries don't fit
        float minimumPlotWidth = contentWidth;

        float entryScaleX = 1f;
        // Example: a minimum x gap of 2 and 40px spacing give 20px per unit. For x range 0..100
        // the needed width is 2000px; if the content frame is 300px wide, the film becomes left
        // inset + 2000 + right inset. For range 0..10 the needed width is 200px, which fits, so
        // the scale stretches to 300 / 10 = 30px per unit.
        if (lineContext.chartMinimumDeltaX > 0) {
            // pixels per data unit so that the closest entries are minimumEntrySpacing apart
            entryScaleX = minimumEntrySpacing / (float) lineContext.chartMinimumDeltaX;
            double diffX = lineContext.chartMaximumX - lineContext.chartMinimumX;

            // content width needed to keep minimumEntrySpacing between entries
            float minContentWidth = (float) (minimumEntrySpacing * diffX / lineContext.chartMinimumDeltaX);

            // use full content frame if content width is smaller than content frame
            if (minContentWidth < lineContext.chartContentFrame.width()) {
                // entries fit: stretch the scale to fill the content frame
                entryScaleX = lineContext.chartContentFrame.width() / (float) diffX;
            } else {
                // entries don't fit: widen the film including the left and right insets
                minimumPlotWidth = lineContext.chartContentInset.left + minContentWidth + lineContext.chartContentInset.right;
            }

        }
        lineContext.entryScaleX = entryScaleX;

        // The film is never narrower than the view frame, so the content never scrolls when
        // entries fit.
        minimumPlotWidth = Math.max(minimumPlotWidth, lineContext.getFrame().width());
        SizeF filmSize = new SizeF(minimumPlotWidth, lineContext.getFrame().height());
        lineContext.setFilmFrame(new RectF(0, 0, filmSize.getWidth(), filmSize.getHeight()));
        // Rounded up so the scroll range covers the fractional film width.
        setHorizontalContentSize((int) Math.ceil(filmSize.getWidth()));

        // setupYLabels must follow the final inset because grid lines start at the content frame's
        // left edge, which includes the label width.
        setupYLabels();
        setupLines();
    }

    /**
     * calculate for animation view
     */
    @Override
    void calculateForAnimation() {
        super.calculateForAnimation();

        ChartLineView.ChartContext lineContext = lineContext();

        RectF chartContentFrame = lineContext.chartContentFrame;
        // Left edge of the content frame, where a single-entry continuous line begins.
        float leftSpacing = chartContentFrame.left;
        // Origin for x positions: the content left edge, or its horizontal centre when the largest
        // data set holds one entry.
        float originLeft = leftMarginAdjusted();

        List<DataSetContainer> dataSetContainers = lineContext.dataSetContainers;

        for (int i = 0; i < dataSetContainers.size(); i++) {
            DataSetContainer dataSetContainer = dataSetContainers.get(i);

            for (int k = 0; k < dataSetContainer.entries.size(); k++) {
                EntryContainer entryContainer = dataSetContainer.entries.get(k);
                ChartLineView.Entry entry = entryContainer.entry;
                double progress = entryContainer.progress;

                // PREPARING puts every point at startValue. ANIMATING blends linearly from
                // startValue to the target by the coordinator's progress. STOPPED, or no
                // animation, keeps the target. Example: startValue 0.5, target 0.9 and progress
                // 0.25 give 0.5 + 0.4 * 0.25 = 0.6.
                if (animationCoordinator.animation != null) {
                    switch (animationCoordinator.status) {
                        case PREPARING:
                            progress = animationCoordinator.animation.startValue;
                            break;
                        case ANIMATING:
                            progress = animationCoordinator.animation.startValue +
                                (progress - animationCoordinator.animation.startValue) * animationCoordinator.progress;
                            break;
                        case STOPPED:
                            break;
                    }
                }

                // A descending x axis mirrors positions by measuring from the maximum. Example:
                // with range 0..10, x = 3 maps to 3 ascending and 7 descending.
                double xValue = entry.xValue - lineContext.chartMinimumX;
                if (!xAxis.ascending) {
                    xValue = lineContext.chartMaximumX - entry.xValue;
                }
                float x = originLeft + (float) xValue * lineContext.entryScaleX;
                // Progress 1 maps to the content top and 0 to the bottom. Example: top 20, height
                // 200 and progress 0.6 give y = 20 + 0.4 * 200 = 100.
                float y = chartContentFrame.top + (float) (1 - progress) * chartContentFrame.height();
                entryContainer.x = x;
                entryContainer.y = y;
            }
        }

        for (int k = 0; k < dataSetContainers.size(); k++) {
            DataSetContainer dataSetContainer = dataSetContainers.get(k);
            Path path = null;
            Path closedPath = null;

            if (dataSetContainer.entries.size() > 0) {
                List<PointF> points = new ArrayList<>();

                // special case where dataSet contains only one entry => we draw a line through the chart content frame
                if (dataSetContainer.entries.size() == 1 && isContinous) {
                    EntryContainer entryContainer = dataSetContainer.entries.get(0);
                    points.add(new PointF(leftSpacing, entryContainer.y));
                    points.add(new PointF(chartContentFrame.right, entryContainer.y));
                } else {
                    for (int i = 0; i < dataSetContainer.entries.size(); i++) {
                        EntryContainer entryContainer = dataSetContainer.entries.get(i);
                        points.add(new PointF(entryContainer.x, entryContainer.y));
                    }
                }

                if (points.size() > 0) {
                    PathResult pathResult = new PathResult();
                    if (lineAppeareance == LineAppeareance.STRAIGHT) {
                        createStraightPath(points, pathResult);
                    } else if (lineAppeareance == LineAppeareance.CURVED) {
                        createCurvedPath(points, pathResult);
                    }
                    path = pathResult.path;
                    closedPath = pathResult.closedPath;
                }
            }
            dataSetContainer.path = path;
            dataSetContainer.closedPath = closedPath;
        }
    }

    @Override
    void invalidateForAnimation() {
        // Positions and paths have just changed, so the content view must redraw to show the new
        // frame.
        super.invalidateForAnimation();
        contentView.invalidate();
    }

    void updateLabelPaints() {
        yLabelPaint.setTypeface(yAxis.textTypeFace);
        yLabelPaint.setTextSize(yAxis.textSize);
    }

    /**
     * The y axis chooses n spacers for the content height, giving n + 1 rows evenly spaced from
     * top to bottom. Example: min 0, max 100, n = 4, ascending gives labels 100, 75, 50, 25 and 0
     * from top down. When n is 0 a single row is placed at the top.
     */
    void setupYGrid() {
        ChartLineView.ChartContext lineContext = lineContext();

        Paint.FontMetrics metrics = yLabelPaint.getFontMetrics();
        float textHeight = metrics.bottom - metrics.top;

        float contentHeight = lineContext.chartContentFrame.height();
        int n = yAxis.numberOfGridSpacers(contentHeight);
        int dividerCount = n + 1;

        List<DividerY> yDividers = new ArrayList<>();

        double range = lineContext.chartMaximumY - lineContext.chartMinimumY;
        for (int i = 0; i < dividerCount; i++) {
            double progress = 0;
            if (n > 0) {
                progress = (double) i / (double) n;
            }

            double yPercentage = progress;
            if (yAxis.ascending) {
                yPercentage = 1 - progress;
            }

            float y = lineContext.chartContentInset.top + Math.round(contentHeight * progress);
            double dividerValue = lineContext.chartMinimumY + yPercentage * range;

            // A non-null value from the formatter listener wins; otherwise, or when no listener is
            // set, the generic axis formatter is used.
            String formattedValue = null;
            if (formatterListener != null) {
                formattedValue = formatterListener.formattedValue(this, dividerValue);
            }
            if (formattedValue == null) {
                formattedValue = genericAxisFormattedValue(dividerValue);
            }

            // Width is measured per label, but every label gets the same full font height from the
            // metrics.
            float textWidth = yLabelPaint.measureText(formattedValue);

            DividerY dividerY = new DividerY();
            dividerY.progress = progress;
            dividerY.y = y;
            dividerY.formattedValue = formattedValue;
            dividerY.textSize = new SizeF(textWidth, textHeight);
            yDividers.add(dividerY);
        }

        lineContext.yDividers = yDividers;
    }

    /**
     * Each grid line runs from the chart content's left edge to the full frame width. Labels are
     * right-aligned by starting at the content left plus the widest label width minus their own
     * width. The baseline is shifted by -(descent + ascent) / 2, and since ascent is negative this
     * centres the text vertically on the row.
     */
    void setupYLabels() {
        ChartLineView.ChartContext lineContext = lineContext();

        Paint.FontMetrics metrics = yLabelPaint.getFontMetrics();

        for (int i = 0; i < lineContext.yDividers.size(); i++) {
            float y;
            DividerY dividerY = lineContext.yDividers.get(i);
            y = dividerY.y;
            float labelStartX = lineContext.chartContentFrame.left;
            float labelEndX = lineContext.getFrame().width();

            float textPositionX = lineContext.getContentFrame().left + lineContext.maximumLabelWidth - dividerY.textSize.getWidth();

            PointF textPoint = new PointF(textPositionX,
                y - (metrics.descent + metrics.ascent) / 2f);

            dividerY.startPoint = new PointF(labelStartX, y);
            dividerY.endPoint = new PointF(labelEndX, y);

            dividerY.textOrigin = textPoint;
        }

    }

    void setupDataSets() {
        ChartLineView.ChartContext lineContext = lineContext();

        List<DataSetContainer> containers = new ArrayList<>();

        for (int k = 0; k < dataSets.size(); k++) {
            // Casts throw ClassCastException if a data set or entry is not the ChartLineView type,
            // which createDataSet and createEntry supply.
            ChartLineView.DataSet dataSet = (ChartLineView.DataSet) dataSets.get(k);
            List<ChartView.Entry> entries = dataSet.getEntries();

            List<EntryContainer> entryContainers = new ArrayList<>();

            for (int i = 0; i < entries.size(); i++) {
                ChartLineView.Entry entry = (ChartLineView.Entry) entries.get(i);

                EntryContainer entryContainer = new EntryContainer();
                entryContainer.entry = entry;
                entryContainers.add(entryContainer);
            }

            DataSetContainer container = new DataSetContainer();
            container.dataSet = dataSet;
            container.entries = entryContainers;
            containers.add(container);
        }

        lineContext.dataSetContainers = containers;
    }

    /**
     * Normalizes each entry's y into the content range, for example min 0, max 50, y 20 gives 0.4.
     * A descending axis flips this to 0.6.
     */
    void setupLines() {
        ChartLineView.ChartContext lineContext = lineContext();

        for (int k = 0; k < lineContext.dataSetContainers.size(); k++) {
            DataSetContainer dataSetContainer = lineContext.dataSetContainers.get(k);

            for (int i = 0; i < dataSetContainer.entries.size(); i++) {
                EntryContainer entryContainer = dataSetContainer.entries.get(i);
                ChartLineView.Entry entry = entryContainer.entry;

                double progress = (entry.yValue - lineContext.chartMinimumY) /
                    (lineContext.chartMaximumY - lineContext.chartMinimumY);

                if (!yAxis.ascending) {
                    progress = 1 - progress;
                }

                entryContainer.progress = progress;
            }
        }
    }

    float leftMarginAdjusted() {
        ChartLineView.ChartContext lineContext = lineContext();
        RectF contentFrame = lineContext.chartContentFrame;

        float leftMargin = contentFrame.left;

        if (context.maximumEntriesCount == 1) {
            leftMargin = contentFrame.left + contentFrame.width() / 2f;
        }

        return leftMargin;
    }

    /**
     * Needs at least one point. closedPath rises from the content bottom under the first point,
     * follows the line, drops to the bottom under the last point and closes, giving the area under
     * the line for the gradient fill.
     */
    void createStraightPath(List<PointF> points, PathResult pathResult) {
        ChartLineView.ChartContext lineContext = lineContext();
        RectF chartContentFrame = lineContext.chartContentFrame;
        float chartContentBottom = chartContentFrame.bottom;

        PointF firstPoint = points.get(0);
        PointF lastPoint = points.get(points.size() - 1);

        Path path = new Path();
        Path closedPath = new Path();
        closedPath.moveTo(firstPoint.x, chartContentBottom);
        closedPath.lineTo(firstPoint.x, firstPoint.y);
        path.moveTo(firstPoint.x, firstPoint.y);
        for (int i = 1; i < points.size(); i++) {
            PointF pointValue = points.get(i);
            path.lineTo(pointValue.x, pointValue.y);
            closedPath.lineTo(pointValue.x, pointValue.y);
        }

        closedPath.lineTo(lastPoint.x, chartContentBottom);
        closedPath.lineTo(firstPoint.x, chartContentBottom);
        closedPath.close();

        pathResult.path = path;
        pathResult.closedPath = closedPath;
    }

    /**
     * Create curve path with appropriate tension and control points for continuity.
     */
    void createCurvedPath(List<PointF> points, PathResult pathResult) {
        // Both paths share the same cubic segments, so the fill edge matches the stroked curve
        // exactly.
        ChartLineView.ChartContext lineContext = lineContext();
        RectF chartContentFrame = lineContext.chartContentFrame;
        float chartContentBottom = chartContentFrame.bottom;

        PointF firstPoint = points.get(0);
        PointF lastPoint = points.get(points.size() - 1);

        Path path = new Path();
        Path closedPath = new Path();
        closedPath.moveTo(firstPoint.x, chartContentBottom);
        closedPath.lineTo(firstPoint.x, firstPoint.y);
        path.moveTo(firstPoint.x, firstPoint.y);

        List<CurveSegment> controlPoints = controlPoints(points);
        for (int i = 1; i < points.size(); i++) {
            CurveSegment controlPointPair = controlPoints.get(i - 1);
            PointF pointValue = points.get(i);
            path.cubicTo(
                controlPointPair.controlPoint1.x, controlPointPair.controlPoint1.y,
                controlPointPair.controlPoint2.x, controlPointPair.controlPoint2.y,
                pointValue.x, pointValue.y
            );
            closedPath.cubicTo(
                controlPointPair.controlPoint1.x, controlPointPair.controlPoint1.y,
                controlPointPair.controlPoint2.x, controlPointPair.controlPoint2.y,
                pointValue.x, pointValue.y
            );
        }

        closedPath.lineTo(lastPoint.x, chartContentBottom);
        closedPath.lineTo(firstPoint.x, chartContentBottom);
        closedPath.close();

        pathResult.path = path;
        pathResult.closedPath = closedPath;
    }

    /**
     * Each segment first gets control points 30% in from each end along its chord. Example: (0,0)
     * to (100,50) gives cp1 (30,15) and cp2 (70,35). At each interior point both neighbouring
     * control points are then replaced by the average of themselves and the other's reflection
     * through that point. This makes them mirror images, so the curve's tangent is continuous
     * there.
     */
    List<CurveSegment> controlPoints(List<PointF> points) {
        List<CurveSegment> controlPoints = new ArrayList<>();
        float tension = 0.3f;

        for (int i = 1; i < points.size(); i++) {
            PointF prev = points.get(i - 1);
            PointF current = points.get(i);

            PointF cp1 = new PointF(prev.x + (current.x - prev.x) * tension, prev.y + (current.y - prev.y) * tension);
            PointF cp2 = new PointF(current.x - (current.x - prev.x) * tension, current.y - (current.y - prev.y) * tension);
            CurveSegment segment = new CurveSegment();
            segment.controlPoint1 = cp1;
            segment.controlPoint2 = cp2;
            controlPoints.add(segment);
        }

        // smooth the joins by averaging each control point with the mirror of its neighbour
        for (int j = 1; j < points.size() - 1; j++) {
            PointF cp2a = controlPoints.get(j - 1).controlPoint2;
            PointF cp1b = controlPoints.get(j).controlPoint1;

            PointF mirrored1 = new PointF(2 * points.get(j).x - cp2a.x, 2 * points.get(j).y - cp2a.y);
            PointF mirrored2 = new PointF(2 * points.get(j).x - cp1b.x, 2 * points.get(j).y - cp1b.y);

            controlPoints.get(j).controlPoint1 = new PointF((mirrored1.x + cp1b.x) / 2, (mirrored1.y + cp1b.y) / 2);
            controlPoints.get(j - 1).controlPoint2 = new PointF((mirrored2.x + cp2a.x) / 2, (mirrored2.y + cp2a.y) / 2);
        }
        return controlPoints;
    }

    /**
     * Every row uses gridColor except the last, bottom row, which uses delimiterColor.
     */
    void drawYGrid(Canvas canvas) {
        ChartLineView.ChartContext lineContext = lineContext();

        dividerPaint.setStrokeWidth(yAxis.gridLineWidth);

        int count = lineContext.yDividers.size();
        for (int i = 0; i < count; i++) {

            int color = yAxis.gridColor;
            if (i == count - 1) {
                color = yAxis.delimiterColor;
            }
            dividerPaint.setColor(color);

            DividerY dividerY = lineContext.yDividers.get(i);

            canvas.drawLine(dividerY.startPoint.x, dividerY.startPoint.y, dividerY.endPoint.x, dividerY.endPoint.y, dividerPaint);
        }
    }

    /**
     * Relies on textOrigin from setupYLabels, so calculateForDraw must have run before drawing.
     */
    void drawYLabels(Canvas canvas) {
        ChartLineView.ChartContext lineContext = lineContext();

        yLabelPaint.setColor(yAxis.textColor);
        for (int i = 0; i < lineContext.yDividers.size(); i++) {
            DividerY dividerY = lineContext.yDividers.get(i);

            canvas.drawText(dividerY.formattedValue, dividerY.textOrigin.x, dividerY.textOrigin.y, yLabelPaint);
        }
    }

    /**
     * The gradient runs vertically from the film top to gradientEndY of its height, at the film's
     * horizontal centre. The fill is drawn before the stroke so the line stays on top of its own
     * shading.
     */
    void drawLines(Canvas canvas) {
        linePaint.setStrokeWidth(lineWidth);

        ChartLineView.ChartContext lineContext = lineContext();
        List<DataSetContainer> dataSetContainers = lineContext.dataSetContainers;


        for (int i = 0; i < dataSetContainers.size(); i++) {
            DataSetContainer dataSetContainer = dataSetContainers.get(i);
            ChartLineView.DataSet dataSet = dataSetContainer.dataSet;

            if (dataSetContainer.entries.size() > 0) {
                float startX = lineContext.getFilmFrame().left + lineContext.getFilmFrame().width() / 2f;
                float startY = lineContext.getFilmFrame().top;
                float stopX = startX;
                float stopY = startY + lineContext.getFilmFrame().height() * dataSet.gradientEndY;

                LinearGradient gradient = new LinearGradient(startX, startY, stopX, stopY, dataSet.gradientStartColor, dataSet.gradientEndColor, Shader.TileMode.CLAMP);
                fillPaint.setShader(gradient);
                canvas.drawPath(dataSetContainer.closedPath, fillPaint);

                linePaint.setColor(dataSet.tintColor);
                canvas.drawPath(dataSetContainer.path, linePaint);
            }
        }
    }

    /**
     * The grid is drawn as background, lines as content and labels as foreground, so labels paint
     * over lines and grid.
     */
    @Override
    void drawChartContent(Canvas canvas) {
        super.drawChartContent(canvas);
        drawLines(canvas);
    }

    @Override
    void drawChartBackground(Canvas canvas) {
        super.drawChartBackground(canvas);
        drawYGrid(canvas);
    }

    @Override
    void drawChartForeground(Canvas canvas) {
        super.drawChartForeground(canvas);
        drawYLabels(canvas);
    }

    public DataSet createDataSet() {
        return new DataSet();
    }
}
