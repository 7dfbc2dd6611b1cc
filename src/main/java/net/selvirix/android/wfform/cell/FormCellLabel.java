/*
 * Describes a row that only shows a label text, bound to the label layout and FormCellLabelView.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellLabelView;

public class FormCellLabel extends FormCell {

    public String labelText;

    public FormCellLabel() {
        layoutId = R.layout.cell_label;
        viewClass = FormCellLabelView.class;
    }

}
