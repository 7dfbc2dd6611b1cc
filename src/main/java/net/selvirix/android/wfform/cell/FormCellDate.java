/*
 * Describes a selectable date row whose stored date is either null or midnight of its day,
 * starting with the current day; setDate is the only writer of the private field.
 */
package net.selvirix.android.wfform.cell;

import java.util.Calendar;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellDateView;

public class FormCellDate extends FormCell {

    private java.util.Date date;

    public String labelText;

    public FormCellDate() {
        layoutId = R.layout.cell_date;
        viewClass = FormCellDateView.class;
        allowSelection = true;

        setDate(new java.util.Date());
    }

    /**
     * Changes date, makes sure that time is set to midnight
     */
    public void setDate(java.util.Date date) {
        // Null is kept as null, so getDate can return null.
        if (date == null) {
            this.date = null;
        } else {
            Calendar inputDate = Calendar.getInstance();
            inputDate.setTime(date);

            // clear() resets every field, time and milliseconds included, so only the year, month
            // and day set next remain; e.g. 14:35:12.250 becomes 00:00:00.000 of the same day in
            // the default time zone.
            Calendar cleanDate = Calendar.getInstance();
            cleanDate.clear();
            cleanDate.set(inputDate.get(Calendar.YEAR), inputDate.get(Calendar.MONTH), inputDate.get(Calendar.DAY_OF_MONTH));

            this.date = cleanDate.getTime();
        }
    }

    public java.util.Date getDate() {
        return this.date;
    }

}
