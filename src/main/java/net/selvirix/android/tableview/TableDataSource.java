/*
 * Supplies the table's structure and reacts to its events; the adapter queries it on each rebuild
 * and each bind. Every method is an overridable default: no sections, no rows, null types,
 * separators on, swiping off and moving allowed.
 */
package net.selvirix.android.tableview;

import net.selvirix.android.tableview.view.StickyHeaderView;
import net.selvirix.android.tableview.view.TableBaseView;
import net.selvirix.android.tableview.view.TableCellView;
import net.selvirix.android.tableview.view.TableHeaderGroupedView;

public class TableDataSource {
    public int numberOfSections() {
        return 0;
    }

    public int numberOfRowsInSection(int section) {
        return 0;
    }

    /**
     * Becomes the header placeholder's height, in pixels.
     */
    public int stickyHeaderHeightAt(int section) {
        return 0;
    }

    public String stickyHeaderTypeAt(int section) {
        return null;
    }

    public String headerTypeAt(int section) {
        return null;
    }

    /**
     * Any reported row needs a registered prototype type here, because the adapter throws on a
     * null or unknown type.
     */
    public String cellTypeAt(TableView.Path path) {
        return null;
    }

    public boolean displaySeparatorAt(TableView.Path path) {
        return true;
    }

    public String titleForHeaderAt(int section) {
        return null;
    }

    public String titleForFooterAt(int section) {
        return null;
    }

    public void configureStickyHeader(StickyHeaderView view, int section) {}
    public void configureHeader(TableHeaderGroupedView view, int section) {}
    public void configureCell(TableCellView view, TableView.Path path) {}

    // This is the place in which the View can be customized
    public void onCreateTableBaseView(TableBaseView view) {}

    public void didSelectCell(TableView.Path path) {}
    public void onLongClickCell(TableView.Path path) {}

    // editing

    public boolean canSwipeAt(TableView.Path path) {
        return false;
    }

    /**
     * Only takes effect while the adapter's editing mode is on.
     */
    public boolean canMoveAt(TableView.Path path) {
        return true;
    }

    /**
     * Receives the paths of the two cell positions involved in each move.
     */
    public void onCellMove(TableView.Path fromPath, TableView.Path toPath) {}


    // swipe view

    public TableCellView.SwipeAction swipeActionAt(TableView.Path path) {
        return null;
    }
}
