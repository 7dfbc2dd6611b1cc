package app.studente.android.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Scrolls its content view (the first child) horizontally and vertically at once. The content size
 * is set in code and gives both the child's size and the scroll range. A tap reaches the children;
 * a drag past the touch slop is taken over and scrolls, unless a child has called
 * requestDisallowInterceptTouchEvent, in which case ViewGroup skips onInterceptTouchEvent for the
 * rest of that gesture.
 */
public class PanScrollView extends FrameLayout {

    public interface OnScrollListener {
        void onScroll(PanScrollView view);
    }

    private OnScrollListener onScrollListener;
    private Size contentSize = new Size(0, 0);

    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;

    private boolean isDragging = false;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private PointF lastTouch = new PointF();

    public PanScrollView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public PanScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public PanScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public PanScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        this.scroller = new OverScroller(getContext());

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    /**
     * Sizes the content view to exactly this many px, whatever the size of this view. A smaller
     * content can leave the offset past the new end, so the offset is clamped again.
     */
    public void setContentSize(Size size) {
        this.contentSize = size;

        View contentView = this.getChildAt(0);
        if (contentView != null) {
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = size.getWidth();
            params.height = size.getHeight();
            contentView.setLayoutParams(params);
        }

        this.scrollTo(this.getScrollX(), this.getScrollY());
    }

    /**
     * (0, 0) until setContentSize is called.
     */
    public Size contentSize() {
        return this.contentSize;
    }

    /**
     * How far the content is scrolled, from (0, 0) up to the content size minus the visible size.
     */
    public PointF contentOffset() {
        return new PointF(this.getScrollX(), this.getScrollY());
    }

    int maximumScrollX() {
        int visibleWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        return Math.max(0, this.contentSize.getWidth() - visibleWidth);
    }

    int maximumScrollY() {
        int visibleHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        return Math.max(0, this.contentSize.getHeight() - visibleHeight);
    }

    boolean canScroll() {
        return this.maximumScrollX() > 0 || this.maximumScrollY() > 0;
    }

    /**
     * Every scroll, by drag, fling or code, goes through here and stays inside the content. For
     * example with a 1000 px wide content in a 400 px view, x is kept between 0 and 600.
     */
    @Override
    public void scrollTo(int x, int y) {
        int clampedX = Math.min(Math.max(0, x), this.maximumScrollX());
        int clampedY = Math.min(Math.max(0, y), this.maximumScrollY());
        super.scrollTo(clampedX, clampedY);
    }

    /**
     * Called by View only when the offset really changed.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (this.onScrollListener != null) {
            this.onScrollListener.onScroll(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A larger view has a shorter scroll range.
        this.scrollTo(this.getScrollX(), this.getScrollY());
    }

    /**
     * Takes the gesture over once it moves past the slop along an axis that can scroll. A touch
     * during a fling stops the fling and keeps the gesture here, so it is not taken for a tap.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.activePointerId = event.getPointerId(0);
                this.lastTouch.set(event.getX(), event.getY());
                this.resetVelocityTracker();
                this.velocityTracker.addMovement(event);
                this.isDragging = !this.scroller.isFinished();
                this.scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = event.findPointerIndex(this.activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (!this.isDragging && this.passesTouchSlop(x, y)) {
                    this.startDrag(x, y);
                }
                if (this.velocityTracker != null) {
                    this.velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                this.onSecondaryPointerUp(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.endDrag();
                break;
        }
        return this.isDragging;
    }

    /**
     * Reached when no child took the touch, or after onInterceptTouchEvent took the gesture over.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!this.canScroll()) {
                    // Nothing to scroll: the touch is left to the views behind.
                    return false;
                }
                this.scroller.abortAnimation();
                this.activePointerId = event.getPointerId(0);
                this.lastTouch.set(event.getX(), event.getY());
                this.velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest finger leads the drag from here on.
                int index = event.getActionIndex();
                this.activePointerId = event.getPointerId(index);
                this.lastTouch.set(event.getX(index), event.getY(index));
                this.velocityTracker.addMovement(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                this.velocityTracker.addMovement(event);
                int pointerIndex = event.findPointerIndex(this.activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (!this.isDragging && this.passesTouchSlop(x, y)) {
                    this.startDrag(x, y);
                }
                if (this.isDragging) {
                    // Moving the finger left moves the content left, i.e. scrolls right.
                    int dx = Math.round(this.lastTouch.x - x);
                    int dy = Math.round(this.lastTouch.y - y);
                    this.lastTouch.set(x, y);
                    this.scrollBy(dx, dy);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                this.velocityTracker.addMovement(event);
                this.onSecondaryPointerUp(event);
                break;
            case MotionEvent.ACTION_UP:
                this.velocityTracker.addMovement(event);
                if (this.isDragging) {
                    this.velocityTracker.computeCurrentVelocity(1000, this.maximumFlingVelocity);
                    int velocityX = (int) -this.velocityTracker.getXVelocity(this.activePointerId);
                    int velocityY = (int) -this.velocityTracker.getYVelocity(this.activePointerId);
                    if (Math.abs(velocityX) > this.minimumFlingVelocity || Math.abs(velocityY) > this.minimumFlingVelocity) {
                        this.fling(velocityX, velocityY);
                    }
                }
                this.endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.endDrag();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            this.postInvalidateOnAnimation();
        }
    }

    void fling(int velocityX, int velocityY) {
        this.scroller.fling(this.getScrollX(), this.getScrollY(), velocityX, velocityY,
                0, this.maximumScrollX(), 0, this.maximumScrollY());
        this.postInvalidateOnAnimation();
    }

    /**
     * Only an axis with something to scroll counts, so a vertical drag in a view that scrolls
     * only horizontally stays with the children and the parents.
     */
    boolean passesTouchSlop(float x, float y) {
        boolean horizontal = this.maximumScrollX() > 0 && Math.abs(x - this.lastTouch.x) > this.touchSlop;
        boolean vertical = this.maximumScrollY() > 0 && Math.abs(y - this.lastTouch.y) > this.touchSlop;
        return horizontal || vertical;
    }

    /**
     * The drag starts from the current point, so the content does not jump by the slop.
     */
    void startDrag(float x, float y) {
        this.isDragging = true;
        this.lastTouch.set(x, y);
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    void endDrag() {
        this.isDragging = false;
        this.activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    void resetVelocityTracker() {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        } else {
            this.velocityTracker.clear();
        }
    }

    /**
     * When the leading finger lifts, another finger still down takes over.
     */
    void onSecondaryPointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        if (event.getPointerId(pointerIndex) == this.activePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.activePointerId = event.getPointerId(newPointerIndex);
            this.lastTouch.set(event.getX(newPointerIndex), event.getY(newPointerIndex));
            if (this.velocityTracker != null) {
                this.velocityTracker.clear();
            }
        }
    }
}
