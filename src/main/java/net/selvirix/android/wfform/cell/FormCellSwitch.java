/*
 * Describes a row with a label and an on/off switch state that starts unchecked, shown through
 * FormCellSwitchView.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellSwitchView;

public class FormCellSwitch extends FormCell {

    public String labelText;
    public boolean checked = false;

    public FormCellSwitch() {
        layoutId = R.layout.cell_switch;
        viewClass = FormCellSwitchView.class;
    }

}
