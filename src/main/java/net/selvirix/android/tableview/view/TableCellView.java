/*
 * Table row holder that adds selection, long press, separator, leading icon, swipe and
 * drag-to-reorder on top of TableBaseView. beforeInit must run before layout because it creates
 * the TableIcon that layout uses; init reads the drag dimensions before setupDrag sizes the
 * handle, and resets every option so a recycled cell starts from defaults. layout positions the
 * content and separator from margins resolved through the table, while didConfigure shows the icon
 * column and applies the editing state without animation. Clicks resolve the adapter position to a
 * cell path before notifying the listener.
 */
package net.selvirix.android.tableview.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.R;
import net.selvirix.android.tableview.TableAdapter;
import net.selvirix.android.tableview.TableView;

public class TableCellView extends TableBaseView implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Describes one swipe action: an icon resource, a tint colour and a callback taking the swiped
     * row's path. The drawable is loaded from the context on first use and cached.
     */
    public static class SwipeAction {

        /**
         * Clearing the cached drawable makes getIconDrawable load the new resource on its next
         * call.
         */
        public void setIconResource(int iconRes) {
            iconResource = iconRes;
            iconDrawable = null;
        }

        public int getIconResource() {
            return iconResource;
        }

        public void setTintColor(int tintColor) {
            this.tintColor = tintColor;
        }

        public int getTintColor() {
            return tintColor;
        }

        public interface OnSwipeListener {

            void onSwipe(TableView.Path path);
        }

        Drawable iconDrawable;
        int iconResource;
        int tintColor;
        private OnSwipeListener listener = null;

        private Context context;

        /**
         * A no-op listener is installed so getOnSwipeListener returns a usable object until a
         * caller replaces it.
         */
        public SwipeAction(Context context) {
            this.context = context;
            setOnSwipeListener(new OnSwipeListener() {
                @Override
                public void onSwipe(TableView.Path path) {

                }
            });
        }

        /**
         * The drawable is tinted white on every call; tintColor is stored separately and is not
         * applied here.
         */
        public Drawable getIconDrawable() {
            if (iconDrawable == null) {
                iconDrawable = this.context.getDrawable(iconResource);
            }
            iconDrawable.setTint(Color.WHITE);
            return iconDrawable;
        }

        /**
         * Preset for a delete action: the bundled delete icon with a red tint colour.
         */
        public void deleteAction() {
            setIconResource(R.drawable.table_ic_delete_24dp);
            setTintColor(Color.RED);
        }

        public void setOnSwipeListener(OnSwipeListener listener) {
            this.listener = listener;
        }

        public OnSwipeListener getOnSwipeListener() {
            return listener;
        }
    }

    /**
     * Created in beforeInit, so it is null until then.
     */
    private TableIcon icon;

    public ViewGroup rootContainer;
    private ViewGroup iconContainer;
    private ViewGroup innerContainer;
    public ViewGroup contentView;
    private ViewGroup separator;

    /**
     * Each flag mirrors the last value set; init restores selection on, separator on and long
     * press off.
     */
    private boolean allowSelection = false;
    private boolean longClickEnabled = false;
    private boolean separatorEnabled = false;

    /**
     * Per-cell overrides; null means the table's separator inset and reference apply.
     */
    private Rect separatorInset;
    private TableView.InsetReference separatorInsetReference;

    /**
     * Colour last passed to setBackgroundColor, kept so the row's background can be restored after
     * a drag.
     */
    private Integer backgroundColor = null;

    public ViewGroup swipeContainer;
    public ImageView swipeImageView;

    private ViewGroup dragContainer;
    private ViewGroup dragInnerContainer;
    private ViewGroup dragHandler;
    private ImageView dragImageView;

    /**
     * Filled in init from resources; dragContainerWidth is the full width the drag column takes
     * when shown.
     */
    private int dragBackgroundColor;
    private int dragElevation;
    private int dragContainerWidth;
    private int dragPadding;

    /**
     * Stored only by setEditingEnabled; didConfigure applies it through onEditingChanged.
     */
    private boolean editingEnabled = false;
    /**
     * Kept so a running width animation can be finished before a new one starts.
     */
    private ValueAnimator dragAnimator;

    public TableCellView(View view) {
        super(view);
        rootContainer = view.findViewById(R.id.rootContainer);
        innerContainer = view.findViewById(R.id.innerContainer);
        iconContainer = view.findViewById(R.id.iconContainer);
        contentView = view.findViewById(R.id.contentView);
        separator = view.findViewById(R.id.separator);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeImageView = view.findViewById(R.id.swipeImageView);

        dragContainer = view.findViewById(R.id.dragContainer);
        dragInnerContainer = view.findViewById(R.id.dragInnerContainer);
        dragHandler = view.findViewById(R.id.dragHandler);
        dragImageView = view.findViewById(R.id.dragImageView);

        editingEnabled = false;
    }

    @Override
    public void beforeInit() {
        super.beforeInit();
        // TableIcon receives tableView here, so the table field must be assigned before beforeInit
        // runs.
        icon = new TableIcon(tableView, iconContainer);
    }

    @Override
    public void init() {
        super.init();

        dragBackgroundColor = getContext().getColor(R.color.dragBackgroundColor);
        dragElevation = getContext().getResources().getDimensionPixelSize(R.dimen.cell_drag_elevation);
        int dragWidth = getContext().getResources().getDimensionPixelSize(R.dimen.cell_drag_size);
        int dragMargin = getContext().getResources().getDimensionPixelSize(R.dimen.cell_drag_margin);
        dragPadding = getContext().getResources().getDimensionPixelSize(R.dimen.cell_drag_padding);
        // Handle width plus padding on both sides plus margin. Example: 24 + 2 × 8 + 4 gives 44
        // px.
        dragContainerWidth = dragWidth + (dragPadding * 2) + dragMargin;

        // Every option is reset to its default because the holder may be reused for a different
        // row.
        setBackgroundColor(null);
        setAllowSelection(true);
        setSeparatorEnabled(true);
        setLongClickEnabled(false);
        setSeparatorInset(null);
        setSeparatorInsetReference(null);
        // Removes any translation and open swipe area left over from the row this holder showed
        // before.
        clearSwipe();
        // setupDrag depends on dragContainerWidth and dragPadding computed just above.
        setupDrag();
    }

    @Override
    public void didConfigure() {
        super.didConfigure();
        boolean indent = getAutoIndentationEnabled();

        // Starts hidden and is shown only when indentation applies, so the icon column matches the
        // current row.
        iconContainer.setVisibility(View.GONE);
        if (indent) {
            iconContainer.setVisibility(View.VISIBLE);
        }
        // Applied without animation, so a newly bound cell shows its editing state at once.
        onEditingChanged(editingEnabled, false);
    }

    public void setBackgroundColor(Integer backgroundColor) {
        // The colour is applied now and kept, so clearDrag can restore it when a drag ends. Null
        // removes the background.
        this.backgroundColor = backgroundColor;
        setBackgroundColorInternal(backgroundColor);
    }

    private void setBackgroundColorInternal(Integer color) {
        if (color != null) {
            itemView.setBackgroundColor(color);
        } else {
            itemView.setBackground(null);
        }
    }

    @Override
    public void onClick(View view) {
        // The position may no longer match a cell; a null item means no listener call and no
        // didSelect.
        int position = getAdapterPosition();
        TableAdapter.TableItemCell item = tableView.tableAdapter().cellAtPosition(position);

        if (item != null) {
            listener.onCellClick(item.path);
            didSelect(item.path);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        TableAdapter.TableItemCell item = tableView.tableAdapter().cellAtPosition(position);

        // When no cell is found the method returns false, leaving the long press unconsumed.
        if (item != null) {
            listener.onCellLongClick(item.path);
            didLongClick(item.path);
            return true;
        }
        return false;
    }

    /**
     * Enabling installs the click listener and sets the selectableItemBackground attribute,
     * resolved from the application context's theme, as the root background so taps show feedback;
     * disabling removes both.
     */
    public void setAllowSelection(boolean allowSelection) {
        this.allowSelection = allowSelection;
        if (allowSelection) {
            itemView.setOnClickListener(this);
            TypedValue value = new TypedValue();
            getContext().getApplicationContext().getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, value, true);

            rootContainer.setBackgroundResource(value.resourceId);
        } else {
            itemView.setOnClickListener(null);
            rootContainer.setBackgroundResource(0);
        }
    }

    public boolean getAllowSelection() {
        return allowSelection;
    }

    public void setLongClickEnabled(boolean enabled) {
        longClickEnabled = enabled;
        if (enabled) {
            itemView.setOnLongClickListener(this);
        } else {
            itemView.setOnLongClickListener(null);
        }
    }

    public boolean isLongClickEnabled() {
        return longClickEnabled;
    }

    /**
     * VISIBLE is written first and replaced by GONE when disabled, so each call sets the state
     * explicitly.
     */
    public void setSeparatorEnabled(boolean enabled) {
        separatorEnabled = enabled;
        separator.setVisibility(View.VISIBLE);
        if (!enabled) {
            separator.setVisibility(View.GONE);
        }
    }

    public boolean getSeparatorEnabled() {
        return separatorEnabled;
    }

    @Override
    public void layout() {
        super.layout();

        // The inner container takes the unadjusted content margins horizontally and keeps its
        // vertical margins; the separator below uses the adjusted inset, which can include
        // indentation.
        Rect margins = getContentMargins();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)innerContainer.getLayoutParams();
        params.setMargins(margins.left, params.topMargin, margins.right, params.bottomMargin);
        innerContainer.setLayoutParams(params);

        Rect inset = getAdjustedSeparatorInset();

        ViewGroup.MarginLayoutParams separatorParams = (ViewGroup.MarginLayoutParams)separator.getLayoutParams();
        // Only the left margin changes; the separator's right, top and bottom margins are kept.
        separatorParams.setMargins(inset.left, separatorParams.topMargin, separatorParams.rightMargin, separatorParams.bottomMargin);

        separator.setLayoutParams(separatorParams);

        TableIcon icon = getIcon();
        // The icon is null if beforeInit has not run.
        icon.layout();
    }

    public void setSeparatorInsetReference(TableView.InsetReference reference) {
        separatorInsetReference = reference;
    }

    public TableView.InsetReference getSeparatorInsetReference() {
        return separatorInsetReference;
    }

    public void setSeparatorInset(Rect inset) {
        separatorInset = inset;
    }

    public Rect getSeparatorInset() {
        return separatorInset;
    }

    /**
     * Cell overrides win over table values for both the inset and its reference, and copies are
     * made so neither source Rect changes. With reference MARGIN the adjusted content margin's
     * left is added. Example: inset left 0 and adjusted margin left 72 give a separator starting
     * at 72 px.
     */
    public Rect getAdjustedSeparatorInset() {
        Rect inset = new Rect(tableView.getSeparatorInset());

        if (separatorInset != null) {
            inset = new Rect(separatorInset);
        }

        // set by tableview
        TableView.InsetReference reference = tableView.getSeparatorInsetReference();

        // set by cellview
        if (separatorInsetReference != null) {
            reference = separatorInsetReference;
        }

        if (reference == TableView.InsetReference.MARGIN) {
            Rect margins = getAdjustedContentMargins();
            inset.left = inset.left + margins.left;
        }
        return inset;
    }

    public TableIcon getIcon() {
        return icon;
    }

    /**
     * Returns null when the holder has no adapter position or the item at that position is not a
     * TableItemCell.
     */
    public TableView.Path getPath() {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            TableAdapter.TableItem item = tableView.tableAdapter().itemByPosition(position);
            if (item instanceof TableAdapter.TableItemCell) {
                TableAdapter.TableItemCell cellItem = (TableAdapter.TableItemCell)item;
                return cellItem.path;
            }
        }
        return null;
    }

    private void setupDrag() {
        ViewGroup.LayoutParams params = dragInnerContainer.getLayoutParams();
        params.width = dragContainerWidth;
        dragInnerContainer.setLayoutParams(params);

        dragHandler.setPaddingRelative(dragPadding, 0, dragPadding, 0);

        // On ACTION_DOWN asks the table's touch helper to start dragging this holder; returning
        // true consumes every event on the handle, so its touches are not passed on.
        dragHandler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.d("info", "view " + TableCellView.this);
                    tableView.getTouchHelper().startDrag(TableCellView.this);
                }

                return true;
            }
        });
    }

    /**
     * Only records the flag; the drag column changes when onEditingChanged is called.
     */
    public void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    public void onEditingChanged(boolean enabled, boolean animated) {

        // end() jumps a running animation to its final width, so the new transition does not
        // compete with it.
        if (dragAnimator != null && dragAnimator.isRunning()) {
            dragAnimator.end();
        }

        int endWidth = dragContainerWidth;

        if (animated) {
            // The width grows from 0 when enabling and shrinks from full when disabling, by
            // inverting the fraction. Example: endWidth 44 and fraction 0.25 give 11 when enabling
            // and 33 when disabling.
            int startWidth = enabled ? 0 : endWidth;
            ViewGroup.LayoutParams dragContainerParams = dragContainer.getLayoutParams();
            dragContainerParams.width = startWidth;
            dragContainer.setLayoutParams(dragContainerParams);

            // Visible for the whole animation; after an animated disable the container stays
            // VISIBLE at width 0.
            dragContainer.setVisibility(View.VISIBLE);

            dragAnimator = ValueAnimator.ofFloat(0, 1);
            dragAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = valueAnimator.getAnimatedFraction();

                    if (!enabled) {
                        value = 1 - value;
                    }
                    int width = Math.round(value * endWidth);

                    ViewGroup.LayoutParams containerParams = dragContainer.getLayoutParams();
                    containerParams.width = width;
                    dragContainer.setLayoutParams(containerParams);
                }
            });

            dragAnimator.setDuration(250);
            dragAnimator.start();
        } else {
            // Without animation the width is always the full value, and only visibility hides the
            // column.
            ViewGroup.LayoutParams containerParams = dragContainer.getLayoutParams();
            containerParams.width = endWidth;
            dragContainer.setLayoutParams(containerParams);

            int visibility = enabled ? View.VISIBLE : View.GONE;
            dragContainer.setVisibility(visibility);
        }
    }

    // swipe 处理

    public void setSwipeContainerWidth(int width) {
        ViewGroup.MarginLayoutParams swipeContainerParams = (ViewGroup.MarginLayoutParams)swipeContainer.getLayoutParams();
        swipeContainerParams.width = width;
        swipeContainer.setLayoutParams(swipeContainerParams);
    }

    /**
     * Only reveals the swipe area; its width comes from onSwipe.
     */
    public void onSwipeChanged() {
        swipeContainer.setVisibility(View.VISIBLE);
    }

    public void onSwipe(float distance) {
        // A negative distance moves the row left and gives the swipe area the same width. Example:
        // -120.4 rounds to -120, shifting the row 120 px left and opening a 120 px area.
        int offset = Math.round(distance);
        rootContainer.setTranslationX(offset);
        setSwipeContainerWidth(-offset);
    }

    /**
     * Undoes onSwipe: hides the area, returns the row to its place and sets the area's width back
     * to 0.
     */
    public void clearSwipe() {
        swipeContainer.setVisibility(View.GONE);
        rootContainer.setTranslationX(0);
        setSwipeContainerWidth(0);
    }

    // processing drag
    public void onDrag() {
        // Raises the row with a fixed colour and elevation while it is dragged; the stored
        // background colour is left unchanged.
        itemView.setBackgroundColor(dragBackgroundColor);
        itemView.setElevation(dragElevation);
    }

    public void clearDrag() {
        setBackgroundColorInternal(backgroundColor);
        itemView.setElevation(0);
    }

    /**
     * Empty hooks for subclasses, called after the listener has been notified of a click or long
     * click.
     */
    protected void didSelect(TableView.Path path) {

    }
    protected void didLongClick(TableView.Path path) {

    }
}
