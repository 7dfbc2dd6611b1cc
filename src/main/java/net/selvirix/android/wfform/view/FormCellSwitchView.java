/*
 * Shows a labelled switch bound to the checked flag of a FormCellSwitch state, and reports user
 * toggles to the form as a changed action.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellSwitch;

public class FormCellSwitchView extends FormCellView implements CompoundButton.OnCheckedChangeListener {

    Switch mySwitch = contentView.findViewById(R.id.switch1);
    private boolean checkedFromCode = false;

    public FormCellSwitchView(View view) {
        super(view);

        mySwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void build(){
        super.build();

        FormCellSwitch state = (FormCellSwitch) this.state;

        mySwitch.setText(state.labelText);

        setCheckedSilently(state.checked, false);
    }

    private void setCheckedSilently(boolean checked, boolean animated) {
        // While this flag is set, onCheckedChanged ignores the change, so setting the switch from
        // code neither rewrites the state nor sends an action.
        checkedFromCode = true;
        mySwitch.setChecked(checked);
        if (!animated) {
            // Skipping to the final drawable state removes the toggle animation.
            mySwitch.jumpDrawablesToCurrentState();
        }
        checkedFromCode = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!checkedFromCode){

            FormCellSwitch state = (FormCellSwitch) this.state;
            state.checked = isChecked;

            // The action carries this view and the changed identifier to the form.
            FormAction action = new FormAction(this);
            action.identifier = FormCell.actionChanged();

            this.form.sendAction(action);
        }
    }

    /**
     * Changes only the switch; state.checked is left for the caller to update.
     */
    public void setSwitchChecked(boolean checked, boolean animated){
        setCheckedSilently(checked, animated);
    }
}
