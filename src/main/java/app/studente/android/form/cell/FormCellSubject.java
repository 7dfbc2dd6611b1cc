/*
 * Cell model holding the chosen subject, whether a none choice is offered, and the text shown for
 * none.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.firebase.model.Subject;
import app.studente.android.form.view.FormCellSubjectView;
import app.studente.android.util.AppManager;

import net.selvirix.android.wfform.FormCell;

public class FormCellSubject extends FormCell {
    public Subject subject;
    public boolean allowNone = false;
    public String subjectNoneString = null;

    public FormCellSubject() {
        super();
        layoutId = R.layout.form_cell_subject;
        viewClass = FormCellSubjectView.class;

        allowSelection = true;

        // Reads the AppManager singleton's context, so that context must be set before any of
        // these cells is built.
        subjectNoneString = AppManager.getInstance().context.getString(R.string.subject);
    }
}
