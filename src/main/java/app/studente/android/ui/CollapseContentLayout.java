/*
 * Makes itself as tall as the full natural height of its first child, whatever height its parent
 * offers, and places that child at its top-left corner. Other children are neither measured nor
 * placed. CollapseLayout reads this height as the expanded size while clipping the view to a
 * smaller animated height.
 */
package app.studente.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CollapseContentLayout extends ViewGroup {
    public CollapseContentLayout(Context context) {
        super(context);
    }

    public CollapseContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapseContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CollapseContentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        // The result of this default measure is overwritten by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int hSize = 0;

        // The first child is measured with an unspecified height, so it takes its full content height
        int n = this.getChildCount();
        if (n > 0) {
            View child = this.getChildAt(0);
            if (child.getVisibility() != GONE) {
                // A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the child reports
                // its full content height rather than the space offered.
                this.measureChild(child, widthMeasureSpec, 0);
                hSize = child.getMeasuredHeight();
            }
        }

        // The width is taken from the spec size; the height is 0 when there is no child or the
        // first child is GONE.
        this.setMeasuredDimension(wSize, hSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = this.getChildCount();
        if (n > 0) {
            View child = this.getChildAt(0);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
