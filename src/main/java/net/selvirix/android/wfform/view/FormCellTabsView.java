/*
 * Shows the tabs of a FormCellTabs state as a horizontally scrolling row of chips, optionally
 * followed by one button, and turns taps into selection changes and form actions. build rebuilds
 * two parallel lists: items feeds the adapter and holds every tab and then the optional button,
 * while tabs holds only the tab entries. Because tabs come first, an adapter position below
 * tabs.size() equals the index into state.tabs and state.selectedIndexes, which handleTabClick and
 * onBindViewHolder rely on. A selection change redraws the whole list and sends a tab-changed
 * action; the button sends its own action.
 */
package net.selvirix.android.wfform.view;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellTabs;

public class FormCellTabsView extends FormCellView {

    List<Item> items = new ArrayList<>();
    List<TabItem> tabs = new ArrayList<>();

    private Adapter adapter;
    RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);

    public FormCellTabsView(View view) {
        super(view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void init(){
        super.init();

        // The right content margin is zeroed for this cell so the row can scroll to the edge of
        // the table; layout puts that margin back as end padding of the list.
        Rect margins = tableView.getContentMargins();

        Rect copy = new Rect(margins);
        copy.right = 0;

        setCustomContentMargins(copy);
    }

    @Override
    public void layout (){
        super.layout();

        Rect margins = tableView.getAdjustedContentMargins();
        // With clipping off, items scroll under the padding, and the last item can still come to
        // rest at the normal right margin.
        recyclerView.setPadding(0, 0, margins.right, 0);
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void build(){
        super.build();

        FormCellTabs state = (FormCellTabs) this.state;

        this.items = new ArrayList<>();
        this.tabs = new ArrayList<>();

        for (int index = 0; index < state.tabs.size(); index++) {
            FormCellTabs.Tab tab = state.tabs.get(index);

            TabItem item;
            // The style picks the item subclass, which also picks the view type and so the chip
            // layout the adapter inflates.
            if (state.tabsStyle == FormCellTabs.TabsStyle.COMPACT){
                item = new CompactTabItem();
            } else {
                item = new DefaultTabItem();
            }
            item.tab = tab;
            this.items.add(item);

            this.tabs.add(item);
        }

        if (state.buttonEnabled) {
            ButtonItem button = new ButtonItem();
            this.items.add(button);
        }

        // Compact tabs get the fixed small cell height; the default style wraps the chips.
        int newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (state.tabsStyle == FormCellTabs.TabsStyle.COMPACT){
            newHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.cell_small_height);
        }

        ViewGroup.LayoutParams recyclerViewParams = this.recyclerView.getLayoutParams();
        recyclerViewParams.height = newHeight;
        this.recyclerView.setLayoutParams(recyclerViewParams);

        this.adapter.notifyDataSetChanged();

        // The scroll to the first selected tab happens once per state. firstScroll is set after
        // the first build whether or not a scroll was requested or done, and an index past the
        // last tab is skipped.
        if (state.requestFirstScroll && !state.firstScroll && state.selectedIndexes.size() > 0) {
            Integer selIndex = state.selectedIndexes.get(0);
            if (selIndex < this.tabs.size()) {
                this.recyclerView.scrollToPosition(selIndex);
            }
        }
        state.firstScroll = true;
    }

    void handleButtonClick() {
        FormAction action = new FormAction(this);
        action.identifier = FormCellTabs.actionTabButton();
        this.form.sendAction(action);
    }

    void handleTabClick(Integer index) {
        FormCellTabs state = (FormCellTabs) this.state;

        // selectedIndexes.remove gets an Integer, so it removes that value rather than the element
        // at that position.
        if (state.indexIsSelected(index)) {
            if (state.allowTabDeselection) {
                state.selectedIndexes.remove(index);
            }
        } else {
            // Single selection replaces the list: with [2] selected, tapping 4 gives [4], while
            // with multiple tabs allowed it gives [2, 4].
            if (state.allowMultipleTabs) {
                state.selectedIndexes.add(index);
            } else {
                state.selectedIndexes = new ArrayList<>(Arrays.asList(index));
            }
        }

        // Every chip is rebound, since one tap can check or uncheck more than the tapped chip.
        this.adapter.notifyDataSetChanged();

        // The action is sent even when a selected tab was tapped and deselection is not allowed,
        // which leaves the selection unchanged.
        FormAction action = new FormAction(this);
        action.identifier = FormCellTabs.actionTabChanged();
        this.form.sendAction(action);
    }

    private static class Item {
    }

    private static class TabItem extends Item {
        FormCellTabs.Tab tab;
    }

    private static class DefaultTabItem extends TabItem {
        /**
         * The view-type numbers must stay distinct. getItemViewType returns 0 for an unknown item,
         * and onCreateViewHolder builds a button for any type other than the two tab types.
         */
        static int viewType = 1;
    }

    private static class CompactTabItem extends TabItem {
        static int viewType = 2;
    }

    private static class ButtonItem extends Item {
        static int viewType = 3;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {
            MyViewHolder(View itemView) {
                super(itemView);
            }
        }

        class TabViewHolder extends MyViewHolder {
            public Chip chip;

            TabViewHolder(View itemView, Chip chip) {
                super(itemView);
                this.chip = chip;
            }
        }

        class ButtonViewHolder extends MyViewHolder {
            public MaterialButton button;

            ButtonViewHolder(View view) {
                super(view);

                button = view.findViewById(R.id.button);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            boolean isDefaultTab = viewType == DefaultTabItem.viewType;
            boolean isCompactTab = viewType == CompactTabItem.viewType;

            MyViewHolder holder;
            if (isDefaultTab || isCompactTab) {
                // A tab holder is a wrapper from cell_tabs_tab with the chip, compact or default
                // by view type, added inside it; the holder keeps the chip for binding.
                ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cell_tabs_tab, parent, false);

                Chip chip;
                if (isCompactTab) {
                    chip = (Chip) inflater.inflate(R.layout.cell_tabs_tab_compact, view, false);
                } else {
                    chip = (Chip) inflater.inflate(R.layout.cell_tabs_tab_default, view, false);
                }

                view.addView(chip);

                holder = new TabViewHolder(view, chip);

                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time because a holder is reused for
                        // different positions; a click during a pending update, with no adapter
                        // position, is ignored.
                        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
                        if (holder == null) return;

                        final int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION){
                            handleTabClick(position);
                        }
                    }
                });
            } else {
                View view = inflater.inflate(R.layout.cell_tabs_button, parent, false);
                ButtonViewHolder buttonViewHolder = new ButtonViewHolder(view);
                holder = buttonViewHolder;

                buttonViewHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonClick();
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            FormCellTabs state = (FormCellTabs) FormCellTabsView.this.state;

            Item item = items.get(position);
            if (item instanceof TabItem) {
                TabItem tabItem = (TabItem) item;

                TabViewHolder viewHolder = (TabViewHolder) holder;

                Chip chip = viewHolder.chip;

                // Padding and spacing use the regular dimensions unless the item is a compact tab.
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_regular_padding);
                int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_regular_spacing);

                boolean isTabCompact = item instanceof CompactTabItem;
                if (isTabCompact) {
                    padding = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_compact_padding);
                    spacing = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_compact_spacing);
                }

                int extraMarginEnd = 0;
                // Spacing goes after every tab but the last: with three tabs, positions 0 and 1
                // get it and position 2 gets 0.
                if (position < tabs.size() - 1) {
                    extraMarginEnd = spacing;
                }

                viewHolder.itemView.setPadding(0, padding, 0, padding);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
                layoutParams.setMarginEnd(extraMarginEnd);
                viewHolder.itemView.setLayoutParams(layoutParams);

                // Only compact chips get this color. A compact and a default tab never share a
                // holder because their view types differ, so default chips keep their layout
                // color.
                if (isTabCompact){
                    chip.setTextColor(getContext().getColorStateList(R.color.chip_compact_text));
                }

                chip.setText(tabItem.tab.text);
                chip.setChecked(state.indexIsSelected(position));
                // Jumping to the final state keeps a rebind from animating the check change.
                chip.jumpDrawablesToCurrentState();

            } else if (item instanceof ButtonItem){
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;

                int extraLeftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_button_regular_margin);
                int textSizeResId = R.dimen.form_tabs_button_text_regular;
                int iconMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.form_tabs_button_r_icon_margin);

                if (state.tabsStyle == FormCellTabs.TabsStyle.COMPACT){
                    extraLeftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.form_tabs_button_compact_margin);
                    textSizeResId = R.dimen.form_tabs_button_text_compact;
                    iconMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.form_tabs_button_c_icon_margin);
                }

                // The gap before the button is left out when there are no tabs, so the button
                // starts at the row's edge.
                int marginLeft = state.tabs.size() == 0 ? 0 : extraLeftMargin;

                MaterialButton btn = buttonViewHolder.button;
                // The dimension is already in pixels, so it is passed with COMPLEX_UNIT_PX to
                // avoid scaling it again.
                btn.setTextSize (TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(textSizeResId));
                btn.setIconPadding(iconMargin);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
                layoutParams.leftMargin = marginLeft;
                btn.setLayoutParams(layoutParams);
                btn.setText(state.buttonTitle);
                btn.setIconResource(state.buttonIconId);

            }
        }

        @Override
        public int getItemViewType(int position) {
            Item item = items.get(position);

            if (item instanceof DefaultTabItem) {
                return DefaultTabItem.viewType;
            } else if (item instanceof CompactTabItem) {
                return CompactTabItem.viewType;
            } else if (item instanceof ButtonItem) {
                return ButtonItem.viewType;
            }

            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
