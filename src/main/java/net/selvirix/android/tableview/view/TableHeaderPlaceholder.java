/*
 * Table header placeholder with no behaviour of its own, exposing only its contentView together
 * with a layout resource and type key.
 */
package net.selvirix.android.tableview.view;

import android.view.View;
import android.view.ViewGroup;

import net.selvirix.android.tableview.R;

public class TableHeaderPlaceholder extends TableBaseView {

    /**
     * Mutable statics shared by every instance, paired with this holder class.
     */
    public static int viewId = R.layout.table_header_placeholder;
    public static String type = "table_header_placeholder";

    public ViewGroup contentView;

    public TableHeaderPlaceholder(View view) {
        super(view);
        contentView = view.findViewById(R.id.contentView);
    }
}
