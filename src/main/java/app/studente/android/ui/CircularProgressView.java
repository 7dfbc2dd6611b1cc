/*
 * Draws a circular progress ring. A translucent full circle is the track, and over it an arc
 * starts at the top and runs clockwise for a length set by progress, stroked with a sweep gradient
 * from startColor to endColor. Each setter and onSizeChanged funnel into didChange. didChange
 * recomputes the inset rectangle, radius, sweep angle and gradient rotation from size, stroke
 * width and progress, and onDraw paints those cached values.
 */
package app.studente.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.util.Utility;

public class CircularProgressView extends FrameLayout {
    int fillColor;
    float strokeWidth;

    int startColor;
    int endColor;

    /**
     * Always kept within 0 to 1 by setProgress.
     */
    float progress; // 0-1
    /**
     * Sweep of the arc in degrees, derived in didChange.
     */
    float endAngle;

    /**
     * View bounds. The 100 by 100 placeholder lets didChange run in the constructor before the
     * first layout supplies a real size.
     */
    RectF mRect;
    RectF mInnerRect;

    PointF circleCenter;
    float circleRadius;

    Paint mPaintProgress;
    Paint mPaintFill;

    public CircularProgressView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public CircularProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public CircularProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public CircularProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        // ViewGroups skip onDraw by default; without this the ring would never be painted.
        this.setWillNotDraw(false);
        this.strokeWidth = 0;
        this.progress = 0;
        this.endAngle = 0;
        this.mRect = new RectF(0, 0, 100, 100);
        this.startColor = Color.WHITE;
        this.endColor = Color.BLACK;

        this.mPaintProgress = new Paint();
        this.mPaintProgress.setAntiAlias(true);
        this.mPaintProgress.setStyle(Paint.Style.STROKE);
        this.mPaintProgress.setStrokeCap(Paint.Cap.ROUND);

        this.mPaintFill = new Paint();
        this.mPaintFill.setAntiAlias(true);
        this.mPaintFill.setStyle(Paint.Style.STROKE);

        // 0.30 times 255 is 76.5, which rounds to an alpha of 77.
        int intAlpha = (int)Math.round(0.30 * 255);
        this.setFillColor(Color.argb(intAlpha, 200, 200, 200));

        float initialWidth = Utility.dpToPx(6);
        this.setStrokeWidth(initialWidth);

        this.setProgress(1);

        this.didChange();
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        this.mPaintFill.setColor(this.fillColor);
        this.invalidate();
    }

    public void setStartColor(int color) {
        this.startColor = color;
        this.didChange();
        this.invalidate();
    }

    public void setEndColor(int color) {
        this.endColor = color;
        this.didChange();
        this.invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.mPaintProgress.setStrokeWidth(this.strokeWidth);
        this.mPaintFill.setStrokeWidth(this.strokeWidth);
        this.didChange();
        this.invalidate();
    }

    public void setProgress(float progress) {
        // For example 1.4 becomes 1 and -0.2 becomes 0.
        this.progress = Math.min(Math.max(0, progress), 1);
        this.didChange();
        this.invalidate();
    }

    /**
     * Worked example: a 100 px view with stroke 10 gives padding 5, inner rect 5 to 95 and radius
     * 45. Since asin(5/50) is about 5.74 degrees, full progress sweeps 360 minus 11.48, about
     * 348.5 degrees. Center and offset use the width only, so both assume a square view.
     */
    void didChange() {
        float w = this.mRect.width();
        float w_2 = w / 2.0f;

        float padding = this.strokeWidth / 2.0f;

        this.mInnerRect = new RectF(padding, padding, this.mRect.width() - padding, this.mRect.height() - padding);
        this.circleRadius = this.mInnerRect.width() / 2.0f;
        this.circleCenter = new PointF(this.mInnerRect.left + this.circleRadius, this.mInnerRect.top + this.circleRadius);

        PointF center = new PointF(w_2, w_2);

        // Angle taken by the rounded stroke cap, so the arc ends don't overlap at full progress
        float offsetAngle = (float)Math.toDegrees(Math.asin((padding) / w_2));

        this.endAngle = this.progress * (360.0f - 2 * offsetAngle);

        Matrix matrix = new Matrix();
        // A SweepGradient starts at 3 o'clock. Rotating it back by 90 degrees plus the cap offset
        // puts its start just behind the arc's first rounded cap, so the arc begins on startColor.
        matrix.postRotate(-(offsetAngle + 90.0f), center.x, center.y);

        Shader shader = new SweepGradient(center.x, center.y, this.startColor, this.endColor);
        shader.setLocalMatrix(matrix);
        this.mPaintProgress.setShader(shader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.mRect = new RectF(0, 0, w, h);
        this.didChange();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(
            this.circleCenter.x, this.circleCenter.y, this.circleRadius,
            this.mPaintFill
        );

        // Starts at 12 o'clock, -90 degrees, and sweeps clockwise by endAngle; useCenter false
        // draws only the ring segment.
        canvas.drawArc(
                this.mInnerRect,
                -90.0f, this.endAngle, false,
                this.mPaintProgress
        );
    }
}
