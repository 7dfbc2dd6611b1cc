/*
 * Cell holder with one title label, looked up inside the contentView that TableCellView finds in
 * its constructor.
 */
package net.selvirix.android.tableview.view;

import android.view.View;
import android.widget.TextView;

import net.selvirix.android.tableview.R;

public class SimpleCellView extends TableCellView {


    public TextView titleLabel;

    public SimpleCellView(View view) {
        super(view);
        titleLabel = contentView.findViewById(R.id.titleLabel);
    }
}
