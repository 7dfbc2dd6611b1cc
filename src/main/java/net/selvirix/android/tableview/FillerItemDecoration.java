/*
 * Draws filler separator lines below the last row when the table's rows do not fill the parent, so
 * the empty area looks like more rows. onDraw picks a start line: the top padding for an empty
 * adapter, or the bottom of the last row when it is visible. It then draws one separator per row
 * height from there downward. The row height comes from the last cell's laid-out view when one is
 * on screen, otherwise from the table's default or safe height.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//当数据不够充满一屏的时候，在剩余区域按行高画出填充分隔线
class FillerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Loaded once in the constructor and reused for every line, with only its bounds changed
     * before each draw.
     */
    private Drawable separator;

    public FillerItemDecoration(Context context) {
        separator = context.getDrawable(R.drawable.table_filler_separator);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        TableView tableView = (TableView) parent;
        int top = 0;
        boolean shouldDraw = false;
        // With no data there is no row view to measure from, so filling starts at the top padding.
        if (tableView.tableAdapter().isEmpty())
        {
            top = parent.getPaddingTop();
            shouldDraw = true;
        }
        else
        {
            int lastVisibleItemPosition = tableView.layoutManager.findLastVisibleItemPosition();
            View lastItemView = null;
            // Filler lines are only needed when the final adapter item is on screen; if it is
            // scrolled off, the rows already fill the view and shouldDraw stays false.
            if (lastVisibleItemPosition == parent.getAdapter().getItemCount() - 1) {
                RecyclerView.ViewHolder holder =
                        tableView.findViewHolderForAdapterPosition(lastVisibleItemPosition);
                lastItemView = holder != null ? holder.itemView : null;
            }
            shouldDraw = lastItemView != null;
            if (lastItemView != null) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lastItemView.getLayoutParams();
                // The bottom margin is added so the first filler line is offset from the row's
                // outer edge, not from its content bottom.
                top = lastItemView.getBottom() + params.bottomMargin;
            }
        }

        if (shouldDraw) {
            // Lines start at the table's adjusted separator inset and run to the full width, so
            // they line up with real row separators.
            int left = tableView.getAdjustedSeparatorInset().left;
            int right = parent.getWidth();

            int totalHeight = parent.getMeasuredHeight();
            int rowHeight = getRowHeight(parent);
            int rowsCount = (int) Math.ceil(totalHeight / rowHeight);

            for (int i = 1; i <= rowsCount; i++) {
                // Each line sits one row height below the previous one, e.g. top 500 and rowHeight
                // 48 give lines at 548, 596, 644 and so on.
                int separatorTop = top + rowHeight * i;
                int separatorBottom = separatorTop + separator.getIntrinsicHeight();
                separator.setBounds(left, separatorTop, right, separatorBottom);
                separator.draw(c);
            }
        }
    }

    /**
     * Prefers the measured height of the last cell when its view holder exists, so fillers match
     * real rows; a zero from either source falls back to the safe row height.
     */
    private int getRowHeight(RecyclerView parent) {
        TableView tableView = (TableView) parent;
        int rowHeight = tableView.getDefaultRowHeight();
        Integer lastCellPosition = tableView.tableAdapter().findLastCellPosition();
        if (lastCellPosition != null) {
            RecyclerView.ViewHolder holder = parent.findViewHolderForAdapterPosition(lastCellPosition);
            if (holder != null) {
                rowHeight = holder.itemView.getHeight();
            }
        }
        int safeRowHeight = tableView.getSafeRowHeight();
        rowHeight = rowHeight != 0 ? rowHeight : safeRowHeight;
        return rowHeight;
    }

}
