/*
 * Shows a label above a Material toggle group with one button per item of the FormCellSegmented
 * state, and stores the index of the checked button back into state.selectedItem. build recreates
 * every button with a fresh generated id. The buttons list keeps them in item order, so a checked
 * id can be turned back into an index.
 */
package net.selvirix.android.wfform.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellSegmented;

public class FormCellSegmentedView extends FormCellView implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    TextView label1 = contentView.findViewById(R.id.label1);
    MaterialButtonToggleGroup toggleGroup = contentView.findViewById(R.id.toggleGroup);

    List<MaterialButton> buttons;

    public FormCellSegmentedView(View view) {
        super(view);

        toggleGroup.addOnButtonCheckedListener(this);
        buttons = new ArrayList<>();
    }

    @Override
    public void build(){
        super.build();

        FormCellSegmented state = (FormCellSegmented) this.state;

        label1.setText(state.labelText);

        // Old buttons from a previous state are dropped before inflating, so a reused view never
        // mixes the items of two cells.
        toggleGroup.removeAllViews();
        buttons = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int index = 0; index < state.items.size(); index++) {
            String item = state.items.get(index);

            int btnId  = View.generateViewId();
            MaterialButton btn = (MaterialButton) inflater.inflate(R.layout.cell_segmented_button, toggleGroup, false);
            btn.setText(item);
            btn.setId(btnId);
            buttons.add(btn);

            toggleGroup.addView(btn);
        }

        // A selectedItem equal to or beyond the item count leaves no button checked. With items A,
        // B, C and selectedItem 1, B is checked, which also fires onButtonChecked and stores 1
        // again.
        if (state.selectedItem < buttons.size()) {
            MaterialButton btn = buttons.get(state.selectedItem);
            toggleGroup.check(btn.getId());
        }
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        FormCellSegmented state = (FormCellSegmented) this.state;

        // Uncheck events are ignored, and an id not found in buttons leaves the selection
        // unchanged.
        if (isChecked) {
            int selectedItem = -1;
            for (int index = 0; index < this.buttons.size(); index++) {
                MaterialButton btn = this.buttons.get(index);
                if (btn.getId() == checkedId) {
                    selectedItem = index;
                    break;
                }
            }

            if (selectedItem >= 0) {
                state.selectedItem = selectedItem;
            }
        }
    }
}
