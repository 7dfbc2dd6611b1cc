/*
 * Default grouped-header row that shows an optional title: the constructor finds its views inside
 * the parent's contentView, and setTitle keeps the text and shows or hides the title area to
 * match.
 */
package net.selvirix.android.tableview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.selvirix.android.tableview.R;

public class HeaderGroupedDefaultView extends TableHeaderGroupedView {
    public static int viewId = R.layout.table_header_g_content;
    public static String type = "header_grouped_default";

    private String title;

    public ViewGroup headerContainer;
    private TextView textView;
    private View textContainer;

    /**
     * A null title collapses the text container with GONE so it takes no space; any non-null value
     * makes it visible again, so a recycled header that was hidden earlier is restored.
     */
    public void setTitle(String text) {
        title = text;
        textContainer.setVisibility(View.VISIBLE);
        if (title == null) {
            textContainer.setVisibility(View.GONE);
        }
        textView.setText(text);
    }

    public String getTitle() {
        return title;
    }

    public HeaderGroupedDefaultView(View view) {
        super(view);
        headerContainer = contentView.findViewById(R.id.headerContainer);
        textView = contentView.findViewById(R.id.textView);
        textContainer = contentView.findViewById(R.id.textContainer);
    }
}
