/*
 * Plain holder for a sticky header view, not a RecyclerView.ViewHolder, that resolves its
 * indentation flag and content margins from its own overrides first and from the owning TableView
 * second. The tableView field must be assigned before any getter that falls back to it runs, and
 * init clears both overrides.
 */
package net.selvirix.android.tableview.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import net.selvirix.android.tableview.R;
import net.selvirix.android.tableview.TableView;

public class StickyHeaderView {

    public ViewGroup contentView;

    public View itemView;
    public TableView tableView;



    private Boolean indentationEnabled;

    private Rect customContentMargins = null;

    public StickyHeaderView(View view) {
        itemView = view;
        contentView = view.findViewById(R.id.contentView);
    }

    public void beforeInit() {

    }

    public void init() {
        setIndentationEnabled(null);
        setCustomContentMargins(null);
    }

    public void layout() {

    }

    public void setIndentationEnabled(Boolean enabled) {
        indentationEnabled = enabled;
    }

    public Boolean getIndentationEnabled() {
        return indentationEnabled;
    }

    /**
     * A null override means the table decides, so only an explicit true or false set here takes
     * precedence.
     */
    public boolean getAutoIndentationEnabled() {
        if (indentationEnabled != null) {
            return indentationEnabled;
        }
        return tableView.getIndentationEnabled();
    }

    public void setCustomContentMargins(Rect margins) {
        customContentMargins = margins;
    }

    public Rect getCustomContentMargins() {
        return customContentMargins;
    }

    public Rect getContentMargins() {
        Rect customMargins = getCustomContentMargins();
        if (customMargins != null) {
            return customMargins;
        }
        return tableView.getContentMargins();
    }

    /**
     * Works on a copy so the Rect returned by getContentMargins is not modified, then, when
     * indentation applies, pushes the left edge past the icon. Example: left 16, icon width 24 and
     * icon margin 8 give left 48.
     */
    public Rect getAdjustedContentMargins() {

        int iconWidth = tableView.getIconWidthReference();
        int iconMargin = tableView.getIconMarginEnd();

        Rect margins = getContentMargins();
        Rect adjustedMargins = new Rect(margins);

        if (getAutoIndentationEnabled()) {
            adjustedMargins.left = margins.left + iconWidth + iconMargin;
        }

        return adjustedMargins;
    }
}
