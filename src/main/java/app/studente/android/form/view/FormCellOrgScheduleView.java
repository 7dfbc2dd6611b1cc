/*
 * Horizontal strip of day circles for picking days before the cell's baseDate. build makes one
 * item per day, from getMaxPlannedDays days back up to the day before, then adds a last,
 * unselectable target item for baseDate. It marks the items whose offset is in cell.days. A tap
 * toggles an item, and refreshDays rewrites cell.days from all items so the strip and the cell
 * stay in step. init and layout move the right margin into recycler padding.
 */
package app.studente.android.form.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;
import app.studente.android.form.cell.FormCellOrgSchedule;
import app.studente.android.util.EasyTime;
import app.studente.android.util.OrganizerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.selvirix.android.wfform.FormCellView;

import org.apache.commons.lang3.StringUtils;

public class FormCellOrgScheduleView extends FormCellView {
    /**
     * One day circle: its day, month and weekday labels, whether it is chosen, and whether it is
     * the baseDate item.
     */
    private static class Item {
        String labelDay;
        String labelMonth;
        String labelWeek;
        boolean isSelected = false;
        boolean isTarget = false;
    }

    RecyclerView recyclerView;
    /**
     * Replaced wholesale by build; the adapter and click handling read this field.
     */
    List<Item> items = new ArrayList<>();
    private Adapter adapter;

    public FormCellOrgScheduleView(View view) {
        super(view);
        recyclerView = contentView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void init() {
        super.init();

        Rect contentMargins = tableView.getContentMargins();

        // No right content margin, so the recycler view extends to the border of the screen.
        Rect overridden = new Rect(contentMargins);
        overridden.right = 0;
        setCustomContentMargins(overridden);
    }

    @Override
    public void layout() {
        super.layout();

        // The right margin is applied as padding of the recycler view instead.
        Rect actualMargins = tableView.getAdjustedContentMargins();
        recyclerView.setPadding(0, 0, actualMargins.right, 0);
        recyclerView.setClipToPadding(false);
    }

    public void build() {
        super.build();

        FormCellOrgSchedule cell = (FormCellOrgSchedule)state;
        Date baseDate = cell.baseDate;
        List<Item> items = new ArrayList<>();

        int maxDays = OrganizerManager.getInstance().getMaxPlannedDays();

        // With maxDays 3, the loop makes positions 0, 1 and 2 for 3, 2 and 1 days before baseDate,
        // and the target lands at position 3. With maxDays 0, only the target remains.
        for (int i = 0; i < maxDays; i++) {
            int delta = maxDays - i;
            Date date = EasyTime.getInstance().addDay(baseDate, -delta);
            Item item = new Item();
            item.labelDay = formatLabelDay(date);
            item.labelMonth = formatLabelMonth(date);
            item.labelWeek = formatLabelWeek(date);
            // Selection is looked up by the offset delta, the same number refreshDays stores.
            item.isSelected = dayIsSelected(delta);
            items.add(item);
        }

        Item targetItem = new Item();
        targetItem.labelDay = formatLabelDay(baseDate);
        targetItem.labelMonth = formatLabelMonth(baseDate);
        targetItem.labelWeek = formatLabelWeek(baseDate);
        targetItem.isTarget = true;

        items.add(targetItem);

        this.items = items;
        adapter.notifyDataSetChanged();

        // Scrolls to the target only on the first build of this cell. firstScroll lives in the
        // cell, so later rebuilds do not scroll.
        if (!cell.firstScroll) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }

        cell.firstScroll = true;
    }

    boolean dayIsSelected(int day) {
        FormCellOrgSchedule cell = (FormCellOrgSchedule)state;
        // Linear scan that relies on cell.days being non-null, which the cell constructor and
        // refreshDays ensure.
        for (int d: cell.days) {
            if (d == day) {
                return true;
            }
        }
        return false;
    }

    String formatLabelDay(Date date) {
        // Makes a new formatter on each call, in the default locale. "d" gives the day of the
        // month without a leading zero.
        SimpleDateFormat formatter = new SimpleDateFormat("d", Locale.getDefault());
        return formatter.format(date);
    }

    String formatLabelMonth(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.getDefault());
        String formatted = formatter.format(date);
        // StringUtils.capitalize upper-cases only the first character, which matters for locales
        // whose short month names are lower case.
        return StringUtils.capitalize(formatted);
    }

    String formatLabelWeek(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
        String formatted = formatter.format(date);
        return StringUtils.capitalize(formatted);
    }

    void handleClick(int position) {
        Item item = items.get(position);
        // The target item cannot be toggled.
        if (!item.isTarget) {
            item.isSelected = !item.isSelected;
            // cell.days is rebuilt before rebinding, so the cell reflects the tap at once.
            refreshDays();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks items from the end so that the index equals days before baseDate. With four items,
     * index 0 is the target at position 3 and is skipped, and index 1 is position 2, one day back.
     */
    void refreshDays() {
        FormCellOrgSchedule cell = (FormCellOrgSchedule)state;

        List<Integer> days = new ArrayList<>();
        int itemsCount = this.items.size();

        for (int i = 0; i < itemsCount; i++) {
            Item item = items.get(itemsCount - i - 1);
            if (!item.isTarget && item.isSelected) {
                // Offsets come out in increasing order, whatever order they were tapped in.
                days.add(i);
            }
        }

        cell.days = days;
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.DayViewHolder> {
        class DayViewHolder extends RecyclerView.ViewHolder {
            public TextView labelTop;
            public TextView labelBottom;
            public TextView labelDay;
            public ViewGroup circleView;
            public GradientDrawable circleDrawable;

            DayViewHolder(View itemView) {
                super(itemView);
                labelTop = itemView.findViewById(R.id.labelTop);
                labelBottom = itemView.findViewById(R.id.labelBottom);
                labelDay = itemView.findViewById(R.id.labelDay);
                circleView = itemView.findViewById(R.id.circleView);

                circleDrawable = new GradientDrawable();
                circleDrawable.setShape(GradientDrawable.OVAL);
                circleView.setBackground(circleDrawable);

                circleView.setClipChildren(false);
                circleView.setClipToPadding(false);
            }
        }

        @NonNull
        @Override
        public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.form_org_schedule_day, parent, false);
            DayViewHolder holder = new DayViewHolder(view);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DayViewHolder holder = (DayViewHolder)recyclerView.findContainingViewHolder(view);
                    // The position is NO_POSITION while the adapter is updating, and such a click
                    // is ignored.
                    if (holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        handleClick(holder.getAdapterPosition());
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
            Item item = items.get(position);
            holder.labelDay.setText(item.labelDay);
            holder.labelTop.setText(item.labelWeek);
            holder.labelBottom.setText(item.labelMonth);

            int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.org_schedule_cell_spacing);
            int last = items.size() - 1;

            int margin;
            // Every item but the last gets end spacing, so no gap follows the target; the recycler
            // padding supplies the edge space.
            if (position < last) {
                margin = spacing;
            } else {
                margin = 0;
            }
            ((ViewGroup.MarginLayoutParams)holder.itemView.getLayoutParams()).setMarginEnd(margin);

            int fillColor;
            @ColorInt int textPrimary;
            int strokeWidth;

            TypedValue tv = new TypedValue();
            // Resolves the theme's primary text color to a resource id, used for unselected days.
            getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);

            @ColorInt
            int formSeparator = getContext().getColor(R.color.formSeparatorColor);
            @ColorInt
            int mainTextColor = getContext().getColor(tv.resourceId);

            // Selected wins over target, though handleClick never selects the target. Selected
            // days get the primary fill and the target a grey fill, both with white text and no
            // outline. Other days have a transparent fill, a 2-pixel separator-colored stroke and
            // the theme's text color.
            if (item.isSelected) {
                fillColor = getContext().getColor(R.color.colorPrimary);
                textPrimary = Color.WHITE;
                strokeWidth = 0;
            } else if (item.isTarget) {
                fillColor = getContext().getColor(R.color.grey2);
                textPrimary = Color.WHITE;
                strokeWidth = 0;
            } else {
                fillColor = 0;
                textPrimary = mainTextColor;
                strokeWidth = 2;
            }

            holder.circleDrawable.setStroke(strokeWidth, formSeparator);
            holder.circleDrawable.setColor(fillColor);

            holder.labelDay.setTextColor(textPrimary);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
