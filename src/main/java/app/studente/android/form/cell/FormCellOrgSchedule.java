/*
 * Model for a cell that picks days before baseDate. days holds offsets counted back from baseDate
 * and starts empty. The view sets firstScroll after its first build, so it scrolls to the end only
 * once.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.form.view.FormCellOrgScheduleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selvirix.android.wfform.FormCell;

public class FormCellOrgSchedule extends FormCell {
    public List<Integer> days;
    public boolean firstScroll = false;
    public Date baseDate = null;

    public FormCellOrgSchedule() {
        super();
        layoutId = R.layout.form_cell_org_schedule;
        viewClass = FormCellOrgScheduleView.class;

        days = new ArrayList<>();
        allowSelection = false;
    }
}
