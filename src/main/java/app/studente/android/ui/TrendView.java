/*
 * Draws a trend arrow whose direction comes from setType and whose colour comes from setArrowTint;
 * both setters invalidate so the next onDraw repaints. The paint and path are made once in
 * commonInit and reused, with the path rebuilt from the current size on every draw.
 */
package app.studente.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.util.Utility;

/**
 * An arrow that points up for a positive trend, down for a negative one and right for a neutral
 * one, stroked in the arrow tint.
 */
public class TrendView extends View {

    public enum Type { NEUTRAL, POSITIVE, NEGATIVE }

    Type type = Type.NEUTRAL;
    Paint mPaint;
    Path mPath;

    public TrendView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public TrendView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public TrendView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public TrendView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Gray until setArrowTint is called.
        this.mPaint.setColor(Color.GRAY);
        this.mPath = new Path();
    }

    /**
     * A null type matches neither rotation branch in onDraw, so it draws like NEUTRAL.
     */
    public void setType(Type type) {
        this.type = type;
        this.invalidate();
    }

    public void setArrowTint(int color) {
        this.mPaint.setColor(color);
        this.invalidate();
    }

    /**
     * With wrap_content the arrow takes 24 x 24 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(Utility.dpToPx(24));
        int width = this.getPaddingLeft() + size + this.getPaddingRight();
        int height = this.getPaddingTop() + size + this.getPaddingBottom();
        this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The arrow is built pointing right in a square centred in the padded area, then rotated:
     * -90° for up, 90° for down. Its shaft is 70% and its head 50% of the square's side.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        float height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        // The smaller padded side keeps the arrow inside the view, e.g. 30 x 24 px gives a side of
        // 24.
        float side = Math.min(width, height);
        float cx = this.getPaddingLeft() + width / 2f;
        float cy = this.getPaddingTop() + height / 2f;
        // With side 24: half is 8.4 (shaft 16.8 long), head is 6 and the stroke below is 2.4.
        float half = side * 0.35f;
        float head = side * 0.25f;

        // The stroke scales with the view, at 10% of the side.
        this.mPaint.setStrokeWidth(side * 0.1f);

        // The path is reused, so without reset every draw would add another arrow's lines to it.
        this.mPath.reset();
        this.mPath.moveTo(cx - half, cy);
        this.mPath.lineTo(cx + half, cy);
        // moveTo starts a separate stroke for the head, so no line joins the shaft's end to the
        // head's upper tip.
        this.mPath.moveTo(cx + half - head, cy - head);
        this.mPath.lineTo(cx + half, cy);
        this.mPath.lineTo(cx + half - head, cy + head);

        float angle = 0;
        if (this.type == Type.POSITIVE) {
            angle = -90;
        } else if (this.type == Type.NEGATIVE) {
            angle = 90;
        }

        // save and restore keep the rotation from affecting anything drawn later on this canvas.
        canvas.save();
        // Rotating about the centre turns the arrow in place.
        canvas.rotate(angle, cx, cy);
        canvas.drawPath(this.mPath, this.mPaint);
        canvas.restore();
    }
}
