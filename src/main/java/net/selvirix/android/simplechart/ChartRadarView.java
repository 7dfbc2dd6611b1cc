/*
 * Draws a radar chart: each data set becomes a filled, stroked polygon over an n-sided grid, with
 * rotated category labels around the rim and value labels up the vertical axis. dataChanged copies
 * the value range from the stats into a ChartContext and wraps data sets and entries in
 * containers. calculateForDraw sizes and centers the polygon, then calcVertices builds the rim,
 * grid lines, labels and inner dividers. calculateForAnimation reads those vertices, so it depends
 * on calculateForDraw having filled polygonPoints, polygonCenter and polygonRadius. The three draw
 * hooks paint grid, then data sets, then labels from that shared context.
 */
package net.selvirix.android.simplechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChartRadarView extends ChartView {
	// Line and dot properties
	public boolean lineDotEnabled;
	/**
	 * Radius of every entry dot; with half the border width it also becomes a layout margin when
	 * dots are enabled.
	 */
	public float lineDotRadius;
	/**
	 * Stroke width of each data set outline; half of it is reserved as a margin so the outer
	 * stroke is not cut off.
	 */
	public float lineWidth;
	/**
	 * A value of zero or less skips the dot border circle entirely.
	 */
	public float lineDotBorderWidth;
	
	// Specific properties for ChartRadarView
	public Axis xAxis;
	public Axis yAxis;
	/**
	 * Preferred rim label width; calcSafeDeltaRadius shrinks it when a polygon side is too short
	 * to hold it plus both label margins.
	 */
	public float radarPreferredLabelWidth;
	/**
	 * Copied into the context by createContext, so later changes only apply to a newly created
	 * context. Zero sides yields no vertices, no rim labels and a single vertical grid line.
	 */
	public int numberOfSides = 0;
	/**
	 * Label i is placed at vertex i; vertices past the end of this list get empty text. The
	 * context receives this same list object, not a copy.
	 */
	public List<String> labels = new ArrayList<String>();

	
    Paint xLabelPaint;
    Paint yLabelPaint;
    Paint delimiterLinePaint;
    Paint gridLinePaint;

	public ChartRadarView(Context context) {
		super(context);
	}

	public ChartRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartRadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChartRadarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void chartInitialize() {
		super.chartInitialize();
		
		radarPreferredLabelWidth = dpToPx(100);
		
		xLabelPaint = new Paint();
		xLabelPaint.setAntiAlias(true);
		yLabelPaint = new Paint();
		yLabelPaint.setAntiAlias(true);
		
		xAxis = new Axis(getContext());
		xAxis.labelToAxisMargin = dpToPx(10);
		xAxis.labelToLabelMargin = dpToPx(10);
		
		delimiterLinePaint = new Paint();
		delimiterLinePaint.setAntiAlias(true);
		delimiterLinePaint.setStyle(Paint.Style.STROKE);
		
		gridLinePaint = new Paint();
		gridLinePaint.setAntiAlias(true);
		gridLinePaint.setStyle(Paint.Style.STROKE);
		
		yAxis = new Axis(getContext());
		// Stats key whose safe minimum and maximum become the chart's value range in dataChanged.
		yAxis.entryValueKey = "value";
		yAxis.labelToAxisMargin = dpToPx(10);
		
		lineDotEnabled = false;
		lineDotRadius = dpToPx(4);
		lineWidth = dpToPx(2);
		lineDotBorderWidth = dpToPx(2);
	}
	
	@Override
	ChartView.ChartContext createContext() {
		// A radar-specific context, so radarContext can downcast the shared context field.
		ChartContext ctx = new ChartContext();
		
		ctx.numberOfSides = numberOfSides;
		ctx.labels = labels;
		
		return ctx;
	}
	
    public DataSet createDataSet() {
    	return new DataSet();
    }
    
    @Override
    protected List<Axis> axises() {
        return Arrays.asList(xAxis, yAxis);
    }
    
    ChartContext radarContext() {
    	return (ChartContext) context;
    }
	
	@Override
	protected void dataChanged() {
		super.dataChanged();
		
		ChartContext ctx = radarContext();
		
		// This range normalizes entry values to radius fractions and labels the dividers.
		ctx.chartMinimum = ctx.stats.get(yAxis.entryValueKey).safeMinimumValue;
		ctx.chartMaximum = ctx.stats.get(yAxis.entryValueKey).safeMaximumValue;
		
		// Rebuilding the containers drops every previous vertex, path and dot position; they are
		// filled again by calculateForAnimation.
		setupDataSets();
		updateLabelPaints();
	}
	
	void setupDataSets() {
		ChartContext ctx = radarContext();
		List<DataSetContainer> dataSetContainers = new ArrayList<DataSetContainer>();
		
		for (int i=0; i < dataSets.size(); ++i) {
			DataSet dataSet = (DataSet) dataSets.get(i);
			List<ChartView.Entry> entries = dataSet.getEntries();
			List<EntryContainer> entryContainers = new ArrayList<EntryContainer>();
			for (int j=0; j < entries.size(); ++j) {
				Entry entry = (Entry) entries.get(j);
				EntryContainer con = new EntryContainer();
				con.entry = entry;
				entryContainers.add(con);
			}
			
			DataSetContainer container = new DataSetContainer();
			container.dataSet = dataSet;
			container.entries = entryContainers;
			
			dataSetContainers.add(container);
		}
		ctx.dataSetContainers = dataSetContainers;
	}

	@Override
	void invalidateForAnimation() {
		super.invalidateForAnimation();
		// The data polygons are drawn in the content view, so it must redraw on each animation
		// step too.
		contentView.invalidate();
	}
	
	/**
	 * You should call this method when paints' attributes are set (e.g. typeface, font size).
	 */
	void updateLabelPaints() {
		xLabelPaint.setTypeface(xAxis.textTypeFace);
		xLabelPaint.setTextSize(xAxis.textSize);
		
		yLabelPaint.setTypeface(yAxis.textTypeFace);
		yLabelPaint.setTextSize(yAxis.textSize);
	}
	
	@Override
	void calculateForDraw() {
		super.calculateForDraw();
		ChartContext ctx = radarContext();
		
		// Runs first because it sets safeDeltaRadius, used just below, and proposedLabelWidth,
		// used by calcVertices.
		calcSafeDeltaRadius();
		
		Paint.FontMetrics yMetrics = yLabelPaint.getFontMetrics();
		Paint.FontMetrics xMetrics = xLabelPaint.getFontMetrics();
		float xLabelHeight = xMetrics.bottom - xMetrics.top;
		float marginToMin = !yAxis.isAxisEnabled() ? 0 : yMetrics.ascent;
		float marginToMax = !lineDotEnabled ? 0 : lineDotRadius + lineDotBorderWidth/2;
		float marginToSide = xAxis.delimiterLineWidth/2;
		float marginToNearestPolygonLine = lineWidth/2;
		
		// The largest overhang of any stroke or dot at the rim, reserved so none of them spills
		// into the label band.
		float maxMargin = 0;
		maxMargin = Math.max(maxMargin, marginToMin);
		maxMargin = Math.max(maxMargin, marginToMax);
		maxMargin = Math.max(maxMargin, marginToSide);
		maxMargin = Math.max(maxMargin, marginToNearestPolygonLine);
		
		float labelOriginRadius = Math.min(context.getContentFrame().width(), context.getContentFrame().height())/2;
		// Example: a 400x300 frame gives 150; with a 10px label margin, 20px label height, 2px
		// margin and no safe delta, the polygon radius is 150-10-20-2-0 = 118.
		float polygonRadius = labelOriginRadius - xAxis.labelToAxisMargin - xLabelHeight - maxMargin - ctx.safeDeltaRadius;
		// Same example: 150 - 0 - 10 = 140, the middle of the 20px label band.
		float polygonLabelsRadius = Math.min(context.getContentFrame().width(), context.getContentFrame().height())/2 -  ctx.safeDeltaRadius - xLabelHeight/2;
		PointF polygonCenter = new PointF(context.getContentFrame().left + context.getContentFrame().width() / 2, context.getContentFrame().top + context.getContentFrame().height() / 2);
		
		ctx.polygonRadius = polygonRadius;
		ctx.polygonLabelsRadius = polygonLabelsRadius;
		ctx.polygonCenter = polygonCenter;
		
		calcVertices();
	}
	
	@Override
	void calculateForAnimation() {
		super.calculateForAnimation();
		ChartContext ctx = radarContext();
		
		List<DataSetContainer> containers = ctx.dataSetContainers;
		List<PolygonVertex> polygonVertices = ctx.polygonPoints;
		
		for (int i=0; i < containers.size(); ++i) {
			DataSetContainer container = containers.get(i);
			
			List<PolygonVertex> vertices = new ArrayList<PolygonVertex>();
			for (int j=0; j < container.entries.size(); ++j) {
				EntryContainer entryContainer = container.entries.get(j);
				Entry entry = entryContainer.entry;
				// Entries beyond numberOfSides keep this center point and a downward angle, so
				// they collapse onto the center.
				PointF vertexPoint = ctx.polygonCenter;
				float angle = (float)(0.5 * Math.PI);
				double progress = 0;
				
				if (j < polygonVertices.size()) {
					PolygonVertex polygonVertex = polygonVertices.get(j);
					angle = polygonVertex.angle;
					// Example: range 0..50 and value 20 give 0.4; with a descending axis this
					// becomes 0.6.
					double targetProgress = (entry.value - ctx.chartMinimum) / (ctx.chartMaximum - ctx.chartMinimum);
					if (!yAxis.ascending) {
						targetProgress = 1.0 - targetProgress;
					}
					// Interpolates from the animation's start value toward the target: start 0,
					// target 0.4 and coordinator progress 0.5 give 0.2. While preparing, it stays
					// at the start value; any non-animating status snaps to the target.
					if (animationCoordinator.animation != null) {
						progress = animationCoordinator.animation.startValue;
						if (animationCoordinator.status != AnimationCoordinator.Status.PREPARING) {
							if (animationCoordinator.status == AnimationCoordinator.Status.ANIMATING) {
								progress += (targetProgress - progress) * animationCoordinator.progress;
							} else {
								progress = targetProgress;
							}
						}
					} else {
						progress = targetProgress;
					}
					// Same example: radius 118 times 0.4 puts the vertex 47.2px from the center.
					float vertexRadius = (float) (ctx.polygonRadius * progress);
					
					vertexPoint = new PointF((float)(ctx.polygonCenter.x + vertexRadius * Math.cos(angle)), (float)(ctx.polygonCenter.y + vertexRadius * Math.sin(angle)));
				}
				
				PolygonVertex pVte = new PolygonVertex();
				pVte.angle = angle;
				pVte.point = vertexPoint;
				
				entryContainer.vertex = pVte;
				vertices.add(pVte);
				
				entryContainer.progress = progress;
				
				// A separate copy, so the dot center is not the vertex's own PointF.
				PointF center = new PointF(vertexPoint.x, vertexPoint.y);
				float radius = lineDotRadius;
				
				entryContainer.dotCenter = center;
				entryContainer.dotRadius = radius;
			}
			
			// Two or more vertices form a closed polygon, one vertex a spoke from the center, and
			// none leaves the path empty.
			Path path = new Path();
			if (vertices.size() > 1) {
				PolygonVertex firstPVte = vertices.get(0);
				path.moveTo(firstPVte.point.x, firstPVte.point.y);
				for (int k=1; k < vertices.size(); ++k) {
					PolygonVertex pVte = vertices.get(k);
					path.lineTo(pVte.point.x, pVte.point.y);
				}
				path.close();
			} else if (vertices.size() == 1) {
				// Line from center to the vertex of polygon
				path.moveTo(ctx.polygonCenter.x, ctx.polygonCenter.y);
				PolygonVertex pVte = vertices.get(0);
				path.lineTo(pVte.point.x, pVte.point.y);
			}
			
			container.path = path;
		}
	}
	
	@Override
	void drawChartBackground(Canvas canvas) {
		super.drawChartBackground(canvas);
		drawGrid(canvas);
	}
	
	@Override
	void drawChartContent(Canvas canvas) {
		super.drawChartContent(canvas);
		drawDataSets(canvas);
	}
	
	@Override
	void drawChartForeground(Canvas canvas) {
		super.drawChartForeground(canvas);
		
		// Labels are drawn in the foreground so they sit on top of the data polygons.
		drawXLabels(canvas);
		drawYLabels(canvas);
	}
	
	void drawXLabels(Canvas canvas) {
		ChartContext ctx = radarContext();
		
		if (!xAxis.isAxisEnabled()) {
			return;
		}
		
		List<PolygonLabel> polygonLabels = ctx.polygonLabels;
		// Nothing is drawn when there are no sides.
		if (polygonLabels.size() <= 0) {
			return;
		}
		xLabelPaint.setColor(xAxis.textColor);
		
		for (int i=0; i < polygonLabels.size(); ++i) {
			PolygonLabel polygonLabel = polygonLabels.get(i);
			
			// Save and restore keep each label's rotation and clip from leaking into the next
			// label.
			canvas.save();
			
			// Rotates about the label box center so the text runs along the rim; the clip then
			// trims text wider than the box.
			canvas.rotate((float) Math.toDegrees(polygonLabel.angle), polygonLabel.rect.centerX(), polygonLabel.rect.centerY());
			canvas.clipRect(polygonLabel.rect);
			canvas.drawText(polygonLabel.text, polygonLabel.textOrigin.x, polygonLabel.textOrigin.y, xLabelPaint);
			
			canvas.restore();
		}
	}
	
	void drawYLabels(Canvas canvas) {
		ChartContext ctx = radarContext();

		if (!yAxis.isAxisEnabled()) {
			return;
		}
		
		yLabelPaint.setColor(yAxis.textColor);
		
		List<DividerY> dividerYs = ctx.yDividers;
		for (int i=0; i < dividerYs.size(); ++i) {
			DividerY dividerY = dividerYs.get(i);
			
			// Every divider is labeled, including the center and the rim, at the baseline computed
			// in calcVertices.
			canvas.drawText(dividerY.formattedValue, dividerY.textOrigin.x, dividerY.textOrigin.y, yLabelPaint);
		}
	}
	
	void drawGrid(Canvas canvas) {
		ChartContext ctx = radarContext();
		
		// Rim uses the Y axis delimiter style, while calcSafeDeltaRadius budgets the X axis
		// delimiter width as margin.
		delimiterLinePaint.setStrokeWidth(yAxis.delimiterLineWidth);
		delimiterLinePaint.setColor(yAxis.delimiterColor);
		
		gridLinePaint.setStrokeWidth(yAxis.gridLineWidth);
		gridLinePaint.setColor(yAxis.gridColor);
		
		// Draw inner grid paths
		if (yAxis.isAxisEnabled()) {
			// The first and last dividers have no path, so only inner rings are stroked here.
			List<DividerY> dividerYs = ctx.yDividers;
			for (int i=0; i < dividerYs.size(); ++i) {
				DividerY dividerY = dividerYs.get(i);

				if (dividerY.path != null) {
					canvas.drawPath(dividerY.path, gridLinePaint);
				}
			}
		}
		// Draw axis lines
		if (yAxis.isGridEnabled()) {
			// Spokes from the center to each vertex reuse the grid paint.
			List<GridLine> gridLines = ctx.gridLines;
			for (int i=0; i < gridLines.size(); ++i) {
				GridLine gridLine = gridLines.get(i);
				canvas.drawLine(gridLine.startPoint.x, gridLine.startPoint.y, gridLine.endPoint.x, gridLine.endPoint.y, gridLinePaint);
			}
		}
		// Draw outer grid border (shape of polygon)
		canvas.drawPath(ctx.polygonPath, delimiterLinePaint);
	}
	
	void drawDataSets(Canvas canvas) {
		ChartContext ctx = radarContext();
		List<DataSetContainer> containers = ctx.dataSetContainers;
		
		for (int i=0; i < containers.size(); ++i) {
			DataSetContainer container = containers.get(i);
			DataSet dataSet = container.dataSet;
			
			// Empty data sets skip the polygon but still reach the dot loop, which then draws
			// nothing.
			if (container.entries.size() > 0) {
				Paint fillPaint = container.fillPaint;
				Paint strokePaint = container.strokePaint;
				
				fillPaint.setColor(dataSet.fillColor);
				
				strokePaint.setStrokeWidth(lineWidth);
				strokePaint.setColor(dataSet.tintColor);
				
				canvas.drawPath(container.path, fillPaint);
				canvas.drawPath(container.path, strokePaint);
			}

			if (lineDotEnabled) {
				for (int j=0; j < container.entries.size(); ++j) {
					EntryContainer entryContainer = container.entries.get(j);
					
					Paint fillPaint = entryContainer.dotFillPaint;
					Paint strokePaint = entryContainer.dotStrokePaint;

					// Dot fill comes from lineDotColor, falling back to the tint color.
					fillPaint.setColor(dataSet.lineDotColor());
					
					canvas.drawCircle(entryContainer.dotCenter.x, entryContainer.dotCenter.y, entryContainer.dotRadius, fillPaint);
					if (lineDotBorderWidth > 0) {
						strokePaint.setStrokeWidth(lineDotBorderWidth);
						strokePaint.setColor(dataSet.lineDotBorderColor);
						canvas.drawCircle(entryContainer.dotCenter.x, entryContainer.dotCenter.y, entryContainer.dotRadius, strokePaint);
					}
				}
			}
		}
	}
	
	/**
	 * Starting radian is -Math.PI/2.
	 * All place dependant stuff should be done in this method. 
	 * Vertices means the vertices of the polygon in the chart canvas.
	 * Labels means labels of the polygon of the labels canvas.
	 * Polygon points means the vertices which form the polygon.
	 * Polygon path means the path formed by the polygon points.
	 * Y dividers means the inner polygons and value labels along the Y axis.
	 */
	void calcVertices() {
		ChartContext ctx = radarContext();
		
		int sides = ctx.numberOfSides;
		float rawRadius = ctx.polygonRadius;
		float labelRadius = ctx.polygonLabelsRadius;
		PointF center = ctx.polygonCenter;
		
		List<PolygonLabel> polygonLabels = new ArrayList<PolygonLabel>();
		
		// Angles start at -PI/2, the top of the view; since screen y grows downward, later
		// vertices run clockwise.
		List<PolygonVertex> polygonVertices = polygonVerticesWith(rawRadius, sides, center, (float)(-0.5 * Math.PI));
		
		Paint.FontMetrics yMetrics = yLabelPaint.getFontMetrics();
		Paint.FontMetrics xMetrics = xLabelPaint.getFontMetrics();
		float xLabelHeight = xMetrics.bottom - xMetrics.top;
		float proposedLabelWidth = ctx.proposedLabelWidth;
		
		// Locate all x labels and their bound rects
		for (int i=0; i < polygonVertices.size(); ++i) {
			PolygonVertex pVte = polygonVertices.get(i);
			float angle = pVte.angle;
			String text = "";
			if (i < ctx.labels.size()) {
				text = ctx.labels.get(i);
			}
			
			// Caps the label box at the width chosen in calcSafeDeltaRadius; shorter text gets a
			// tighter box.
			float labelWidth = Math.min(proposedLabelWidth, xLabelPaint.measureText(text));
			// FIXME: Maybe 1/2 of the length of label is not always better than 1/2
			// of the original label width.
			PointF textOrigin = new PointF((float)(center.x + labelRadius * Math.cos(angle) - labelWidth/2), (float)(center.y + labelRadius * Math.sin(angle)) - (xMetrics.descent + xMetrics.ascent)/2);
			// Top-left of the label box, centered on the same ring point and xLabelHeight tall.
			PointF pointOnRadiusStart = new PointF((float)(center.x + labelRadius * Math.cos(angle) - labelWidth/2), (float)(center.y + labelRadius * Math.sin(angle)) - xLabelHeight/2);
			
			// Turns the text tangent to the ring; for the lower half of the screen it turns the
			// other way so text is not upside down. Example: the top vertex at -PI/2 rotates by 0.
			float rotateAngle = (float) (angle + 0.5 * Math.PI);
			if (Math.sin(-angle) < 0) {
				rotateAngle = (float) (angle - 0.5 * Math.PI);
			}
			
			PolygonLabel pLab = new PolygonLabel();
			pLab.rect = new RectF(pointOnRadiusStart.x, pointOnRadiusStart.y, pointOnRadiusStart.x + labelWidth, pointOnRadiusStart.y + xLabelHeight);
			pLab.textOrigin = textOrigin;
			pLab.angle = rotateAngle;
			pLab.text = text;
			
			polygonLabels.add(pLab);
		}
		// Rim vertices are stored here for calculateForAnimation, which places entry i at the
		// angle of vertex i.
		ctx.polygonPoints = polygonVertices;
		ctx.polygonLabels = polygonLabels;
		ctx.polygonPath = pathFromVertices(polygonVertices);
		
		// Generate dividers on Y axis of the chart
		List<DividerY> dividersY = new ArrayList<DividerY>();
		float maxRadius = ctx.polygonRadius;
		// One more divider than spacers, spanning center to rim: 4 spacers give progress 0, 0.25,
		// 0.5, 0.75 and 1.
		int numberOfSpacers = yAxis.numberOfGridSpacers(maxRadius) + 1;
		double valueRange = ctx.chartMaximum - ctx.chartMinimum;
		for (int i=0; i < numberOfSpacers; ++i) {
			double partialProgress = 0;
			// A single divider stays at progress 0 instead of dividing by zero.
			if (numberOfSpacers - 1 > 0) {
				partialProgress = (double)i / (numberOfSpacers - 1);
			}
			double progress = partialProgress;
			float radius = (float) (maxRadius * progress);
			// A descending axis flips only the label value; ring radii stay ordered from the
			// center outward.
			if (!yAxis.ascending) {
				partialProgress = 1.0 - partialProgress;
			}
			// Value labels sit on the vertical axis above the center, at the ring's radius.
			float yInverted = center.y - radius;
			DividerY divY = new DividerY();
			// The innermost and outermost dividers get no path.
			if (i > 0 && i < numberOfSpacers - 1) {
				divY.vertices = polygonVerticesWith(radius, sides, center, (float)(-0.5 * Math.PI));
				divY.path = pathFromVertices(divY.vertices);
			}
			// Example: range 0..100 at progress 0.25 gives 25, or 75 when descending.
			double value = ctx.chartMinimum + partialProgress * valueRange;
			String formattedText = null;
			// A listener result wins; a null result or no listener falls back to the generic
			// formatting.
			if (formatterListener != null) {
				formattedText = formatterListener.formattedValue(this, value);
			}
			if (formattedText == null) {
				formattedText = genericAxisFormattedValue(value);
			}
			PointF textOrigin = new PointF(center.x + yAxis.labelToAxisMargin, (float) (yInverted - (yMetrics.descent + yMetrics.ascent)/2));
			divY.progress = progress;
			divY.radius = radius;
			divY.formattedValue = formattedText;
			divY.textOrigin = textOrigin;
			
			dividersY.add(divY);
		}
		ctx.yDividers = dividersY;
		
		// Generate grid lines from center to polygon vertices
		List<GridLine> gridLines = new ArrayList<ChartRadarView.GridLine>();
		// Each spoke shares the center PointF and the vertex PointF rather than copying them.
		if (polygonVertices.size() > 0) {
			for (int i=0; i < polygonVertices.size(); ++i) {
				PolygonVertex pVte = polygonVertices.get(i);
				GridLine gline = new GridLine();
				gline.startPoint = center;
				gline.endPoint = pVte.point;
				gridLines.add(gline);
			}
		} else {
			GridLine gline = new GridLine();
			gline.startPoint = center;
			// With zero sides a single spoke points straight up to the polygon radius.
			gline.endPoint = new PointF(center.x, center.y - ctx.polygonRadius);
			gridLines.add(gline);
		}
		ctx.gridLines = gridLines;
	}
	
	/**
	 * An empty list yields an empty path; otherwise the path closes back to the first vertex.
	 */
	Path pathFromVertices(List<PolygonVertex> polygonVertices) {
		Path path = new Path();
		if (polygonVertices.size() > 0) {
			PolygonVertex firstPVte = polygonVertices.get(0);
			path.moveTo(firstPVte.point.x, firstPVte.point.y);
			for (int k=1; k < polygonVertices.size(); ++k) {
				PolygonVertex pVte = polygonVertices.get(k);
				path.lineTo(pVte.point.x, pVte.point.y);
			}
			path.close();
		}
		return path;
	}
	
	/**
	 * Better remove this method and use less brute force methods and formulas to
	 * extend the base radius to its max allowed value in the content frame. 
	 */
	void calcSafeDeltaRadius() {
		ChartContext ctx = radarContext();
		
		int sides = ctx.numberOfSides;
		// Estimates how far label bands, laid across each vertex of a polygon at the full
		// half-frame radius, would cross the frame edges; the largest crossing is later subtracted
		// from the radius.
		float baseRadius = Math.min(context.getContentFrame().width(), context.getContentFrame().height()) / 2;
		float baseStartRadian = (float) (-0.5 * Math.PI);
		float centerX = context.getContentFrame().left + context.getContentFrame().width() / 2;
		float centerY = context.getContentFrame().top + context.getContentFrame().height() / 2;
		PointF centerPoint = new PointF(centerX, centerY);
		float width = context.getContentFrame().width();
		float height = context.getContentFrame().height();
		
		// Example: radius 150 and 4 sides give 2*150*tan(PI/4) = 300. Clamping to at least 2 sides
		// keeps PI/count defined for 0 or 1 side.
		float sideLength = (float) (2 * baseRadius * Math.tan(Math.PI / Math.max(sides, 2)));
		float proposedLabelWidth = radarPreferredLabelWidth + 2 * xAxis.labelToLabelMargin;
		float axisWidth = radarPreferredLabelWidth;
		// Example: preferred 100 plus two 10px margins is 120, not over 300, so labels keep width
		// 100 and each band spans 120. Were the side shorter, labels would shrink to the side
		// minus both margins.
		if (proposedLabelWidth > sideLength) {
			axisWidth = sideLength - 2 * xAxis.labelToLabelMargin;
		} else {
			axisWidth = radarPreferredLabelWidth;
			sideLength = proposedLabelWidth;
		}
		
		ctx.proposedLabelWidth = axisWidth;
		
		float maxViolation = 0;
		
		List<PolygonVertex> vertices = polygonVerticesWith(baseRadius, sides, centerPoint, baseStartRadian);
		for (int i=0; i < vertices.size(); ++i) {
			PolygonVertex pVte = vertices.get(i);
			// Direction a quarter turn back from the vertex angle; the absolute values make each
			// band run between two points offset by plus and minus half the band length.
			float angle = (float) (pVte.angle - 0.5 * Math.PI);
			float tempX = (float)(sideLength/2 * Math.abs(Math.cos(angle))) ;
			float tempY = (float)(sideLength/2 * Math.abs(Math.sin(angle)));
			PointF pStart = new PointF(pVte.point.x + tempX, pVte.point.y + tempY);
			PointF pEnd = new PointF(pVte.point.x - tempX, pVte.point.y - tempY);
			List<PointF> violPoints = Arrays.asList(pStart, pEnd);
			for (int j=0; j < violPoints.size(); ++j) {
				PointF point = violPoints.get(j);
				// Each band end is checked against 0 and the frame's width and height; only the
				// single largest crossing is kept.
				if (point.x < 0) {
					maxViolation = Math.max(maxViolation, -point.x);
				}
				if (point.y < 0) {
					maxViolation = Math.max(maxViolation, -point.y);
				}
				if (point.x > width) {
					maxViolation = Math.max(maxViolation, point.x - width);
				}
				if (point.y > height) {
					maxViolation = Math.max(maxViolation, point.y - height);
				}
			}
		}
		
		ctx.safeDeltaRadius = maxViolation;
	}
	
	/**
	 * Evenly spaced vertices on a circle; a count of zero or less returns an empty list. Example:
	 * count 4 from -PI/2 gives angles -PI/2, 0, PI/2 and PI.
	 */
	List<PolygonVertex> polygonVerticesWith(float fromRadius, int count, PointF center, float startRadian) {
		List<PolygonVertex> vertices = new ArrayList<PolygonVertex>();
		for (int i=0; i < count; ++i) {
			float angle = (float) (i * 2*Math.PI / count + startRadian);
			PointF point = new PointF((float)(center.x + fromRadius * Math.cos(angle)), (float)(center.y + fromRadius * Math.sin(angle)));
			PolygonVertex pVte = new PolygonVertex();
			pVte.point = point;
			pVte.angle = angle;
			vertices.add(pVte);
		}
		return vertices;
	}

	/**
	 * Shared state between the calculation passes and the draw hooks; each pass replaces the lists
	 * it owns rather than editing them.
	 */
	static class ChartContext extends ChartView.ChartContext {
    	// Value range and layout inputs
    	double chartMinimum;
    	double chartMaximum;
    	int numberOfSides;
    	List<String> labels = new ArrayList<String>(); 
    	
    	// Properties for drawing
    	List<DividerY> yDividers = new ArrayList<ChartRadarView.DividerY>();
    	List<DataSetContainer> dataSetContainers = new ArrayList<ChartRadarView.DataSetContainer>();
    	List<GridLine> gridLines = new ArrayList<ChartRadarView.GridLine>();
    	/**
    	 * Radius of the outer polygon in pixels, after label, margin and safe-delta deductions.
    	 */
    	float polygonRadius;
    	float polygonLabelsRadius;
    	List<PolygonVertex> polygonPoints = new ArrayList<PolygonVertex>();
    	Path polygonPath;
    	List<PolygonLabel> polygonLabels = new ArrayList<PolygonLabel>();
    	/**
    	 * Largest frame overshoot found by calcSafeDeltaRadius, in pixels.
    	 */
    	float safeDeltaRadius;
    	/**
    	 * Label box width limit chosen by calcSafeDeltaRadius.
    	 */
    	float proposedLabelWidth;
    	PointF polygonCenter = new PointF();
    }
	
	public static class DataSet extends ChartView.DataSet {
		/**
		 * Light grey at 15% opacity: 255 times 0.15 rounds to an alpha of 38.
		 */
		public int fillColor = Color.argb((int) Math.round(255 * 0.15), 180, 180, 180);
		public Integer customLineBorderColor = null; // null means using tint color
		public int lineDotBorderColor = Color.WHITE;

		public Entry createEntry() {
			return new Entry();
		}

		/**
		 * Returns customLineBorderColor when set, else the data set tint color.
		 */
		public int lineDotColor() {
			if (customLineBorderColor != null) {
		          return customLineBorderColor;
		    }
		    return tintColor;
		}
	}
	
	public static class Entry extends ChartView.Entry {
		/**
		 * Raw value, normalized against the chart range to get the vertex radius.
		 */
		public double value;
	}
	
	/**
	 * Per-refresh wrapper pairing a data set with its entry containers, its current path and its
	 * own paints.
	 */
	private static class DataSetContainer {
		DataSet dataSet;
		List<EntryContainer> entries;
		Path path;
		Paint strokePaint;
		Paint fillPaint;
		
		public DataSetContainer() {
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
		}
	}
	
	/**
	 * Per-entry layout: vertex, radius fraction and dot geometry, filled by calculateForAnimation.
	 */
	private static class EntryContainer {
        Entry entry;
        PolygonVertex vertex;
        double progress;

        PointF dotCenter = new PointF();
        float dotRadius = 0;
        Paint dotStrokePaint;
        Paint dotFillPaint;
        
        public EntryContainer() {
        	dotFillPaint = new Paint();
        	dotFillPaint.setAntiAlias(true);
            
            dotStrokePaint = new Paint();
            dotStrokePaint.setAntiAlias(true);
            dotStrokePaint.setStyle(Paint.Style.STROKE);
        }
	}
	
	/**
	 * Label box, baseline origin and rotation in radians, computed by calcVertices.
	 */
	static class PolygonLabel {
		RectF rect;
		PointF textOrigin;
		float angle;
		String text;
	}
	
	static class PolygonVertex {
		PointF point = new PointF();
		/**
		 * Angle of the vertex in radians, measured from the positive x axis with y pointing down.
		 */
		float angle;
	}
	
	static class GridLine {
		PointF startPoint;
		PointF endPoint;
	}
	
	/**
	 * One value ring: vertices and path exist only for inner rings; radius is in pixels and
	 * progress is its fraction of the polygon radius.
	 */
	static class DividerY {
		List<PolygonVertex> vertices = new ArrayList<PolygonVertex>();
		Path path = null;
		double progress;
		double radius;
		PointF textOrigin;
		String formattedValue;
	}
}
