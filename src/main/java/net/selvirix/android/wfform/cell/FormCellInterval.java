/*
 * Describes a selectable duration row as hours and minutes, with conversion to and from seconds
 * and a minute step that must divide 60 evenly.
 */
package net.selvirix.android.wfform.cell;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellIntervalView;

public class FormCellInterval extends FormCell {

    public String labelText;
    public int hour = 0;
    public int minute = 0;

    private int minuteStep = 5;

    public FormCellInterval() {
        layoutId = R.layout.cell_interval;
        viewClass = FormCellIntervalView.class;
        allowSelection = true;
    }

    /**
     * Leftover seconds are dropped and hours are not wrapped, e.g. 5430 gives hour 1, minute 30,
     * and getSeconds then returns 5400.
     */
    public void setSeconds(int seconds) {
        hour = seconds / 3600;
        minute = (seconds / 60) % 60;
    }

    public void setMinuteStep(Integer minuteStep) {
        // A step that is not positive or does not divide 60, such as 7, is ignored and the
        // previous step stays.
        if (minuteStep > 0 && 60 % minuteStep == 0) {
            this.minuteStep = minuteStep;
        }
    }

    public Integer getMinuteStep() {
        return this.minuteStep;
    }

    public int getSeconds() {
        return hour * 3600 + minute * 60;
    }

}
