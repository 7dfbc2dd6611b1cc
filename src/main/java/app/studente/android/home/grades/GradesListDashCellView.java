/*
 * A table cell that cannot be selected and shows one horizontally scrolling row of three round
 * tiles: an average number, goal progress and a trend. ContentView inflates the row, builds the
 * tiles and adds them to the scroll container, giving every tile except the last an end margin.
 * Each tile extends CircularView, which draws an oval backdrop and then asks the subclass for an
 * inner layout through layoutId() and binds it through init(), all during construction. During
 * layout the cell copies the table's adjusted left and right margins into the scroll view's
 * padding.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.ui.CircularProgressView;
import app.studente.android.ui.TrendView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selvirix.android.tableview.view.TableCellView;

public class GradesListDashCellView extends TableCellView {
    public GradesListDashCellView(View itemView) {
        super(itemView);
    }

    @Override
    public void init() {
        super.init();
        setAllowSelection(false);
        // An empty Rect has all four sides at 0, so the cell's own content margins are zeroed; the
        // horizontal inset is applied in layout() instead.
        setCustomContentMargins(new Rect());
    }

    @Override
    public void layout() {
        super.layout();

        // The table's adjusted margins become left and right padding of the scroll view, so the
        // inset sits inside the scrolling area; top and bottom padding stay 0.
        Rect marginRect = tableView.getAdjustedContentMargins();
        // The cast assumes the cell's static view was built as this class's ContentView; any other
        // view type throws ClassCastException here.
        ContentView contentView = (ContentView) staticView;
        contentView.scrollView.setPadding(marginRect.left, 0, marginRect.right, 0);
    }

    /**
     * Content of the cell: the scroll view, its tile container and public handles to the three
     * tiles, all set up in commonInit.
     */
    public static class ContentView extends FrameLayout {
        public HorizontalScrollView scrollView;
        ViewGroup scrollViewContainer;

        public NumberView numberView;
        public ProgressView progressView;
        public TrendViewContainer trendViewContainer;
        /**
         * Tiles in display order; the empty list from the initializer is replaced in commonInit.
         */
        private List<CircularView> views = new ArrayList<>();

        public ContentView(@NonNull Context context) {
            super(context);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        /**
         * Every constructor calls this. Inflating with this as the root attaches the layout's
         * children directly, so the findViewById calls resolve right away.
         */
        void commonInit() {
            LayoutInflater.from(getContext()).inflate(R.layout.grades_list_dash_content, this);
            scrollView = findViewById(R.id.scrollView);
            scrollViewContainer = findViewById(R.id.scrollViewContainer);

            // Each tile inflates and binds its inner layout inside its own constructor, so only
            // the subtitle is set here.
            numberView = new NumberView(getContext());
            numberView.setSubtitle(getResources().getString(R.string.dash_average));

            progressView = new ProgressView(getContext());
            progressView.setSubtitle(getResources().getString(R.string.dash_goal));

            trendViewContainer = new TrendViewContainer(getContext());
            trendViewContainer.setSubtitle(getResources().getString(R.string.dash_trend));

            // Fixed-size list whose order is both the order tiles are added and the order that
            // decides which tile is last.
            views = Arrays.asList(numberView, progressView, trendViewContainer);

            for (int i = 0; i < views.size(); i++) {
                CircularView view = views.get(i);
                scrollViewContainer.addView(view);

                // The last item gets no trailing margin
                int margin = getResources().getDimensionPixelSize(R.dimen.grade_dash_margin);
                // With three tiles, i = 0 and i = 1 get grade_dash_margin and i = 2 gets 0,
                // because size() - 1 is 2.
                int endMargin = i < views.size() - 1 ? margin : 0;

                // addView has already given the tile params generated by the container, and this
                // cast needs them to be MarginLayoutParams; setting them back makes the new end
                // margin take effect.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.setMarginEnd(endMargin);
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Base for the round tiles: an oval container with a subtitle, into which each subclass
     * inflates and binds its own content.
     */
    public static class CircularView extends FrameLayout {
        ViewGroup containerView;
        TextView subtitleTextView;

        public CircularView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public CircularView(@NonNull Context context) {
            super(context);
            commonInit();
        }

        public CircularView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public CircularView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            // The subtitle is looked up before the subclass layout is inflated, so no inner view
            // with the same id exists yet when textView is resolved.
            LayoutInflater.from(getContext()).inflate(R.layout.grades_dash_circular, this);
            containerView = findViewById(R.id.containerView);
            subtitleTextView = findViewById(R.id.textView);

            // An oval drawable filled with fill4 forms the round backdrop behind each tile's
            // content.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(getContext().getColor(R.color.fill4));
            containerView.setBackground(background);

            // Subclasses supply the inner layout and bind its views
            LayoutInflater.from(getContext()).inflate(layoutId(), containerView);
            // This runs inside the superclass constructor, before the subclass's field
            // initializers and constructor body. Fields assigned in init must therefore have no
            // initializers of their own, or they would be reset afterwards.
            init(containerView);
        }

        /**
         * Each tile overrides this to name its inner layout; the base returns 0.
         */
        int layoutId() {
            return 0;
        }

        /**
         * Hook that receives containerView after the inner layout is inflated into it; the base
         * does nothing.
         */
        void init(View view) {

        }

        void setSubtitle(String text) {
            subtitleTextView.setText(text);
        }
    }

    /**
     * A tile whose inner layout holds a single TextView, bound as gradeTextView.
     */
    public static class NumberView extends CircularView {
        TextView gradeTextView;

        public NumberView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public NumberView(@NonNull Context context) {
            super(context);
        }

        public NumberView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public NumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        int layoutId() {
            return R.layout.grades_dash_number;
        }

        @Override
        void init(View view) {
            super.init(view);
            // The lookup is scoped to the container passed in, because the subtitle was already
            // found under R.id.textView from the whole view.
            gradeTextView = view.findViewById(R.id.textView);
        }
    }

    /**
     * A tile that hosts a CircularProgressView from its inner layout.
     */
    public static class ProgressView extends CircularView {
        CircularProgressView progressView;

        public ProgressView(@NonNull Context context) {
            super(context);
        }

        public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        int layoutId() {
            return R.layout.grades_dash_progress;
        }

        @Override
        void init(View view) {
            super.init(view);
            progressView = view.findViewById(R.id.progressView);
            // The progress fill uses fill2, drawn over the fill4 oval set by the base class.
            progressView.setFillColor(getContext().getColor(R.color.fill2));
        }
    }

    /**
     * A tile that hosts a TrendView from its inner layout.
     */
    public static class TrendViewContainer extends CircularView {
        TrendView trendView;

        public TrendViewContainer(@NonNull Context context) {
            super(context);
        }

        public TrendViewContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public TrendViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public TrendViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        int layoutId() {
            return R.layout.grades_dash_trend;
        }

        @Override
        void init(View view) {
            super.init(view);
            trendView = view.findViewById(R.id.trendView);
        }
    }
}
