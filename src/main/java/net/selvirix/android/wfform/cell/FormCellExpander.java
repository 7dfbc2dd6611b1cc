/*
 * Describes a selectable row with a label and an expanded flag that starts collapsed, shown
 * through FormCellExpanderView.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellExpanderView;

public class FormCellExpander extends FormCell {

    public String labelText;
    public boolean expanded = false;

    public FormCellExpander() {
        layoutId = R.layout.cell_expander;
        viewClass = FormCellExpanderView.class;
        allowSelection = true;
    }

    /**
     * Builds the expand action identifier from the name "expand" and this class.
     */
    public static String actionExpand() {
        return FormCell.identifierForAction("expand", FormCellExpander.class);
    }

}
