/*
 * Shows a read-only cell whose title comes from the FormCellLabel state's labelText, set again on
 * every build so a reused view shows the current state.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.widget.TextView;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellLabel;

public class FormCellLabelView extends FormCellView {

    TextView titleLabel = contentView.findViewById(R.id.titleLabel);

    public FormCellLabelView(View view) {
        super(view);
    }

    @Override
    public void build(){
        super.build();

        FormCellLabel state = (FormCellLabel) this.state;

        titleLabel.setText(state.labelText);
    }
}
