/*
 * Cell holder with a title and a subtitle label, both found inside the contentView set up by
 * TableCellView, which supplies the click, swipe and drag behaviour.
 */
package net.selvirix.android.tableview.view;

import android.view.View;
import android.widget.TextView;

import net.selvirix.android.tableview.R;

public class SubtitleCellView extends TableCellView {

    public TextView titleLabel;
    public TextView subtitleLabel;
    public SubtitleCellView(View view) {
        super(view);
        titleLabel = contentView.findViewById(R.id.titleLabel);
        subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
    }
}
