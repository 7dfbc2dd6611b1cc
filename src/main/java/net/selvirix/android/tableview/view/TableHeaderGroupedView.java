/*
 * Grouped-header holder whose layout applies the adjusted content margins to contentView
 * horizontally and keeps its top and bottom margins, so a header follows the same per-row or
 * table-wide indentation rules as other TableBaseView rows.
 */
package net.selvirix.android.tableview.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import net.selvirix.android.tableview.R;

public class TableHeaderGroupedView extends TableBaseView {

    public View contentView;
    public View innerContainer;

    public TableHeaderGroupedView(View view) {
        super(view);
        contentView = view.findViewById(R.id.contentView);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void layout() {
        super.layout();

        // The left margin becomes the table's indent width when indentation applies.
        Rect margins = getAdjustedContentMargins();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
        params.setMargins(margins.left, params.topMargin, margins.right, params.bottomMargin);
        contentView.setLayoutParams(params);
    }
}
