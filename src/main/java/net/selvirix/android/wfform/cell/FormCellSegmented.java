/*
 * Describes a row with a label and a list of segment titles, one of which is chosen by index.
 */
package net.selvirix.android.wfform.cell;

import java.util.ArrayList;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellSegmentedView;

public class FormCellSegmented extends FormCell {

    public String labelText;
    public java.util.List<String> items;
    /**
     * Index into items, defaulting to 0 even while the list is empty.
     */
    public int selectedItem = 0;

    public FormCellSegmented() {
        layoutId = R.layout.cell_segmented;
        viewClass = FormCellSegmentedView.class;

        items = new ArrayList<>();
    }

}
