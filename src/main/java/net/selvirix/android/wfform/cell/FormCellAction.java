/*
 * Describes a selectable action row with a label and a visual style, bound to the action layout
 * and FormCellActionView.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellActionView;

public class FormCellAction extends FormCell {

    public enum Style {
        DEFAULT,
        DESTRUCTIVE,
    }

    public String labelText;
    public Style style;

    public FormCellAction() {
        layoutId = R.layout.cell_action;
        viewClass = FormCellActionView.class;

        allowSelection = true;

        // Style starts as DEFAULT; the caller assigns DESTRUCTIVE to change it.
        style = Style.DEFAULT;
    }

}
