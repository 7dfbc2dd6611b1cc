package app.studente.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.util.Utility;

/**
 * Three circles in a row; the first activeCircles are filled with the colour of that priority
 * (1 low, 2 medium, 3 high) and the others with a neutral fill.
 */
public class PriorityView extends View {
    static final int NUMBER_OF_CIRCLES = 3;

    int activeCircles = 0;
    Paint mPaint;

    public PriorityView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public PriorityView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public PriorityView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public PriorityView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Clamped to 0..3, e.g. 5 fills all three circles.
     */
    public void setActiveCircles(int activeCircles) {
        this.activeCircles = Math.min(Math.max(0, activeCircles), NUMBER_OF_CIRCLES);
        this.invalidate();
    }

    int activeColor() {
        int resId;
        if (this.activeCircles >= 3) {
            resId = R.color.priorityHigh;
        } else if (this.activeCircles == 2) {
            resId = R.color.priorityMedium;
        } else {
            resId = R.color.priorityLow;
        }
        return getContext().getColor(resId);
    }

    /**
     * With wrap_content the circles are 8 dp wide with 4 dp between them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = Math.round(Utility.dpToPx(8));
        int spacing = Math.round(Utility.dpToPx(4));
        int width = this.getPaddingLeft() + NUMBER_OF_CIRCLES * diameter + (NUMBER_OF_CIRCLES - 1) * spacing + this.getPaddingRight();
        int height = this.getPaddingTop() + diameter + this.getPaddingBottom();
        this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The gap between circles is half a diameter, so the row is 4 diameters wide; it is centred
     * in the padded area and sized to fit both its width and height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        float height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        float diameter = Math.min(height, width / 4f);
        float radius = diameter / 2f;
        float spacing = diameter / 2f;
        float rowWidth = NUMBER_OF_CIRCLES * diameter + (NUMBER_OF_CIRCLES - 1) * spacing;
        float startX = this.getPaddingLeft() + (width - rowWidth) / 2f;
        float cy = this.getPaddingTop() + height / 2f;

        int activeColor = this.activeColor();
        int inactiveColor = getContext().getColor(R.color.fill3);
        for (int i = 0; i < NUMBER_OF_CIRCLES; i++) {
            this.mPaint.setColor(i < this.activeCircles ? activeColor : inactiveColor);
            float cx = startX + radius + i * (diameter + spacing);
            canvas.drawCircle(cx, cy, radius, this.mPaint);
        }
    }
}
