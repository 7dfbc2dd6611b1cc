/*
 * Default grouped-footer row: the constructor looks up its container, text label and text area
 * inside the contentView that TableFooterGroupedView finds, and margin handling comes from that
 * parent class.
 */
package net.selvirix.android.tableview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.selvirix.android.tableview.R;

public class FooterGroupedDefaultView extends TableFooterGroupedView {

    /**
     * Layout resource and string key paired with this holder class; both are mutable statics
     * shared by every instance.
     */
    public static int viewId = R.layout.table_footer_g_content;
    public static String type = "footer_grouped_default";

    public ViewGroup footerContainer;
    public TextView textView;
    public ViewGroup textContainer;

    public FooterGroupedDefaultView(View view) {
        super(view);
        footerContainer = contentView.findViewById(R.id.footerContainer);
        textView = contentView.findViewById(R.id.textView);
        textContainer = contentView.findViewById(R.id.textContainer);
    }
}
