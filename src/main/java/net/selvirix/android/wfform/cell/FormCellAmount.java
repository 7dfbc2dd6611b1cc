/*
 * Describes a selectable amount row with a label, an integer value and its bounds, shown through
 * FormCellAmountView.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellAmountView;

public class FormCellAmount extends FormCell {

    public String labelText;
    /**
     * The defaults give a range of 0 to 100 starting at 0; nothing in this class clamps value to
     * the bounds.
     */
    public Integer minimumValue = 0;
    public Integer maximumValue = 100;
    public Integer value = 0;

    public FormCellAmount() {
        layoutId = R.layout.cell_amount;
        viewClass = FormCellAmountView.class;
        allowSelection = true;
    }

}
