/*
 * Shows an expandable section header with a label and an arrow icon that sits at 0 degrees when
 * collapsed and is turned 180 degrees when expanded. Selecting the row flips the state's expanded
 * flag, animates the arrow, and sends a FormActionExpand carrying the row path and the new flag.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.action.FormActionExpand;
import net.selvirix.android.wfform.cell.FormCellExpander;

public class FormCellExpanderView extends FormCellView {
    // views
    TextView label1;
    ImageView icon1;

    public FormCellExpanderView(View view) {
        super(view);

        label1 = contentView.findViewById(R.id.label1);
        icon1 = contentView.findViewById(R.id.icon1);
    }

    @Override
    public void build() {
        super.build();
        FormCellExpander s = (FormCellExpander) state;
        label1.setText(s.labelText);
        // The arrow is set without animation, so a rebuilt or recycled row shows it already
        // matching the state.
        this.configureArrow(s.expanded, false);
    }

    protected void configureArrow(boolean expanded, boolean animated) {
        float angle = 0;
        if (expanded) {
            // The negative angle makes the animation from 0 to -180 turn counterclockwise, and
            // collapsing animates back to 0.
            angle = 180;
            angle = -angle;
        }

        if (animated) {
            ViewPropertyAnimator animator = icon1.animate();
            animator.setDuration(200);
            animator.rotation(angle);
            animator.start();
        } else {
            icon1.clearAnimation();
            icon1.setRotation(angle);
        }

    }

    @Override
    protected void didSelect(TableView.Path path) {
        super.didSelect(path);
        FormCellExpander s = (FormCellExpander) state;
        // The flag is toggled before the arrow and the action use it, so both reflect the new
        // state.
        s.expanded = !s.expanded;

        configureArrow(s.expanded, true);

        // compose action
        FormActionExpand action = new FormActionExpand(this);
        action.identifier = FormCellExpander.actionExpand();
        action.path = path;
        action.expanded = s.expanded;

        // send action
        form.sendAction(action);
    }
}
