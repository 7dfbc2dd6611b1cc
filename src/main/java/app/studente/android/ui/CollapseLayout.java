/*
 * Animates its own height between a fixed compact height and the full height of its
 * CollapseContentLayout child. onFinishInflate binds the first child and sets a 100 dp compact
 * height. toggle flips the expanded flag and either drives the layout height with a 200 ms
 * ValueAnimator or sets it at once. After an expand, the height returns to WRAP_CONTENT so later
 * content changes resize the view. Because the content child always measures at full height, its
 * height is the expand target while this view clips it.
 */
package app.studente.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CollapseLayout extends FrameLayout {
    private boolean expanded = false;
    private int compactHeight;

    CollapseContentLayout contentLayout;
    ValueAnimator animator;

    public CollapseLayout(Context context) {
        super(context);

        this.commonInit();
    }

    public CollapseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public CollapseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public CollapseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        // Content taller than the current animated height is clipped instead of drawn outside the
        // bounds.
        this.setClipChildren(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The first child must be a CollapseContentLayout, or the cast throws. contentLayout is
        // set only after inflation, so toggle on a view built in code finds it null.
        this.contentLayout = (CollapseContentLayout)this.getChildAt(0);
        this.setCompactHeight(Math.round(CollapseLayout.dpToPx(100)));
    }

    public void setCompactHeight(int height) {
        this.compactHeight = height;
    }
    public int getCompactHeight() {
        return this.compactHeight;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void toggle(boolean animated) {
        boolean oldState = this.expanded;
        boolean newState = !oldState;

        this.expanded = newState;

        // CollapseContentLayout always measures at full height, so this is the expanded size even
        // while collapsed.
        int currentHeight = this.contentLayout.getHeight();

        int endHeight = this.compactHeight;
        int startHeight = currentHeight;

        // Expand
        if (oldState == false) {
            int tmp = endHeight;
            endHeight = startHeight;
            startHeight = tmp;
        }

        // Stop animation in middle, if simultaneous
        if (this.animator != null && this.animator.isRunning()) {
            // Toggling mid-animation starts from the current value. If a collapse is at 550 px
            // when toggled again, the expand runs 550 to 800 with no jump.
            this.animator.pause();
            startHeight = (Integer)this.animator.getAnimatedValue();
        }

        if (animated) {
            this.animator = ValueAnimator.ofInt(startHeight, endHeight);
            CollapseLayout layout = this;
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int h = (Integer) valueAnimator.getAnimatedValue();
                    layout.getLayoutParams().height = h;
                    layout.requestLayout();
                }
            });
            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (oldState == false) {
                        // Only after an expand is the fixed pixel height replaced by WRAP_CONTENT;
                        // a collapse keeps the compact height.
                        layout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        layout.requestLayout();
                    }
                }
            });
            this.animator.setDuration(200);
            this.animator.start();
        }
        else {
            ViewGroup.LayoutParams param = this.getLayoutParams();
            // Without animation an expand goes straight to WRAP_CONTENT and a collapse to the
            // compact height.
            param.height = oldState == false ? LayoutParams.WRAP_CONTENT : endHeight;
            this.requestLayout();
        }
    }

    /**
     * Uses the system display metrics; at density 2.0, 100 dp gives 200 px.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }
}
