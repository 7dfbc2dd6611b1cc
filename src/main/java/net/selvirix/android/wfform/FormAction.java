/*
 * Carries an action identifier together with the cell view that raised it and that view's cell
 * state, taken at construction.
 */
package net.selvirix.android.wfform;

public class FormAction {

    public String identifier;
    public FormCellView view;
    public FormCell state;

    public FormAction(FormCellView cellView) {
        this.view = cellView;
        this.state = cellView.state;
    }

}
