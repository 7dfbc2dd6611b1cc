/*
 * Action built from a form cell view that holds the table path of a selection; the path stays null
 * until assigned.
 */
package net.selvirix.android.wfform.action;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCellView;

public class FormActionSelection extends FormAction {

    public TableView.Path path;

    public FormActionSelection(FormCellView cellView) {
        super(cellView);
    }

}
