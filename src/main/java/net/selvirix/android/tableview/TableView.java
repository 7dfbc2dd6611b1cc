/*
 * Vertical list table built on RecyclerView: each constructor installs a linear layout manager, a
 * TableAdapter and an ItemTouchHelper driven by TableTouchCallback, then sets default metrics. It
 * holds layout settings (row heights, content margins, icon widths, indentation, separator inset)
 * that other classes read through getters, and the adjusted getters combine these into effective
 * margins. The filler and sticky-header decorations are swapped in and out by their setters. When
 * hosted in an AppCompatActivity it observes that lifecycle and forwards destruction to the row
 * views that are still bound.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.view.TableBaseView;
import net.selvirix.android.tableview.view.TableCellView;

public class TableView extends RecyclerView implements LifecycleObserver {

    public LinearLayoutManager layoutManager;
    public boolean groupSections;

    private TableAdapter tableAdapter;
    ItemTouchHelper touchHelper;
    TableTouchCallback touchCallback;

    /**
     * Both decorations stay null until their feature is first enabled.
     */
    private FillerItemDecoration fillerItemDecoration = null;
    private StickyHeaderDecoration stickyHeaderDecoration = null;

    private boolean fillEmptySpace = false;
    /**
     * defaultRowHeight starts equal to safeRowHeight but can be changed, while safeRowHeight is
     * fixed at 80dp during init.
     */
    private int defaultRowHeight;
    private int safeRowHeight;
    private Rect contentMargins;
    /**
     * Only the left edge is set during init and read by getIndentWidth.
     */
    private Rect indentContentMargins;

    private int iconMarginEnd;
    private int iconWidth;
    /**
     * iconWidthReference is set once from resources, and setIconWidth changes only iconWidth, so
     * indentation width stays fixed whatever icon width is set.
     */
    private int iconWidthReference;

    private Rect separatorInset;
    private InsetReference separatorInsetReference;
    private boolean indentationEnabled;
    private boolean stickyHeaderEnabled = false;

    // Empty view
    private View emptyView = null;
    /**
     * Public and true by default; isEmptyViewEnabled reads the same field.
     */
    public boolean emptyViewEnabled = true;

    public TableView(Context context) {
        super(context);
        customInit(context);
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        customInit(context);
    }

    public TableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        customInit(context);
    }

    /**
     * Every constructor calls this. When the context is or wraps an AppCompatActivity, the last
     * step registers with that activity's lifecycle; without one, there is none to watch.
     */
    protected void customInit(@NonNull Context context) {
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        tableAdapter = new TableAdapter(getContext(), this);
        setAdapter(tableAdapter);

        touchCallback = new TableTouchCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(this);

        // Converted with system display metrics, so on a density of 2.0 this is 160px.
        safeRowHeight = Math.round(dpToPx(80));
        setDefaultRowHeight(safeRowHeight);

        // Only a left margin is used, giving indented rows a leading offset.
        int indentMarginOffset = context.getResources().getDimensionPixelSize(R.dimen.cell_indent_margin);
        setIndentContentMargins(new Rect(indentMarginOffset, 0, 0, 0));

        // Setup margins
        int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.cell_horizontal_inset);
        final String packageName = getContext().getApplicationContext().getPackageName();
        // getIdentifier returns 0 when the app defines no such dimen; otherwise the app's value
        // replaces the library inset.
        final int resId = getContext().getResources().getIdentifier("activity_horizontal_margin", "dimen", packageName);
        if (resId != 0) horizontalMargin = getContext().getResources().getDimensionPixelSize(resId);

        // The same margin is applied on both the left and the right.
        setContentMargins(new Rect(horizontalMargin, 0, horizontalMargin, 0));

        iconMarginEnd = context.getResources().getDimensionPixelSize(R.dimen.cell_icon_margin_end);
        iconWidthReference = context.getResources().getDimensionPixelSize(R.dimen.cell_icon_width);
        setIconWidth(iconWidthReference);

        setGroupSections(false);
        setFillEmptySpace(false);
        // With no decoration yet this adds nothing, but it still turns the vertical scrollbar on
        // through updateScrollbar.
        setStickyHeaderEnabled(false);
        setSeparatorInset(new Rect());
        setSeparatorInsetReference(InsetReference.EDGE);

        AppCompatActivity activity = getActivity();
        if (activity != null) {
            activity.getLifecycle().addObserver(this);
        }
    }

    public AppCompatActivity getActivity() {
        Context context = getContext();
        // Walks the chain of base contexts and returns null if no AppCompatActivity is found, for
        // example with an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public TableAdapter tableAdapter() {
        return tableAdapter;
    }

    public ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    public TableCellView.SwipeAction swipeAction() {
        // A new SwipeAction is built on every call.
        return new TableCellView.SwipeAction(getContext());
    }

    public void setFillEmptySpace(boolean fillEmptySpace) {
        this.fillEmptySpace = fillEmptySpace;
        // The old decoration is removed before a new one is added, so repeated calls do not stack
        // decorations.
        if (fillerItemDecoration != null)
            removeItemDecoration(fillerItemDecoration);

        if (fillEmptySpace) {
            fillerItemDecoration = new FillerItemDecoration(getContext());
            addItemDecoration(fillerItemDecoration);
        }
    }

    public boolean getFillEmptySpace() {
        return fillEmptySpace;
    }

    public void setStickyHeaderEnabled(boolean stickyHeaderEnabled) {
        this.stickyHeaderEnabled = stickyHeaderEnabled;
        if (stickyHeaderDecoration != null)
            removeItemDecoration(stickyHeaderDecoration);

        if (stickyHeaderEnabled) {
            stickyHeaderDecoration = new StickyHeaderDecoration(getContext());
            addItemDecoration(stickyHeaderDecoration);
        }
        // The scrollbar is hidden whenever sticky headers are on.
        updateScrollbar();
    }

    public boolean getStickyHeaderEnabled() {
        return stickyHeaderEnabled;
    }

    public void setGroupSections(boolean groupSections) {
        // Stores the flag only; nothing is re-laid out here.
        this.groupSections = groupSections;
    }

    public boolean getGroupSections() {
        return groupSections;
    }

    public void setDefaultRowHeight(int defaultRowHeight) {
        this.defaultRowHeight = defaultRowHeight;
    }

    public int getDefaultRowHeight() {
        return defaultRowHeight;
    }
    public int getSafeRowHeight() { return safeRowHeight; }

    public void setContentMargins(Rect contentMargins) {
        this.contentMargins = contentMargins;
    }

    public Rect getContentMargins() {
        return contentMargins;
    }

    public int getIconMarginEnd() {
        return iconMarginEnd;
    }

    public void setIconWidthResource(int resId) {
        // The resource dimension is converted to pixels before it is stored.
        setIconWidth(getResources().getDimensionPixelSize(resId));
    }

    public void setIconWidth(int width) {
        iconWidth = width;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconWidthReference() {
        return iconWidthReference;
    }

    public void setIndentationEnabled(boolean indentationEnabled) {
        this.indentationEnabled = indentationEnabled;
    }

    public boolean getIndentationEnabled() {
        return indentationEnabled;
    }

    public void setSeparatorInset(Rect separatorInset) {
        this.separatorInset = separatorInset;
    }

    public Rect getSeparatorInset() {
        return separatorInset;
    }

    public void setSeparatorInsetReference(InsetReference reference) {
        separatorInsetReference = reference;
    }

    public InsetReference getSeparatorInsetReference() {
        return separatorInsetReference;
    }

    public Rect getIndentContentMargins() {
        return indentContentMargins;
    }

    public void setIndentContentMargins(Rect indentContentMargins) {
        this.indentContentMargins = indentContentMargins;
    }

    public int getIndentWidth() {
        // Left indent plus reference icon width plus icon end margin: 16 + 40 + 16 gives 72.
        return getIndentContentMargins().left + getIndentInnerWidth();
    }

    public int getIndentInnerWidth() {
        return getIconWidthReference() + getIconMarginEnd();
    }

    public Rect getAdjustedContentMargins() {
        Rect margins = getContentMargins();
        // A copy is returned so that callers cannot change the stored margins.
        Rect adjustedMargins = new Rect(margins);

        if (indentationEnabled) {
            // Indentation replaces the left margin rather than adding to it: a margin of 16
            // becomes 72 with the numbers above.
            adjustedMargins.left = getIndentWidth();
        }
        return adjustedMargins;
    }

    public Rect getAdjustedSeparatorInset() {
        Rect adjustedInset = new Rect(separatorInset);

        // EDGE returns the inset unchanged, while MARGIN shifts it right by the adjusted left
        // margin: an inset of 0 becomes 16, or 72 with indentation.
        if (separatorInsetReference == InsetReference.MARGIN) {
            Rect adjustedMargins = getAdjustedContentMargins();
            adjustedInset.left += adjustedMargins.left;
        }

        return adjustedInset;
    }

    public void setEmptyView(View view) {
        this.emptyView = view;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setEmptyViewEnabled(boolean enabled) {
        emptyViewEnabled = enabled;
    }

    public boolean isEmptyViewEnabled() {
        return emptyViewEnabled;
    }

    private void updateScrollbar() {
        setVerticalScrollBarEnabled(!getStickyHeaderEnabled());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroyState() {
        // findViewHolderForAdapterPosition returns null for positions that are not currently laid
        // out, so only bound holders receive onDestroy. The cast requires every holder to be a
        // TableBaseView.
        for (int i = 0; i < tableAdapter.getTableItems().size(); i++) {
            TableBaseView baseView = (TableBaseView) findViewHolderForAdapterPosition(i);
            if (baseView != null) {
                baseView.onDestroy();
            }
        }
    }

    public static float dpToPx(float input) {
        // Uses system display metrics rather than this view's context.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Chooses whether the separator inset is measured from the view edge or from the adjusted
     * content margin, as applied in getAdjustedSeparatorInset.
     */
    public enum InsetReference {
        EDGE, MARGIN
    }

    /**
     * Identifies a row by section and row index, and equality compares both fields.
     */
    public static class Path {
        public int section;
        public int row;

        public Path(int section, int row) {
            this.section = section;
            this.row = row;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Path) {
                Path p = (Path) object;
                return p.section == section && p.row == row;
            }
            return false;
        }
    }
}
