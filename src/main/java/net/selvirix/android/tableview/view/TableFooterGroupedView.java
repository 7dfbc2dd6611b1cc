/*
 * Grouped-footer holder that, on layout, sets its contentView's left and right margins from the
 * adjusted content margins, so indentation shifts the footer's left edge; top and bottom margins
 * keep their layout values.
 */
package net.selvirix.android.tableview.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import net.selvirix.android.tableview.R;

public class TableFooterGroupedView extends TableBaseView {

    public ViewGroup contentView;
    public View separator;

    public TableFooterGroupedView(View view) {
        super(view);
        contentView = view.findViewById(R.id.contentView);
        separator = view.findViewById(R.id.separator);
    }

    @Override
    public void layout() {
        super.layout();

        Rect margins = getAdjustedContentMargins();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
        params.leftMargin = margins.left;
        params.rightMargin = margins.right;
        contentView.setLayoutParams(params);
    }
}
