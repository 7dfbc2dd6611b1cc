/*
 * Describes a selectable row holding an hour and a minute, with conversion to and from a count of
 * seconds.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellTimeView;

public class FormCellTime extends FormCell {

    public String labelText;
    public int hour = 0;
    public int minute = 0;

    public FormCellTime() {
        layoutId = R.layout.cell_time;
        viewClass = FormCellTimeView.class;
        allowSelection = true;
    }

    /**
     * Seconds below a full minute are dropped and hours are not wrapped at 24, e.g. 90061 gives
     * hour 25, minute 1.
     */
    public void setSeconds(int seconds) {
        hour = seconds / 3600;
        minute = (seconds / 60) % 60;
    }

    public int getSeconds() {
        return hour * 3600 + minute * 60;
    }

}
