/*
 * Action built from a form cell view that holds the table path of a long click; the constructor
 * leaves it null.
 */
package net.selvirix.android.wfform.action;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCellView;

public class FormActionLongClick extends FormAction {

    public TableView.Path path;

    public FormActionLongClick(FormCellView cellView) {
        super(cellView);
    }

}
