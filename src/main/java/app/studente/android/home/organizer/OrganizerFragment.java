/*
 * Shows a horizontally scrolling bar chart of days computed by OrganizerCalculator, with the bar
 * under a fixed center indicator acting as the selected day, and a draggable panel holding a table
 * with that day's overview, imminent tasks and scheduled tasks. A Firestore MultipleListener over
 * three queries calls refresh on every callback. refresh asks the calculator for the days and, if
 * no newer refresh has started, replaces items, rebinds the chart and rebuilds the table sections.
 * When a chart scroll comes to rest, currentIndex is set to the snapped position and the sections
 * are rebuilt. MyDataSource reads the shared sections list whenever the table reloads. The panel's
 * touch handling moves it by translationY and settles it with spring animations.
 */
package app.studente.android.home.organizer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Category;
import app.studente.android.firebase.model.FirTaskUser;
import app.studente.android.firebase.model.Subject;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.OrganizerCalculator;
import app.studente.android.util.Utility;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selvirix.android.tableview.StickyHeader;
import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.StickyHeaderView;
import net.selvirix.android.tableview.view.TableCellView;

public class OrganizerFragment extends Fragment {
    ViewGroup viewContainer;
    View root;
    ViewGroup chartContainer;

    View barIndicator;
    RecyclerView chartReyclerView;

    ViewGroup suggestionContainer;
    TextView suggestionTextView;

    LinearLayoutManager layoutManager;
    LinearSnapHelper snapHelper;
    /**
     * Days from the latest refresh whose request was still current, replaced as a whole. Chart
     * adapter positions and currentIndex both index into this list.
     */
    List<OrganizerCalculator.Day> items = new ArrayList<>();

    PanelViewHolder panelViewHolder;


    MultipleListener multipleListener;
    OrganizerCalculator calculator;
    /**
     * Token of the newest refresh. A completion only applies its results while this still holds
     * the token that request captured.
     */
    AsyncRequestID requestID;

    TableView tableView;

    /**
     * Position snapped at the last scroll callback, or null when no view is snapped or the
     * position is outside items. It lets onScrolled update the label only when the snapped day
     * changes.
     */
    Integer snapLastPosition = null;
    /**
     * Index into items of the day the table shows. It changes only when a scroll comes to rest on
     * a valid position, so after a refresh it can point past a shorter list.
     */
    int currentIndex = 0;

    /**
     * Sections the table shows, rebuilt by reloadTableSelection and read by MyDataSource on every
     * reload.
     */
    List<TableSection> sections = new ArrayList<>();

    /**
     * Chart sizes in pixels, computed in setupChart and used by ChartAdapter and adjustLeftPadding
     * so that cells, bars and the indicator line up.
     */
    int chartCellWidth;
    int chartBarMargin;
    int chartBarWidth;
    int chartTextViewHeight;

    Paint chartLabelPaint;
    ChartAdapter chartAdapter;

    long suggestionAnimationDuration;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_organizer, container, false);
        viewContainer = root.findViewById(R.id.viewContainer);
        chartContainer = root.findViewById(R.id.chartContainer);
        barIndicator = root.findViewById(R.id.barIndicator);
        suggestionContainer = root.findViewById(R.id.suggestionContainer);
        suggestionTextView = root.findViewById(R.id.suggestionTextView);
        tableView = root.findViewById(R.id.tableView);
        chartReyclerView = root.findViewById(R.id.chartReyclerView);
        // Must come after root is assigned, because PanelViewHolder's field initializers look up
        // its views from root.
        panelViewHolder = new PanelViewHolder();

        calculator = new OrganizerCalculator();
        calculator.setLimitDays(30);

        // The suggestion label starts fully transparent and GONE. The scroll listener shows it
        // only while the chart is dragged.
        suggestionContainer.setAlpha(0f);
        suggestionContainer.setVisibility(View.GONE);

        // setupChart runs before createFirListener so that chartAdapter exists before any refresh
        // result arrives. setupTable installs the data source while sections is still empty.
        setupChart();
        setupTable();
        createFirListener();
        return root;
    }


    /**
     * Bottom panel that the user drags up over the chart. Its resting translationY is 0 when
     * collapsed and -snapDistance when expanded, and the chart fades as the panel rises.
     */
    class PanelViewHolder{
        VelocityTracker mVelocityTracker;
        float startY = 0;
        float startTranslation;

        SpringAnimation currentAnimation;

        /**
         * Chart height read at each ACTION_DOWN, so a change in layout between gestures is picked
         * up. It is both the expanded translation and the scale for the chart fade.
         */
        float snapDistance;
        /**
         * Multiplies the release velocity (px/s) into an extra projected distance. A 1000 px/s
         * upward fling counts as 180 px of extra travel.
         */
        float velocityFactor = 0.18f;

        boolean expanded = false;

        /**
         * Field initializers run before the constructor body, so root must already be inflated
         * when this object is created.
         */
        ViewGroup panelContainer = root.findViewById(R.id.panelContainer);
        ViewGroup panelInnerContainer = root.findViewById(R.id.panelInnerContainer);
        View panelSensibleArea = root.findViewById(R.id.panelSensibleArea);
        View panelHandler = root.findViewById(R.id.panelHandler);
        ConstraintLayout panelConstraintLayout = root.findViewById(R.id.panelConstraintLayout);


        public PanelViewHolder() {
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rounded rectangle extends cornerRadius below the view's height. Its
                    // bottom corners therefore fall outside the view, and with clipping enabled
                    // only the top corners show as rounded.
                    int cornerRadius = getResources().getDimensionPixelSize(R.dimen.organizer_panel_corner);
                    outline.setRoundRect(0,
                            0,
                            view.getWidth(),
                            view.getHeight() + cornerRadius,
                            cornerRadius);
                }
            };
            this.panelInnerContainer.setOutlineProvider(viewOutlineProvider);
            this.panelInnerContainer.setClipToOutline(true);

            float cardElevation = Utility.pxToDp(getContext().getResources().getDimension(R.dimen.elevated_container_overlay));
            MaterialShapeDrawable materialShapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(getContext(), cardElevation);
            this.panelInnerContainer.setBackground(materialShapeDrawable);


            // All touches on this area reach handleTouch, which returns true for every action, so
            // the area consumes the whole gesture.
            this.panelSensibleArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return handleTouch(event);
                }
            });
        }


        /**
         * Collapsed layout: a clone of the current constraints with height 0 (match constraint)
         * and the bottom tied to the parent's bottom, so the panel fills from its top constraint
         * down to the parent.
         */
        ConstraintSet baseConstraintSet() {
            ConstraintSet cts = new ConstraintSet();
            cts.clone(this.panelConstraintLayout);
            cts.constrainHeight(R.id.panelContainer, 0);
            cts.clear(R.id.panelContainer, ConstraintSet.BOTTOM);
            cts.connect(R.id.panelContainer, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            return cts;
        }


        /**
         * Moves the panel with the finger relative to where the gesture began. On release it
         * springs to expanded or collapsed depending on distance plus fling; on cancel it jumps
         * back to the state it was in.
         */
        public boolean handleTouch(MotionEvent me) {
            int action = me.getAction();

            // Computed before the action is known. On ACTION_DOWN it uses the previous gesture's
            // startY, but that branch never reads it.
            float offset = me.getRawY() - this.startY;

            if (action == MotionEvent.ACTION_DOWN){
                // Cancelling a running spring lets the new drag start from its current
                // translation. A cancelled collapse spring skips its end listener's work, because
                // this branch reapplies the full-height set anyway.
                if (this.currentAnimation != null) this.currentAnimation.cancel();
                this.startTranslation = this.panelContainer.getTranslationY();
                this.mVelocityTracker = VelocityTracker.obtain();
                this.mVelocityTracker.addMovement(me);
                this.snapDistance = chartContainer.getHeight();
                this.startY = me.getRawY();

                // When collapsed, the panel is given the full container height with its bottom
                // unconstrained. This lets it slide up by translation without being clipped. The
                // collapse end listener, or a cancel while collapsed, restores the base set.
                if (!expanded){
                    int maxHeight = viewContainer.getHeight();
                    ConstraintSet cts = this.baseConstraintSet();
                    cts.clear(R.id.panelContainer, ConstraintSet.BOTTOM);
                    cts.constrainHeight(R.id.panelContainer, maxHeight);
                    cts.applyTo(this.panelConstraintLayout);
                }

            }
            else if (action == MotionEvent.ACTION_MOVE){
                // The tracker reads the event's local coordinates. Shifting them by the raw offset
                // adds the finger's travel since ACTION_DOWN to what it measures.
                me.offsetLocation(0, offset);
                this.mVelocityTracker.addMovement(me);

                float newTranslation = this.startTranslation + offset;

                // Fade fraction of the chart: 0 at rest, 1 once the panel has risen 60% of
                // snapDistance. With snapDistance 400 and translation -120 it is 120/240 = 0.5, so
                // the chart alpha is 0.5. Dragging downward gives a negative value, which is
                // clamped to 0.
                float alpha = Math.min(Math.max(0, - newTranslation/(this.snapDistance * 0.60f)), 1f);
                chartContainer.setAlpha(1f - alpha);

                // Translation is not clamped here; on release the spring brings the panel back to
                // one of the two resting positions.
                this.panelContainer.setTranslationY(newTranslation);
            }
            else if (action == MotionEvent.ACTION_UP){
                me.offsetLocation(0, offset);
                this.mVelocityTracker.addMovement(me);

                float newTranslation = this.panelContainer.getTranslationY();
                // Units of 1000 give pixels per second. Upward motion is negative, which is why
                // both terms in diff are negated.
                this.mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = this.mVelocityTracker.getYVelocity();
                // Upward distance plus projected fling. At translation -150 with velocity -1000
                // px/s, diff = 150 + 0.18 * 1000 = 330.
                float diff = (- newTranslation - (this.velocityFactor * velocity));
                // The snap threshold is half the chart height, capped at 200dp, so on a tall chart
                // a shorter drag is enough.
                float limit = Math.min(snapDistance/2, Utility.dpToPx(200));

                // From collapsed, the panel needs diff > limit to expand. From expanded, it stays
                // expanded only while diff > snapDistance - limit. For example, with snapDistance
                // 1000 and limit 400, it opens past 400 but closes once dragged down more than 400
                // from fully open.
                if (diff > (expanded ? (this.snapDistance - limit) : limit)){
                    //snap to expanded
                    expanded = true;
                    // Springs to -snapDistance, starting with the fling velocity so that the
                    // motion continues without a jump.
                    SpringAnimation animation = new SpringAnimation(this.panelContainer, DynamicAnimation.TRANSLATION_Y, - this.snapDistance);
                    animation.setStartVelocity(velocity);
                    animation.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
                    animation.getSpring().setStiffness(1500);
                    animation.start();

                    // setListener(null) clears any listener left on the chart's shared
                    // ViewPropertyAnimator from an earlier fade.
                    chartContainer.animate().alpha(0f).setDuration(150).setListener(null);
                    this.currentAnimation = animation;
                }
                else{
                    //snap to not expanded
                    expanded = false;
                    SpringAnimation animation = new SpringAnimation(this.panelContainer, DynamicAnimation.TRANSLATION_Y, 0);
                    // Restores the collapsed constraints only after the spring settles. A new
                    // touch cancels the spring, and this listener then does nothing.
                    animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                            if (canceled) return;
                            ConstraintSet cts = baseConstraintSet();
                            cts.applyTo(panelConstraintLayout);
                        }
                    });
                    animation.setStartVelocity(velocity);
                    animation.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
                    animation.getSpring().setStiffness(1500);
                    animation.start();
                    chartContainer.animate().alpha(1f).setDuration(150).setListener(null);
                    this.currentAnimation = animation;

                }

                // The tracker is obtained again at every ACTION_DOWN, so it is released at the end
                // of each gesture.
                this.mVelocityTracker.recycle();
            }
            else if (action == MotionEvent.ACTION_CANCEL){
                // A cancelled gesture makes no snap decision. The panel jumps straight to the
                // state recorded by the last release, with the chart alpha to match.
                if (this.currentAnimation != null){
                    this.currentAnimation.cancel();
                    this.currentAnimation = null;
                }

                if (expanded){
                    this.panelContainer.setTranslationY(- this.snapDistance);
                    chartContainer.setAlpha(0f);
                }
                else {
                    this.panelContainer.setTranslationY(0);
                    chartContainer.setAlpha(1f);
                    // Does what the collapse end listener would do, putting back the base
                    // constraint set that ACTION_DOWN replaced.
                    this.baseConstraintSet().applyTo(this.panelConstraintLayout);
                }

                this.mVelocityTracker.recycle();
            }

            return true;
        }
    }


    /**
     * Derives chart sizes from dimensions and font metrics, then sets up the snapping horizontal
     * list. With a bar width of 8 and a margin of 6, each cell is 8 + 2 * 6 = 20 px wide.
     */
    void setupChart (){
        this.chartBarMargin = getResources().getDimensionPixelSize(R.dimen.organizer_chart_bar_margin);
        this.chartBarWidth = getResources().getDimensionPixelSize(R.dimen.organizer_chart_bar_width);
        this.chartCellWidth = this.chartBarWidth + (2*this.chartBarMargin);


        GradientDrawable indicatorGD = new GradientDrawable();
        indicatorGD.setShape(GradientDrawable.RECTANGLE);
        // A corner radius of half the bar width gives the indicator fully rounded ends.
        indicatorGD.setCornerRadius(this.chartBarWidth / 2.f);

        indicatorGD.setColor(getContext().getColor(R.color.fill3));
        this.barIndicator.setBackground(indicatorGD);

        Typeface tf = OrganizerChartCellHolder.textViewTypeFace();
        float textSize = OrganizerChartCellHolder.textViewTextSizePixel(getContext());
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.organizer_chart_label_padding_top);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.organizer_chart_label_padding_bottom);

        this.chartLabelPaint = new Paint ();
        this.chartLabelPaint.setTypeface(tf);
        this.chartLabelPaint.setTextSize(textSize);

        Paint.FontMetrics fm = this.chartLabelPaint.getFontMetrics();
        // Label height from the font's full top-to-bottom extent, rounded up. The adapter gives
        // every label exactly this height, so the row height is predictable.
        int textViewHeight = (int) Math.ceil(fm.bottom - fm.top);
        this.chartTextViewHeight = textViewHeight;

        int totalTextViewHeight = paddingTop + textViewHeight + paddingBottom;

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.barIndicator.getLayoutParams();
        mlp.width = this.chartBarWidth;
        // The bottom margin equals the label row's padding plus text height, so the indicator sits
        // above the labels at the same level as the bars.
        mlp.bottomMargin = totalTextViewHeight;
        this.barIndicator.setLayoutParams(mlp);


        this.layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        this.chartReyclerView.setLayoutManager(this.layoutManager);

        this.chartAdapter = new ChartAdapter();
        this.chartReyclerView.setAdapter(this.chartAdapter);
        // Items must draw into the padding added by adjustLeftPadding, otherwise the first and
        // last bars could not scroll to the center.
        this.chartReyclerView.setClipToPadding(false);

        this.snapHelper = new LinearSnapHelper();
        this.snapHelper.attachToRecyclerView(this.chartReyclerView);
        this.setupChartScroll();

        // Waits for the first layout that has a nonzero width. The listener is then removed, so
        // the padding is computed once.
        this.chartReyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (chartReyclerView.getMeasuredWidth() == 0) return;

                chartReyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustLeftPadding();
            }
        });
    }

    /**
     * The prototype and header ids registered here ("overview", "task", "header") must match
     * TableCell.type and what stickyHeaderTypeAt returns.
     */
    void setupTable(){
        tableView.tableAdapter().setDataSource(new MyDataSource());

        int cellHeight = getResources().getDimensionPixelSize(R.dimen.organizer_list_cell_height);
        tableView.setDefaultRowHeight(cellHeight);
        tableView.setFillEmptySpace(true);
        tableView.setStickyHeaderEnabled(true);

        tableView.tableAdapter().registerPrototype(new TablePrototype
                .Cell("overview", R.layout.organizer_list_overview, OrganizerOverviewCellView.class));
        tableView.tableAdapter().registerPrototype(new TablePrototype
                .Cell("task", R.layout.organizer_list_task, OrganizerTaskCellView.class));
        tableView.tableAdapter().registerStickyHeader(new StickyHeader("header", R.layout.organizer_list_header, OrganizerStickyHeader.class));

        // First reload happens with an empty sections list, so the table starts empty until a
        // refresh completes.
        tableView.tableAdapter().reload();
    }

    /**
     * Any callback from any of the three queries, whatever its snapshot or error, triggers a full
     * refresh; neither the snapshot nor the error is passed on.
     */
    void createFirListener (){
        this.multipleListener = new MultipleListener();
        this.multipleListener.queries = Arrays.asList(new Query[]{calculator.buildQuery(), Subject.scheme().query, Category.scheme().query});
        this.multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, @Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                refresh();
            }
        });
        multipleListener.commit();
    }

    /**
     * Each call makes a new token and captures it. If refresh A is followed by refresh B and A
     * finishes last, A's result fails the reference check and is dropped.
     */
    void refresh (){
        this.requestID = new AsyncRequestID();
        AsyncRequestID requestIdAtStart = requestID;
        OrganizerCalculator.Request request = calculator.request();
        request.setOnCompleteRequest(new OrganizerCalculator.Request.OnCompleteRequest() {
            @Override
            public void onComplete(List<OrganizerCalculator.Day> items) {
                // ignore results of requests superseded by a newer refresh
                if (requestID == requestIdAtStart){
                    OrganizerFragment.this.items = items;
                    chartAdapter.notifyDataSetChanged();
                    // The table is rebuilt with the existing currentIndex. If the new list is
                    // shorter than that index, the table is left empty.
                    reloadTableSelection();
                }
            }
        });

        request.start();
    }


    /**
     * Centers the indicator and pads the list so that a centered cell lines up with it. For width
     * 1080, cell 20 and bar 8, padding = 540 - 10 = 530 and indicator margin = 540 - 4 = 536,
     * which is padding plus the bar margin of 6.
     */
    void adjustLeftPadding(){
        int indicatorPadding = Math.round((chartReyclerView.getMeasuredWidth()/2f) - (this.chartBarWidth/2f));
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.barIndicator.getLayoutParams();
        mlp.leftMargin = indicatorPadding;
        this.barIndicator.setLayoutParams(mlp);

        int padding = Math.round((chartReyclerView.getMeasuredWidth()/2f) - (this.chartCellWidth/2f));
        chartReyclerView.setPadding(padding, 0, padding, 0);

        // Scrolls back to the first day after the padding change.
        this.chartReyclerView.scrollToPosition(0);
    }


    /**
     * While the chart is dragged, the snapped day's suggestion is shown and the panel fades out.
     * When scrolling stops, that day becomes the table's selection, the suggestion fades away and
     * the panel returns.
     */
    void setupChartScroll(){
        this.suggestionAnimationDuration = 200;
        this.chartReyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    Integer snapPosition = findSnapPosition();
                    updateSuggestionLabel(snapPosition);
                    snapLastPosition = snapPosition;
                    suggestionContainer.setVisibility(View.VISIBLE);
                    suggestionContainer.animate().alpha(1f).setDuration(suggestionAnimationDuration).setListener(null);

                    panelViewHolder.panelContainer.animate().alpha(0f).setDuration(suggestionAnimationDuration).setListener(null);
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    suggestionContainer.setVisibility(View.VISIBLE);

                    Integer snapPosition = findSnapPosition();

                    // When nothing valid is snapped, the previous selection and table are kept.
                    if (snapPosition != null){
                        currentIndex = 0;

                        if (snapPosition < items.size()){
                            currentIndex = snapPosition;
                        }

                        // The table is scrolled to the top before it is rebuilt, so a new day's
                        // list starts at its overview.
                        tableView.scrollToPosition(0);
                        reloadTableSelection();
                    }


                    suggestionContainer.animate()
                            .setDuration(suggestionAnimationDuration)
                            .alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {
                                // A cancelled fade, for example when a new drag starts one, still
                                // reports onAnimationEnd. The flag stops that end from hiding the
                                // container, and resets for the next end.
                                boolean canceled = false;

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (!canceled) suggestionContainer.setVisibility(View.GONE);
                                    canceled = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    canceled = true;
                                }
                            });

                    panelViewHolder.panelContainer.animate().alpha(1f).setDuration(suggestionAnimationDuration).setListener(null);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Integer snapPosition = findSnapPosition();

                if (snapPosition != null && (snapLastPosition == null || snapLastPosition.intValue() != snapPosition.intValue())){
                    updateSuggestionLabel(snapPosition);
                }

                // Stored even when null, so that the next valid position updates the label.
                snapLastPosition = snapPosition;
            }
        });
    }


    @Nullable
    private Integer findSnapPosition() {
        View snapView = this.snapHelper.findSnapView(this.layoutManager);
        if (snapView == null) return null;

        int position = this.layoutManager.getPosition(snapView);

        if (position < items.size()){
            return position;
        }

        return null;
    }



    /**
     * A null or out-of-range position gives a null label, which clears the text.
     */
    private void updateSuggestionLabel (@Nullable Integer snapPosition){
        String label = null;

        if (snapPosition != null && snapPosition < items.size()){
            label = items.get(snapPosition).suggestionString;
        }

        this.suggestionTextView.setText(label);
    }


    /**
     * Builds up to three sections for the selected day: an untitled overview, then titled imminent
     * and scheduled sections only when they contain tasks. If currentIndex is outside items, for
     * example while items is empty, the table becomes empty.
     */
    void reloadTableSelection(){
        List<TableSection> newSections = new ArrayList<>();

        if (this.currentIndex < this.items.size()){
            OrganizerCalculator.Day selectedDay = this.items.get(this.currentIndex);

            TableSection section1 = new TableSection();
            OverviewCell cell = new OverviewCell();
            cell.day = selectedDay;
            section1.cells.add(cell);
            newSections.add(section1);

            if (selectedDay.imminentTasks.size() > 0){
                TableSection section2 = new TableSection();
                section2.title = getString(R.string.organizer_imminent);

                for (OrganizerCalculator.Task t : selectedDay.imminentTasks){
                    TaskCell tc = new TaskCell();
                    tc.organizerTask = t;
                    section2.cells.add(tc);
                }

                newSections.add(section2);
            }

            if (selectedDay.scheduledTasks.size() > 0){
                TableSection section3 = new TableSection();
                section3.title = getString(R.string.organizer_scheduled);

                for (OrganizerCalculator.Task t : selectedDay.scheduledTasks){
                    TaskCell tc = new TaskCell();
                    tc.organizerTask = t;
                    section3.cells.add(tc);
                }

                newSections.add(section3);
            }
        }

        // The data source reads this field, so it is replaced before reload is called.
        this.sections = newSections;
        this.tableView.tableAdapter().reload();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the Firestore listeners created in createFirListener, so their callbacks stop
        // triggering refresh.
        if (this.multipleListener != null) this.multipleListener.remove();
    }






    /**
     * Answers the table's queries from sections on demand. A path selects the section first, then
     * the row.
     */
    class MyDataSource extends TableDataSource{
        @Override
        public int numberOfSections() {
            return sections.size();
        }

        @Override
        public int numberOfRowsInSection(int i) {
            return sections.get(i).cells.size();
        }

        @Override
        public String cellTypeAt(TableView.Path path) {
            // The cell's type string selects the prototype registered in setupTable.
            return sections.get(path.section).cells.get(path.row).type;
        }

        @Override
        public void configureCell(TableCellView view, TableView.Path path) {
            TableCell cell = sections.get(path.section).cells.get(path.row);

            // Dispatches on the view class. The cast of cell relies on the view having been
            // created from the prototype named by that cell's type.
            if (view instanceof OrganizerOverviewCellView){
                OrganizerOverviewCellView targetCell = (OrganizerOverviewCellView) view;
                OrganizerCalculator.Day day = ((OverviewCell) cell).day;

                String primary = day.primaryLabel;
                // Days with ghostsTasks set get an asterisk after the primary label.
                if (day.ghostsTasks) primary += "*";

                targetCell.primaryLabel.setText(primary);
                targetCell.secondaryLabel.setText(day.secondaryLabel);
            }
            else if (view instanceof OrganizerTaskCellView){
                OrganizerTaskCellView targetCell = (OrganizerTaskCellView) view;
                OrganizerCalculator.Task task = ((TaskCell) cell).organizerTask;

                FirTaskUser firTask = task.task;

                targetCell.titleLabel.setText(firTask.displayTitle());
                targetCell.subtitleLabel.setText(firTask.displaySubtitle());

                // The index is offset by one, so index 0 lights one circle and index 2 lights
                // three.
                int priority = firTask.getPriorityIndex() + 1;
                targetCell.priorityView.setActiveCircles(priority);


                String timeLabel = task.timeRequiredPartialShortString;

                // Tasks with calcEnabled false get an asterisk before their time label.
                if (!task.calcEnabled){
                    timeLabel = "*" + timeLabel;
                }

                targetCell.timeLabel.setText(timeLabel);
                targetCell.detailDate.textView.setText(task.dateTimeString);
                targetCell.detailInterval.textView.setText(task.timeRequiredString);

                // Completed tasks show the tick instead of the info container, and the two are
                // always toggled together.
                if (firTask.isDone()){
                    targetCell.infoContainer.setVisibility(View.GONE);
                    targetCell.tickIcon.setVisibility(View.VISIBLE);
                }
                else{
                    targetCell.infoContainer.setVisibility(View.VISIBLE);
                    targetCell.tickIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public String stickyHeaderTypeAt(int section) {
            // Only titled sections get a header. The overview section has no title, so it scrolls
            // without one.
            if (sections.get(section).title != null) return "header";
            return null;
        }

        @Override
        public int stickyHeaderHeightAt(int section) {
            return getResources().getDimensionPixelSize(R.dimen.organizer_list_header_height);
        }

        @Override
        public void configureStickyHeader(StickyHeaderView stickyHeaderView, int section) {
            TableSection sc = sections.get(section);

            if (stickyHeaderView instanceof OrganizerStickyHeader){
                OrganizerStickyHeader targetHeader = (OrganizerStickyHeader) stickyHeaderView;
                targetHeader.textView.setText(sc.title);
            }
        }

        @Override
        public void didSelectCell(TableView.Path path) {
            super.didSelectCell(path);
            TableCell cell = sections.get(path.section).cells.get(path.row);

            if (cell instanceof TaskCell){
                TaskCell taskCell = (TaskCell) cell;
                DocumentReference docRef = taskCell.organizerTask.task.document.getReference();

                Activity activity = getActivity();
                if (activity != null){
                    Intent intent = new Intent(activity, TaskActivity.class);
                    intent.putExtra(TaskActivity.EDIT_ARG, true);
                    intent.putExtra(TaskActivity.TASK_PATH_ARG, docRef.getPath());
                    activity.startActivity(intent);
                }
            }
        }
    }



    /**
     * Cells are sized from the dimensions computed in setupChart, so that adjustLeftPadding's
     * centering and the indicator position hold.
     */
    private class ChartAdapter extends RecyclerView.Adapter<OrganizerChartCellHolder> {
        @NonNull
        @Override
        public OrganizerChartCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View c = LayoutInflater.from(parent.getContext()).inflate(R.layout.organizer_chart_cell, parent, false);
            OrganizerChartCellHolder vh = new OrganizerChartCellHolder(c);

            ViewGroup.LayoutParams cell_lp = vh.itemView.getLayoutParams();
            cell_lp.width = chartCellWidth;
            vh.itemView.setLayoutParams(cell_lp);


            ViewGroup.LayoutParams bar_lp = vh.barView.getLayoutParams();
            bar_lp.width = chartBarWidth;
            vh.barView.setLayoutParams(bar_lp);

            ViewGroup.LayoutParams tv_lp = vh.textView.getLayoutParams();
            tv_lp.height = chartTextViewHeight;
            vh.textView.setLayoutParams(tv_lp);

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull OrganizerChartCellHolder holder, int position) {
            OrganizerCalculator.Day item = items.get(position);


            // The theme's primary text color is resolved on every bind, through the resource id of
            // the attribute.
            TypedValue defaultTextColor = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, defaultTextColor, true);
            int textColor = getContext().getColor(defaultTextColor.resourceId);
            String text = item.dayString;

            // Items with isMonth set show the month name in the primary color instead of the day
            // string.
            if (item.isMonth){
                textColor = getContext().getColor(R.color.colorPrimary);
                text = item.monthString;
            }

            holder.textView.setText(text);
            holder.textView.setTextColor(textColor);
            holder.barView.setProgress(item.relativeProgress);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }







    /**
     * A table section. A null title means the section has no sticky header.
     */
    static class TableSection{
        String title = null;
        List<TableCell> cells = new ArrayList<>();
    }

    /**
     * Base row model. type is the prototype id the table uses to choose the cell layout.
     */
    static class TableCell{
        String type;
    }


    /**
     * Row showing the selected day's labels, typed "overview".
     */
    static class OverviewCell extends TableCell{
        OverviewCell() {
            this.type = "overview";
        }

        OrganizerCalculator.Day day;
    }

    /**
     * Row for one task of the selected day, typed "task"; tapping it opens the task for editing.
     */
    static class TaskCell extends TableCell{
        TaskCell() {
            this.type = "task";
        }

        OrganizerCalculator.Task organizerTask;
    }
}
