/*
 * Action built from a form cell view that holds a table path and an expanded flag; the constructor
 * leaves them null and false.
 */
package net.selvirix.android.wfform.action;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCellView;

public class FormActionExpand extends FormAction {

    public TableView.Path path;
    public boolean expanded;

    public FormActionExpand(FormCellView cellView) {
        super(cellView);
    }

}
