/*
 * Flattens the sections and rows reported by a TableDataSource into one list of header, cell and
 * footer items for a RecyclerView, and binds each item through the data source's configure hooks.
 * reload, insertRows and deleteRows rebuild that list with updateItems before notifying the
 * RecyclerView, so every position lookup must match the list that the notification refers to. Each
 * item carries a type string that resolves to a registered TablePrototype, and that prototype's
 * index in the prototype list doubles as the RecyclerView view type. Sticky headers live in a
 * separate list of per-section entries, each pointing at a StickyHeader holder that is built once
 * when it is registered.
 */
package net.selvirix.android.tableview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.selvirix.android.tableview.view.FooterGroupedDefaultView;
import net.selvirix.android.tableview.view.HeaderGroupedDefaultView;
import net.selvirix.android.tableview.view.TableBaseView;
import net.selvirix.android.tableview.view.TableCellView;
import net.selvirix.android.tableview.view.TableFooterGroupedView;
import net.selvirix.android.tableview.view.TableHeaderGroupedView;
import net.selvirix.android.tableview.view.TableHeaderPlaceholder;

/**
 * Also acts as the listener of every holder it creates, passing cell taps and long presses on to
 * the data source.
 */
public class TableAdapter extends RecyclerView.Adapter<TableBaseView> implements TableBaseView.Listener{

    Context context;
    TableView tableView;
    /**
     * The flat model rebuilt by updateItems; an index into it is an adapter position. It starts
     * empty, so nothing shows until the first rebuild.
     */
    private List<TableItem> tableItems;
    /**
     * Assigned only by updateItems, so it stays null until the first reload, insert or delete.
     */
    private List<StickyHeaderItem> stickyHeadersItems;
    private TableDataSource dataSource;
    /**
     * Order matters here: a prototype's index in this list is the view type handed to
     * onCreateViewHolder.
     */
    private List<TablePrototype> prototypes;
    private List<StickyHeader> stickyHeaders;
    /**
     * Read by canMoveAt, so every row's movability needs both this flag and the data source's own
     * answer.
     */
    private boolean editingEnabled = false;

    public TableAdapter(Context context,TableView tableview){
        this.tableView  = tableview;
        this.context = context;
        tableItems = new ArrayList<>();
        prototypes = new ArrayList<>();
        stickyHeaders = new ArrayList<>();

        // The base data source reports zero sections, so a fresh adapter stays empty until a real
        // source is set.
        setDataSource(new TableDataSource());

        // The three built-in prototypes take indices 0 to 2; registering the same type string
        // later replaces them.
        registerPrototype(new TablePrototype.Header(HeaderGroupedDefaultView.type, HeaderGroupedDefaultView.viewId, HeaderGroupedDefaultView.class));
        registerPrototype(new TablePrototype.Header(TableHeaderPlaceholder.type, TableHeaderPlaceholder.viewId, TableHeaderPlaceholder.class));
        registerPrototype(new TablePrototype.Footer(FooterGroupedDefaultView.type, FooterGroupedDefaultView.viewId, FooterGroupedDefaultView.class));

        editingEnabled = false;
    }

    public void registerPrototype(TablePrototype prototype){
        // Re-registering a type removes the old entry and appends the new one, so every prototype
        // registered after it shifts down one index, and its view type shifts with it.
        Integer ret = findPrototypeByType(prototype.type);
        if(ret != null){
            // Unboxing to int makes remove pick by position, not by looking for an equal Integer
            // object.
            int index = ret;
            prototypes.remove(index);
        }
        prototypes.add(prototype);
    }

    public void registerStickyHeader(StickyHeader stickyHeader){
        Integer ret = findStickyHeaderByType(stickyHeader.type);
        if(ret != null){
            int index = ret;
            stickyHeaders.remove(index);
        }

        // The holder is created and initialised once, here, with the adapter's context, and is
        // then shared by every section using this type. tableView is set before beforeInit and
        // init so those hooks can reach it.
        stickyHeader.createViewHolder(context);
        stickyHeader.viewHolder.tableView = this.tableView;
        stickyHeader.viewHolder.beforeInit();
        stickyHeader.viewHolder.init();

        stickyHeaders.add(stickyHeader);
    }

    public void setDataSource(TableDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TableDataSource getDataSource() {
        return dataSource;
    }

    public void setEditingEnabled(boolean enabled) {
        setEditingEnabled(enabled, false);
    }

    public void setEditingEnabled(boolean enabled, boolean animated) {
        // The flag is stored before onEditingChanged runs, because that method calls canMoveAt,
        // which reads it.
        editingEnabled = enabled;
        this.onEditingChanged(enabled, animated);
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    // --- MODEL

    /* Only update tableItems list */
    private void updateItems(){

        // Sticky mode decides header handling ahead of grouping, while grouping decides separators
        // ahead of sticky mode; footers depend on grouping alone. Nothing is notified here, so
        // callers must notify after it returns.
        boolean groupSections = this.tableView.getGroupSections();
        boolean stickyHeaderEnabled = this.tableView.getStickyHeaderEnabled();

        List<TableItem> items = new ArrayList();
        List<StickyHeaderItem> stickyHeaderItems = new ArrayList();

        // Example, grouped and not sticky, with two sections of 2 and 1 rows and no header types
        // or titles: section 0 gets no header, so the list is cell (0,0), cell (0,1), footer 0,
        // header 1, cell (1,0), footer 1, at positions 0 to 5.
        int numberOfSections = dataSource.numberOfSections();

        for (int section = 0; section < numberOfSections; section++) {
            int numberOfRows = dataSource.numberOfRowsInSection(section);
            boolean headersEnabled;
            String headerType = null;
            String headerTitle = null;

            headersEnabled = false;
            if (stickyHeaderEnabled) {
                headerType = dataSource.stickyHeaderTypeAt(section);
                if (headerType != null) {
                    // The type must have been registered with registerStickyHeader; otherwise the
                    // lookup yields null and unboxing it into int throws a NullPointerException.
                    int index = findStickyHeaderByType(headerType);
                    StickyHeaderItem stickyHeaderItem = new StickyHeaderItem();
                    stickyHeaderItem.section = section;
                    // Sections using the same type share one StickyHeader object, and so one view
                    // holder.
                    stickyHeaderItem.header = stickyHeaders.get(index);
                    stickyHeaderItems.add(stickyHeaderItem);

                    headersEnabled = true;
                }
            }

            if (stickyHeaderEnabled) {
                // placeholder only for sections that have a sticky header
                headerType = TableHeaderPlaceholder.type;
            } else {
                // Without sticky headers, a null type means no header unless sections are grouped.
                // In that case the grouped default header with the section's title is used
                // instead.
                headerType = dataSource.headerTypeAt(section);
                if (groupSections) {
                    // if type is null, the default grouped header is used
                    if (headerType == null) {
                        headerType = HeaderGroupedDefaultView.type;
                        headerTitle = dataSource.titleForHeaderAt(section);

                        if (section == 0 && headerTitle == null) { // no default header on the first section without a title
                            headersEnabled = false;
                        } else {
                            headersEnabled = true;
                        }
                    } else headersEnabled = true;
                } else {
                    if (headerType == null) headersEnabled = false;
                    else headersEnabled = true;
                }
            }

            if (headersEnabled) {
                TableItemHeader item = new TableItemHeader();

                item.type = headerType;
                item.section = section;
                item.title = headerTitle;
                // Lets binding give section 0's header a different top margin.
                item.firstItem = (section == 0);
                items.add(item);
            }

            for (int row = 0; row < numberOfRows; row++) {
                TableView.Path path = new TableView.Path(section, row);

                String type = dataSource.cellTypeAt(path);
                // The data source's answer can still be overridden below for a row that ends its
                // section.
                boolean separator = dataSource.displaySeparatorAt(path);
                // Goes through canMoveAt, so a row is only marked editable while the adapter's
                // editing mode is on.
                boolean canMove = this.canMoveAt(path);
                TableCellView.SwipeAction swipeAction = dataSource.swipeActionAt(path);

                if (groupSections) {
                    // In grouped mode the last row of every section loses its separator; with 3
                    // rows, row 2 matches because 2 >= 3 - 1.
                    if (path.row >= numberOfRows - 1) {
                        separator = false;
                    }
                } else if (stickyHeaderEnabled) {

                    // no separator on the last row of a section, except in the last section
                    if (path.row >= numberOfRows -1 && path.section < numberOfSections-1) {
                        separator = false;
                    }
                }

                TableItemCell item = new TableItemCell();

                item.type = type;
                item.path = path;
                item.separatorEnabled = separator;
                item.editingEnabled = canMove;
                item.swipeAction = swipeAction;
                items.add(item);
            }

            // In grouped mode every section gets a footer, even with a null title or no rows;
            // binding then hides the title text instead.
            if (groupSections) {
                boolean lastItem = (section >= numberOfSections - 1);
                String title = dataSource.titleForFooterAt(section);

                TableItemFooter item = new TableItemFooter();
                item.type = FooterGroupedDefaultView.type;
                item.section = section;
                item.lastItem = lastItem;
                item.title = title;
                items.add(item);
            }
        }

        // The fields are assigned only after the loop completes, so if a data source call throws,
        // the previous lists stay in place.
        this.stickyHeadersItems = stickyHeaderItems;
        this.tableItems = items;
    }

    /* Only update views (cell separators only for now) */
    private void updateViews(){

        // Only holders currently on screen are touched; off-screen cells take separatorEnabled
        // from onBindViewHolder. This is needed after partial inserts and deletes because a
        // rebuild can change the separator of rows that are not rebound, such as a section's
        // former last row once a row is appended after it.
        for (int index=0; index < tableItems.size(); index++) {
            TableItem tableItem = tableItems.get(index);
            if (tableItem instanceof TableItemCell) {

                TableItemCell cellItem = (TableItemCell)tableItem;
                boolean separator = cellItem.separatorEnabled;
                RecyclerView.ViewHolder holder = tableView.findViewHolderForAdapterPosition(index);

                if (holder != null) {
                    // The cast relies on the holder at a cell's position being a cell view,
                    // meaning the RecyclerView's positions already match the rebuilt list.
                    TableCellView cellView = (TableCellView)holder;

                    if (cellView.getSeparatorEnabled() != separator) {
                        cellView.setSeparatorEnabled(separator);
                    }
                }
            }
        }

    }

    public void reload(){
        updateItems();
        // After a full rebuild, every visible item is rebound at once, with no per-item
        // notifications.
        notifyDataSetChanged();
        View emptyView = tableView.getEmptyView();
        // The empty view shows, and the table hides, only when the list has no items and the
        // TableView enables the empty view. Headers and footers count as items for isEmpty.
        if(emptyView != null){
            boolean emptyViewEnabled = tableView.isEmptyViewEnabled();
            if(!isEmpty() || !emptyViewEnabled){
                emptyView.setVisibility(View.GONE);
                tableView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
                tableView.setVisibility(View.GONE);
            }

        }
    }


    public void insertRows(List<TableView.Path> list){
        // Positions are looked up after the rebuild because the inserted paths exist only in the
        // new list. A path that is not found gives null, which throws when unboxed for
        // notifyItemInserted.
        updateItems();
        List<Integer> positions = new ArrayList<Integer>();
        for(TableView.Path path: list){
            positions.add(positionFromPath(path));
        }
        // Notifications go out in the order the paths were given, each at its position in the new
        // list.
        for(Integer i: positions){
            notifyItemInserted(i);
        }
        updateViews();
    }

    public void deleteRows(List<TableView.Path> list){
        // Positions come from the old list, before the rebuild, since the deleted paths are gone
        // afterwards.
        List<Integer> positions = new ArrayList<Integer>();
        for(TableView.Path path: list){
            positions.add(positionFromPath(path));
        }
        // Sorting in descending order reports the highest position first, so earlier removals
        // don't shift positions not yet reported. Deleting positions 2 and 5 sends 5 then 2;
        // sending 2 first would move old position 5 to 4.
        Collections.sort(positions);
        Collections.reverse(positions);
        updateItems();
        for(Integer i: positions){
            notifyItemRemoved(i);
        }
        updateViews();
    }

    // --- RECYCLER STUFF

    @Override
    public int getItemViewType(int position) {
        // The view type is the prototype's index in the prototypes list, e.g. 0 for the first
        // built-in header prototype.
        String type = tableItems.get(position).type;
        Integer ret = findPrototypeByType(type);
        if(ret != null)
            return ret;
        // prototypeNotFound always throws, so an unregistered type, including a null cell type,
        // ends in a RuntimeException and the return below is never reached.
        prototypeNotFound(type);
        return 0;
    }

    @Override
    public TableBaseView onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is the index returned by getItemViewType.
        TablePrototype prototype = prototypes.get(viewType);
        View item = null;
        boolean stickyHeaderEnabled = tableView.getStickyHeaderEnabled();
        Context context = viewGroup.getContext();

        // Cells, grouped headers and footers get a wrapper layout, with the prototype's own
        // content placed in its contentView. In sticky mode every header prototype gets only the
        // placeholder layout, with no content attached.
        if(prototype instanceof TablePrototype.Cell){
            item = LayoutInflater.from(context).inflate(R.layout.table_cell, viewGroup, false);
            FrameLayout contentView = item.findViewById(R.id.contentView);
            attachContentView(contentView, prototype);
        }else if(prototype instanceof TablePrototype.Header){
            if (stickyHeaderEnabled) {
                item = LayoutInflater.from(context).inflate(R.layout.table_header_placeholder, viewGroup, false);
            } else {
                item = LayoutInflater.from(context).inflate(R.layout.table_header_g, viewGroup, false);
                FrameLayout contentView = item.findViewById(R.id.contentView);
                attachContentView(contentView, prototype);
            }
        }else if(prototype instanceof TablePrototype.Footer){
            item = LayoutInflater.from(context).inflate(R.layout.table_footer_g, viewGroup, false);
            FrameLayout contentView = item.findViewById(R.id.contentView);
            attachContentView(contentView, prototype);
        }

        // The fields are set before beforeInit and init so both hooks can use them.
        // onCreateTableBaseView runs last, on a fully initialised holder.
        TableBaseView viewHolder = prototype.createViewHolder(item);
        viewHolder.staticView = prototype.staticView;
        viewHolder.listener = this;
        viewHolder.tableView = tableView;
        viewHolder.beforeInit();
        viewHolder.init();
        dataSource.onCreateTableBaseView(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TableBaseView holder, int position) {

        // Dispatch follows the holder's class; the item at this position is cast to the matching
        // item kind, which relies on the prototype for its type producing that class.
        TableItem item = this.tableItems.get(position);

        if (holder instanceof TableHeaderGroupedView) {
            TableItemHeader headerItem = (TableItemHeader) item;
            TableHeaderGroupedView headerView = (TableHeaderGroupedView) holder;
            if (headerView instanceof HeaderGroupedDefaultView) {
                HeaderGroupedDefaultView headerGroupedDefaultView = (HeaderGroupedDefaultView)headerView;
                headerGroupedDefaultView.setTitle(headerItem.title);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)headerGroupedDefaultView.headerContainer.getLayoutParams();
                int defaultMarginTop = context.getResources().getDimensionPixelSize(R.dimen.header_g_margin_top);

                // firstItem is true only for section 0, which takes header_g_margin_top_first
                // instead of the default top margin.
                layoutParams.topMargin = headerItem.firstItem ? context.getResources().getDimensionPixelSize(R.dimen.header_g_margin_top_first) : defaultMarginTop;
                headerGroupedDefaultView.headerContainer.setLayoutParams(layoutParams);
            }

            dataSource.configureHeader(headerView, headerItem.section);

        } else if (holder instanceof TableHeaderPlaceholder) {
            TableItemHeader headerItem = (TableItemHeader) item;
            TableHeaderPlaceholder headerView = (TableHeaderPlaceholder) holder;
            // The returned height goes straight into the layout params, whose unit is pixels.
            int length = dataSource.stickyHeaderHeightAt(headerItem.section);

            ViewGroup.LayoutParams layoutParams = headerView.contentView.getLayoutParams();
            layoutParams.height = length;
            headerView.contentView.setLayoutParams(layoutParams);

        } else if (holder instanceof TableCellView) {

            TableCellView cellView = (TableCellView)holder;
            TableItemCell cellItem = (TableItemCell)item;
            TableView.Path path = cellItem.path;

            cellView.setSeparatorEnabled(cellItem.separatorEnabled);

            // swipe
            cellView.swipeContainer.setBackgroundColor(Color.TRANSPARENT);
            // Holders are recycled, so the swipe background and icon are cleared before the row's
            // own action is applied. Otherwise a row without an action would keep the one set for
            // the row this holder last showed.
            cellView.swipeImageView.setImageDrawable(null);
            TableCellView.SwipeAction swipeAction = cellItem.swipeAction;
            if (swipeAction != null) {
                cellView.swipeContainer.setBackgroundColor(swipeAction.getTintColor());
                cellView.swipeImageView.setImageDrawable(swipeAction.getIconDrawable());
            }

            cellView.setEditingEnabled(cellItem.editingEnabled);

            // Runs after the adapter's own settings, so the data source sees the separator, swipe
            // and editing state already applied.
            dataSource.configureCell(cellView, path);

        } else if (holder instanceof TableFooterGroupedView) {

            TableItemFooter footer = (TableItemFooter) item;
            TableFooterGroupedView footerView = (TableFooterGroupedView) holder;

            if (footerView instanceof FooterGroupedDefaultView) {
                FooterGroupedDefaultView footerGroupedView = (FooterGroupedDefaultView)footerView;

                int defaultMarginBottom = context.getResources().getDimensionPixelSize(
                        R.dimen.footer_g_margin_bottom);

                // The bottom margin drops to 0 only for a title-less footer of the last section; a
                // titled last footer keeps footer_g_margin_bottom.
                int footerMarginBottom = (footer.title == null && footer.lastItem) ? 0 : defaultMarginBottom;
                int titleVisibility = (footer.title == null) ? View.GONE : View.VISIBLE;

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)footerGroupedView.footerContainer.getLayoutParams();
                layoutParams.bottomMargin = footerMarginBottom;
                footerGroupedView.footerContainer.setLayoutParams(layoutParams);

                footerGroupedView.textContainer.setVisibility(titleVisibility);
                footerGroupedView.textView.setText(footer.title);
            }
        }

        // Both hooks run after every kind of binding, following any data source configure call.
        holder.didConfigure();
        holder.layout();
    }

    @Override
    public int getItemCount() {
        return this.tableItems.size();
    }


    @Override
    public void onCellClick(TableView.Path path) {
        dataSource.didSelectCell(path);
    }

    @Override
    public void onCellLongClick(TableView.Path path) {
        dataSource.onLongClickCell(path);
    }

    // --- PRIVATE

    void attachContentView(ViewGroup contentView, TablePrototype prototype){
        // A static prototype has a single View, which is detached from its current parent before
        // being added, since a View can have only one parent. That leaves it in the holder created
        // most recently for the prototype. Recycled prototypes instead inflate a fresh copy of
        // layoutId into each contentView.
        if(prototype.type()== TablePrototype.Type.STATIC){
            View staticView = prototype.staticView;
            if(staticView.getParent() != null) {
                ((ViewGroup) staticView.getParent()).removeView(staticView);
            }
            contentView.addView(staticView);
            staticView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }else{
            LayoutInflater.from(context).inflate(prototype.layoutId, contentView, true);
        }
    }

    /**
     * Updates the model, so later binds see the new flag, and also each cell holder currently on
     * screen, passing animated through; off-screen holders get the flag when rebound.
     */
    private void onEditingChanged(boolean enabled, boolean animated) {
        for (int index=0; index < tableItems.size(); index++) {
            TableItem tableItem = tableItems.get(index);
            if (tableItem instanceof TableItemCell) {
                // As in updateItems, only rows the data source lets move get a handle.
                boolean canMove = canMoveAt(((TableItemCell)tableItem).path);
                ((TableItemCell)tableItem).editingEnabled = canMove;
                TableBaseView holder = (TableBaseView)tableView.findViewHolderForAdapterPosition(index);
                if (holder instanceof TableCellView) {
                    TableCellView cellView = (TableCellView)holder;
                    cellView.setEditingEnabled(canMove);
                    cellView.onEditingChanged(canMove, animated);
                }
            }
        }
    }

    /**
     * Returns null for a position at or past the end of the list and for header or footer
     * positions.
     */
    public TableItemCell cellAtPosition(int position){
        if(position < tableItems.size()){
            TableItem item = tableItems.get(position);
            if(item instanceof TableItemCell){
                return (TableItemCell) item;
            }
        }
        return null;
    }

    /**
     * A linear scan that returns the first index whose stored type equals the argument; a null
     * argument matches nothing.
     */
    private Integer findPrototypeByType(String type){
        for(int i=0; i< prototypes.size(); i++){
            if(prototypes.get(i).type.equals(type))
                return i;
        }
        return null;
    }

    /**
     * Like the prototype lookup; registerStickyHeader replaces by type, so at most one entry holds
     * each type.
     */
    private Integer findStickyHeaderByType(String type){
        for(int i=0; i< stickyHeaders.size(); i++){
            if(stickyHeaders.get(i).type.equals(type))
                return i;
        }
        return null;
    }

    private void prototypeNotFound(String type){
        throw new RuntimeException("Cannot find \"" + type + "\" TableView prototype");
    }

    /**
     * Only cell items are compared, using Path.equals, and null comes back when no cell in the
     * current list has the path.
     */
    public Integer positionFromPath(TableView.Path path){
        for(int i=0;i< tableItems.size(); i++){
            TableItem item = tableItems.get(i);
            if(item instanceof TableItemCell){
                if(((TableItemCell)item).path.equals(path))
                    return i;
            }
        }
        return null;
    }

    /**
     * Finds grouped headers and sticky placeholders alike, since both are TableItemHeader. It
     * returns null for a section without a header, such as an untitled section 0 in grouped mode.
     */
    public Integer positionForHeader(int section) {
        for (int index=0; index < tableItems.size(); index++) {
            TableItem tableItem = tableItems.get(index);
            if (tableItem instanceof TableItemHeader) {
                TableItemHeader headerItem = (TableItemHeader)tableItem;
                if (headerItem.section == section) {
                    return index;
                }
            }
        }

        return null;
    }

    /**
     * Footer items are built only in grouped mode, so otherwise this returns null.
     */
    public Integer positionForFooter(int section) {
        for (int index=0; index < tableItems.size(); index++) {
            TableItem tableItem = tableItems.get(index);
            if (tableItem instanceof TableItemFooter) {
                TableItemFooter footerItem = (TableItemFooter)tableItem;
                if (footerItem.section == section) {
                    return index;
                }
            }
        }

        return null;
    }

    /**
     * Scans backwards so trailing footers are skipped; in the six-item example in updateItems it
     * returns 4.
     */
    public Integer findLastCellPosition() {
        for (int index = tableItems.size() - 1; index >= 0; index--) {
            TableItem tableItem = tableItems.get(index);
            if (tableItem instanceof TableItemCell) {
                return index;
            }
        }
        return null;
    }

    /**
     * Every item counts, so a grouped table with one section and no rows is not empty, because
     * that section still has a footer.
     */
    public boolean isEmpty(){
        return (tableItems.size() == 0);
    }

    /**
     * Checked against both ends of the list; returns an item of any kind.
     */
    public TableItem itemByPosition(int position) {
        if(position < 0 || position >= tableItems.size())
            return null;
        return tableItems.get(position);
    }

    /**
     * Searches the list built by the last rebuild; returns null for a section whose sticky header
     * type was null.
     */
    public StickyHeaderItem stickyHeaderItemAt(int section) {
        for (StickyHeaderItem headerItem : stickyHeadersItems) {
            if (headerItem.section == section)
                return headerItem;
        }
        return null;
    }

    public boolean canSwipeAt(TableView.Path path) {
        return dataSource.canSwipeAt(path);
    }

    /**
     * Both conditions must hold, so with editing off every row reports as not movable, whatever
     * the data source says.
     */
    public boolean canMoveAt(TableView.Path path) {
        return isEditingEnabled() && dataSource.canMoveAt(path);
    }

    /**
     * Returns false when either position is past the end of the list or holds a header or footer;
     * then neither the data source nor the RecyclerView hears of a move.
     */
    public boolean onItemMove(int fromIndex, int toIndex) {

        TableItemCell fromCell = cellAtPosition(fromIndex);
        TableItemCell toCell = cellAtPosition(toIndex);
        // Item paths are row positions and the data source moves its own rows, so the list
        // keeps its items in place.
        if (fromCell != null && toCell != null) {
            dataSource.onCellMove(fromCell.path, toCell.path);
            notifyItemMoved(fromIndex, toIndex);
            return true;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy. Each rebuild replaces it, so a reference kept across a
     * reload points at the old items.
     */
    public List<TableItem> getTableItems() {
        return tableItems;
    }

    // --- INTERNAL CLASSES

    public static class TableItem {
        public String type;

        /**
         * Base items report no section; header, footer and cell items return their own.
         */
        public Integer retrieveSection() {
            return null;
        }
    }

    static public class TableItemHeader extends TableItem {
        public int section;
        public String title;
        /**
         * Set by updateItems, true only for section 0.
         */
        public boolean firstItem;

        @Override
        public Integer retrieveSection() {
            return section;
        }
    }

    static public class TableItemFooter extends TableItem {
        public int section;
        /**
         * True only for the final section's footer; when that footer has no title, its bottom
         * margin drops to 0.
         */
        public boolean lastItem;
        public String title;

        @Override
        public Integer retrieveSection() {
            return section;
        }
    }

    static public class TableItemCell extends TableItem {
        public TableView.Path path;
        /**
         * updateItems overwrites these defaults for every cell.
         */
        public boolean separatorEnabled = true;
        public TableCellView.SwipeAction swipeAction = null;
        public boolean editingEnabled = false;

        @Override
        public Integer retrieveSection() {
            return path.section;
        }
    }

    /**
     * Links a section to the registered StickyHeader, and so to the shared holder used for it.
     */
    public static class StickyHeaderItem {
        public int section;
        public StickyHeader header;
    }

}
