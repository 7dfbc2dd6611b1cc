/*
 * Data holder for a reminder cell: the reminder date, a base date, label text and the
 * intentEnabled and changed flags. It is bound to the reminder layout and FormCellReminderView,
 * with selection enabled.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.form.view.FormCellReminderView;

import java.util.Date;

import net.selvirix.android.wfform.FormCell;

public class FormCellReminder extends FormCell {
    public Date reminderDate = null;
    public boolean intentEnabled = false;
    public Date baseDate;
    public String labelText;
    public boolean changed = false;

    public FormCellReminder() {
        super();
        layoutId = R.layout.form_cell_reminder;
        viewClass = FormCellReminderView.class;

        allowSelection = true;
    }
}
