/*
 * Shows a horizontal, scrollable row of color circles: the first circle is the cell's default
 * color and the rest are its listed colors, with a tick on the selected one. build copies
 * defaultColor followed by s.colors into the colors list and refreshes the adapter. Tapping a
 * circle writes the matching selectedIndex back into the state and rebinds every item. init and
 * layout together let the row reach the right edge of the table, while the last item still lines
 * up with the normal content margin.
 */
package net.selvirix.android.wfform.view;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellColor;

public class FormCellColorView extends FormCellView {
    // views
    RecyclerView recyclerView;
    /**
     * Adapter positions are offset by one from state indices: position 0 is defaultColor, and
     * position k is entry k - 1 of s.colors.
     */
    List<Integer> colors = new ArrayList<Integer>();
    private Adapter adapter;

    public class Adapter extends RecyclerView.Adapter<Adapter.ColorViewHolder> {

        Adapter() {
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View cellView = inflater.inflate(R.layout.cell_color_view, parent, false);
            ColorViewHolder holder = new ColorViewHolder(cellView);

            holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormCellColor s = (FormCellColor) state;
                    // Looking up the holder at click time gives its current adapter position,
                    // because a holder created here is later bound to other positions.
                    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
                    if (holder != null) {
                        Integer index = holder.getAdapterPosition();
                        // position 0 is the default color, the rest map to state colors
                        if (index > 0) {
                            index = index - 1;
                        } else {
                            index = null;
                        }
                        s.selectedIndex = index;
                        // Rebinding every item hides the tick on the previously selected circle
                        // and shows it on the new one.
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            FormCellColor s = (FormCellColor) state;
            Integer color = colors.get(position);

            // container spacing
            final int spacing = getContext().getResources().getDimensionPixelSize(R.dimen.form_cell_color_spacing);
            // Every item except the last gets a right margin equal to the spacing dimension. With
            // three colors, positions 0 and 1 get the spacing and position 2 gets 0.
            int rightValue = spacing;
            if (position >= colors.size() - 1) {
                rightValue = 0;
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.innerContainer.getLayoutParams();
            params.rightMargin = rightValue;
            holder.innerContainer.setLayoutParams(params);

            // circle color
            holder.circleDrawable.setColor(color);

            // selected
            int visibility = View.GONE;

            Integer selectedIndexOffset = s.selectedIndexOffset();
            if (selectedIndexOffset == position) {
                visibility = View.VISIBLE;
            }
            holder.colorTick.setVisibility(visibility);
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup innerContainer;
            public ViewGroup colorCircle;
            public ImageView colorTick;
            public GradientDrawable circleDrawable;

            ColorViewHolder(View view) {
                super(view);
                innerContainer = view.findViewById(R.id.innerContainer);
                colorCircle = view.findViewById(R.id.colorCircle);
                colorTick = view.findViewById(R.id.colorTick);

                // One GradientDrawable per holder lets onBindViewHolder recolor the circle with
                // setColor instead of creating a new background on each bind.
                circleDrawable = new GradientDrawable();
                circleDrawable.setShape(GradientDrawable.OVAL);
                colorCircle.setBackground(circleDrawable);
            }
        }
    }

    public FormCellColorView(View view) {
        super(view);

        // recycler view
        recyclerView = contentView.findViewById(R.id.recyclerView);

        // recycler view layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // recycler view source
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }

    // make it full width
    @Override
    public void init() {
        super.init();
        Rect margins = tableView.getContentMargins();
        Rect customMargins = new Rect(margins);
        // Zeroing the right content margin lets the recycler view extend to the cell's right edge.
        customMargins.right = 0;
        setCustomContentMargins(customMargins);
    }

    @Override
    public void layout() {
        super.layout();
        Rect margins = tableView.getAdjustedContentMargins();
        // The removed margin comes back as right padding. With clipToPadding off, items scroll
        // through the padding area, while the last item still stops at the usual margin.
        recyclerView.setPadding(0, 0, margins.right, 0);
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void build() {
        super.build();
        FormCellColor s = (FormCellColor) state;
        // A new list is built on each call, so the adapter always sees the default color first,
        // followed by the state's colors.
        this.colors = new ArrayList<>();
        this.colors.add(s.defaultColor);
        for (Integer color : s.colors) {
            this.colors.add(color);
        }
        adapter.notifyDataSetChanged();

        // firstScroll is cleared on the first build. The scroll to the selected color therefore
        // happens once per state, and later rebuilds keep the user's scroll position.
        if (s.firstScroll) {
            s.firstScroll = false;
            recyclerView.scrollToPosition(s.selectedIndexOffset());
        }
    }

}
