/*
 * Shows an action row as a single title whose text color is the form's secondary color, or the
 * form's destructive tint when the cell's style is DESTRUCTIVE.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.widget.TextView;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellAction;

public class FormCellActionView extends FormCellView {

    TextView titleLabel;

    public FormCellActionView(View view) {
        super(view);
        titleLabel = contentView.findViewById(R.id.titleLabel);
    }

    @Override
    public void build() {
        super.build();
        FormCellAction s = (FormCellAction) state;
        titleLabel.setText(s.labelText);

        // The secondary color is the default, and only the DESTRUCTIVE style replaces it.
        int color = form.getSecondaryColor();
        if (s.style == FormCellAction.Style.DESTRUCTIVE) {
            color = form.getDestructiveTint();
        }
        titleLabel.setTextColor(color);
    }

}
