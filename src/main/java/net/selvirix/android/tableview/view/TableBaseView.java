/*
 * Base RecyclerView holder for the table's row types, carrying the owning TableView, a click
 * listener and per-row overrides for indentation and content margins. Subclasses hook into
 * beforeInit, init, layout, didConfigure and onDestroy; init resets the overrides to null so a
 * recycled holder falls back to the table's settings. The tableView field must be set before any
 * margin or indentation getter runs.
 */
package net.selvirix.android.tableview.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.TableView;

public class TableBaseView extends RecyclerView.ViewHolder {

    public Listener listener;
    public TableView tableView;
    public View staticView;


    private Boolean indentationEnabled;
    private Rect customContentMargins = null;

    /**
     * Receives the row's TableView.Path on taps and long presses; TableCellView calls it before
     * its own didSelect and didLongClick hooks.
     */
    public interface Listener {
        void onCellClick(TableView.Path path);
        void onCellLongClick(TableView.Path path);
    }

    public Context getContext() {
        return context;
    }

    private Context context;
    public TableBaseView(View view) {
        super(view);
        this.context = view.getContext();
    }

    public void beforeInit() {}

    public void init() {
        setIndentationEnabled(null);
        setCustomContentMargins(null);
    }

    public void layout() {

    }

    public void didConfigure() {

    }

    public void onDestroy() {

    }

    public Rect getContentMargins() {
        Rect customMargins = getCustomContentMargins();
        if (customMargins != null) {
            return customMargins;
        }
        return tableView.getContentMargins();
    }

    /**
     * Unlike the sticky header, indentation here replaces the left margin with the table's indent
     * width rather than adding to it; the other three sides stay as getContentMargins returned
     * them, in a copy.
     */
    public Rect getAdjustedContentMargins() {

        Rect margins = getContentMargins();
        Rect adjustedMargins = new Rect(margins);

        if (getAutoIndentationEnabled()) {
            adjustedMargins.left = tableView.getIndentWidth();
        }

        return adjustedMargins;
    }


    public void setCustomContentMargins(Rect margins) {
        customContentMargins = margins;
    }

    public Rect getCustomContentMargins() {
        return customContentMargins;
    }

    public void setIndentationEnabled(Boolean enabled) {
        indentationEnabled = enabled;
    }

    public Boolean getIndentationEnabled() {
        return indentationEnabled;
    }

    /**
     * Null means no per-row choice, so the table-wide flag decides.
     */
    public boolean getAutoIndentationEnabled() {
        if (indentationEnabled != null) {
            return indentationEnabled;
        }
        return tableView.getIndentationEnabled();
    }
}
