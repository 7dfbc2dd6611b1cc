package net.selvirix.android.wfform.cell;

import android.graphics.Color;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellColorView;

public class FormCellColor extends FormCell {

    /**
     * List of available colors
     */
    public java.util.List<Integer> colors = new java.util.ArrayList<>();

    /**
     * Index of currently selected color.
     */
    public Integer selectedIndex = null;

    /**
     * Default color displayed before any color is selected (selectedIndex == null)
     */
    public Integer defaultColor;

    public boolean firstScroll = true;

    public FormCellColor() {
        layoutId = R.layout.cell_color;
        viewClass = FormCellColorView.class;

        defaultColor = Color.GRAY;
    }

    /**
     * @return selectedIndex + 1 or 0 if selectedIndex is null
     */
    public Integer selectedIndexOffset() {
        // Index 2 gives 3. Null gives 0, so 0 only ever stands for the no-selection state.
        return (selectedIndex != null) ? selectedIndex + 1 : 0;
    }

}
