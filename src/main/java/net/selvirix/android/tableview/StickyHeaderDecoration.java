/*
 * Draws section headers on top of the list after the rows are drawn. It first finds the section of
 * the topmost visible row that has one and draws that section's header pinned to the top. The
 * pinned header is pushed up when the next section's header row reaches it. Every other visible
 * header row is then redrawn at its own position. Each drawing is configured by the data source,
 * then measured to the parent's width and the data source's height.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.view.StickyHeaderView;

// 当本屏滚动的时候，此函数将会让sticky的头部一直显示在最顶层
class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    Context context;

    public StickyHeaderDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        final TableView tableView = (TableView) parent;
        TableAdapter adapter = tableView.tableAdapter();

        // draw "sticky" header:
        Integer stickyHeaderSection = findStickyHeaderSection(parent);

        if (stickyHeaderSection != null) {
            drawHeader(c, parent, stickyHeaderSection, true);
        }

        // draw the other visible section headers:
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = tableView.getChildAdapterPosition(child);
            // Children being removed or animated have no adapter position and are skipped.
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            TableAdapter.TableItem item = adapter.itemByPosition(position);
            if (item != null && item instanceof TableAdapter.TableItemHeader) {
                TableAdapter.TableItemHeader headerItem = (TableAdapter.TableItemHeader) item;
                int section = headerItem.section;
                // The pinned section was already drawn, so it is skipped here to avoid drawing it
                // twice; the null check comes first because the comparison unboxes the Integer.
                boolean isStickyHeader = (stickyHeaderSection != null && stickyHeaderSection == section);
                if (!isStickyHeader) {
                    drawHeader(c, parent, section, false);
                }
            }
        }//for

    }

    //绘制同屏滚动时的头部，此时的头部要特别处理，与硬头部处重叠部分的挤走效果
    private void drawHeader(Canvas canvas, RecyclerView parent, int section, boolean isStickyHeader) {
        TableView tableParent = (TableView) parent;

        Integer headerPosition = tableParent.tableAdapter().positionForHeader(section);
        // A section without a header row in the adapter has nothing to draw.
        if (headerPosition == null) {
            return;
        }

        StickyHeaderView headerViewHolder = null;
        View sectionView = null;
        int height = tableParent.tableAdapter().getDataSource().stickyHeaderHeightAt(section);
        boolean shouldDraw = false;
        float top = 0;
        TableAdapter.StickyHeaderItem item = tableParent.tableAdapter().stickyHeaderItemAt(section);
        // Without a sticky header item for the section, sectionView stays null and nothing is
        // drawn.
        if (item != null) {
            headerViewHolder = item.header.viewHolder;
            sectionView = headerViewHolder.itemView;
        }
        if (sectionView != null) {
            // The holder is configured for this section before measuring, so the layout reflects
            // this section's content; one holder can be reused for several sections in the same
            // pass.
            tableParent.tableAdapter().getDataSource().configureStickyHeader(
                    headerViewHolder, section);
            headerViewHolder.layout();
            fixLayoutSize(parent, sectionView,height);

            // find the header row's view in the list:
            View headerView = tableParent.layoutManager.findViewByPosition(headerPosition);
            shouldDraw = true;

            if (isStickyHeader) {
                Integer firstSectionViewPosition = tableParent.tableAdapter()
                        .positionForHeader(section + 1);
                View firstSectionView = firstSectionViewPosition != null ?
                        tableParent.layoutManager.findViewByPosition(firstSectionViewPosition) : null;
                if (firstSectionView != null) {
                    // Pushes the pinned header up as the next section's header arrives: with
                    // height 40 and the next header row at top 25, top = min(0, -15) = -15; at top
                    // 100 it is min(0, 60) = 0 and stays pinned.
                    top = Math.min(0, firstSectionView.getTop() - height);
                } else {
                    top = 0;
                }
                if (headerView != null) {
                    // While the section's own header row is still below the top edge, the pinned
                    // header follows it down; max keeps this from ever moving it upward.
                    top += Math.max(0, headerView.getTop());
                }
            } else {
                if (headerView != null) {
                    top = headerView.getTop();
                } else {
                    // A non-pinned header is drawn only where its row view is laid out.
                    shouldDraw = false;
                }
            }
        }

        if (sectionView != null && shouldDraw) {
            // The view was laid out at the origin, so translating the canvas places it; save and
            // restore keep the shift from affecting later drawing.
            canvas.save();
            canvas.translate(0, top);
            sectionView.draw(canvas);
            canvas.restore();
        }
    }


    //获取最顶层可见条目所属的分组
    //如果某个子项没有分组，将继续往后找，直到找到第一个有分组的条目
    private Integer findStickyHeaderSection(RecyclerView parent)
    {
        TableView tableParent = (TableView)parent;

        int count = parent.getChildCount();
        // Returns the section of the first child in child order whose item reports one; items that
        // report no section are passed over.
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = tableParent.getChildAdapterPosition(child);

            // if item position is invalid, this indicate that list is currently animating:
            if (position != RecyclerView.NO_POSITION) {
                TableAdapter.TableItem item = tableParent.tableAdapter().itemByPosition(position);
                if (item != null)
                {
                    Integer sectionToDraw=item.retrieveSection();
                    if (sectionToDraw != null)
                        return sectionToDraw;
                }
            }
        }
        return null;
    }

    /**
     * Fixes the sticky header's layout options, prevents the sticky header view from drawing a zero height
     */
    private void fixLayoutSize(RecyclerView parent, View view, int height) {
        // EXACTLY specs force the parent's width and the given height, so a header whose content
        // would measure to zero still takes up the height set by the data source.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
