/*
 * Connects RecyclerView's ItemTouchHelper to table cells so that rows can be dragged only while
 * the adapter's editing mode is on and swiped only while it is off, with each row also checked by
 * its path through the adapter. Long-press drag is off, so a drag has to be started explicitly
 * with ItemTouchHelper.startDrag. Moves go to the adapter, and a finished swipe fires the cell's
 * swipe listener. While touch is in progress, swipe offsets and drag state are handed to the
 * TableCellView, and clearView resets both when the interaction ends.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.view.TableCellView;

class TableTouchCallback extends ItemTouchHelper.Callback {

    private final TableView tableView;

    public TableTouchCallback(TableView tableView) {
        this.tableView = tableView;
    }

    private Context getContext() {
        return tableView.getContext();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is the opposite of editing mode, so the two gestures are never enabled together.
        return !tableView.tableAdapter().isEditingEnabled();
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        int dragFlags = 0;

        TableAdapter adapter = tableView.tableAdapter();
        TableAdapter.TableItem item = adapter.itemByPosition(viewHolder.getAdapterPosition());
        // Items that are not TableItemCell get zero flags, so they can be neither dragged nor
        // swiped.
        if (item instanceof TableAdapter.TableItemCell) {
            TableAdapter.TableItemCell cell = (TableAdapter.TableItemCell) item;

            if (tableView.tableAdapter().isEditingEnabled()) {
                if (adapter.canMoveAt(cell.path))
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                // Only START is allowed, so a row swipes toward its leading edge (leftward in
                // left-to-right layouts) and never the other way.
                if (adapter.canSwipeAt(cell.path))
                    swipeFlags = ItemTouchHelper.START;
            }
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();

        // NO_POSITION appears when a holder is not bound to a current adapter position; returning
        // false tells ItemTouchHelper that no move took place.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION)
            return false;

        TableAdapter adapter = tableView.tableAdapter();
        return adapter.onItemMove(from, to);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Both drag and swipe state are cleared because clearView does not say which gesture just
        // ended.
        if (viewHolder instanceof TableCellView) {
            TableCellView cellView = (TableCellView) viewHolder;
            cellView.clearDrag();
            cellView.clearSwipe();
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        TableAdapter.TableItem item = tableView.tableAdapter().itemByPosition(viewHolder.getAdapterPosition());
        if (item instanceof TableAdapter.TableItemCell) {
            TableAdapter.TableItemCell cell = (TableAdapter.TableItemCell) item;

            // Cells without a swipeAction ignore a completed swipe.
            if (null != cell.swipeAction) {
                cell.swipeAction.getOnSwipeListener().onSwipe(cell.path);
            }
        }
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof TableCellView) {
            ((TableCellView) viewHolder).onSwipeChanged();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof TableCellView) {
            // Only leftward offsets pass through: dX of -120 stays -120, while dX of 30 becomes 0.
            // Super is not called for swipes, so the item view is not translated by default and
            // the cell view handles the offset itself.
            float swipeDistance = dX < 0 ? dX : 0;
            ((TableCellView) viewHolder).onSwipe(swipeDistance);
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // For drags the default translation is kept so the row follows the finger.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            if (viewHolder instanceof TableCellView) {
                TableCellView cellView = (TableCellView) viewHolder;
                // isCurrentlyActive is false during the settle animation after release, so onDrag
                // runs only while the row is actually held.
                if (isCurrentlyActive) cellView.onDrag();
            }
        }
    }

}
