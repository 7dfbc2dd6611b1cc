/*
 * Base view holder for form rows. The data source sets form and state, calls create() once per
 * view and build() as needed, and user selections and long clicks are turned into actions sent to
 * the form.
 */
package net.selvirix.android.wfform;

import android.view.View;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;
import net.selvirix.android.wfform.action.FormActionLongClick;
import net.selvirix.android.wfform.action.FormActionSelection;

public class FormCellView extends TableCellView {

    public Form form;
    public FormCell state;

    // Set once create() has run on this view
    public boolean created = false;

    // Set once build() has run on this view
    public boolean built = false;

    public FormCellView(View itemView) {
        super(itemView);
    }

    // region Methods to customize

    public void build() {
        // Overrides should call super to keep selection, long-click and the icon applied; a null
        // iconDrawableId hides the icon.
        setAllowSelection(state.allowSelection);
        setLongClickEnabled(state.longClickEnabled);
        getIcon().setDrawableResource(state.iconDrawableId);
    }

    public void create() {
        // Custom code
    }

    // endregion

    // region Actions

    @Override
    protected void didSelect(TableView.Path path) {
        // Relies on form having been set by the data source before any user input.
        super.didSelect(path);
        FormActionSelection action = new FormActionSelection(this);
        // The path comes from the table event, not from state.path.
        action.path = path;
        action.identifier = FormCell.actionSelection();
        this.form.sendAction(action);
    }

    @Override
    protected void didLongClick(TableView.Path path) {
        super.didLongClick(path);
        FormActionLongClick action = new FormActionLongClick(this);
        action.path = path;
        action.identifier = FormCell.actionLongClick();
        this.form.sendAction(action);
    }

    // endregion

}
