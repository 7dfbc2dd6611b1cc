/*
 * A form cell view that shows a label and a time of day and lets the user change that time in a
 * picker dialog. build fills both labels from the cell's FormCellTime state. Selecting the cell
 * opens a TimePickerDialog that starts at the stored hour and minute, and onTimeSet writes the
 * chosen values back into that state and redraws the subtitle.
 */
package net.selvirix.android.wfform.view;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellTime;

public class FormCellTimeView extends FormCellView implements TimePickerDialog.OnTimeSetListener {

    TextView titleLabel;
    TextView subtitleLabel;

    public FormCellTimeView(View view) {
        super(view);
        titleLabel = view.findViewById(R.id.titleLabel);
        subtitleLabel = view.findViewById(R.id.subtitleLabel);
    }

    public void build() {
        super.build();
        FormCellTime state = (FormCellTime) this.state;
        titleLabel.setText(state.labelText);
        refreshDate();
    }

    // Shows the selected time in the locale's preferred time format.
    void refreshDate() {
        FormCellTime state = (FormCellTime) this.state;
        // The calendar keeps today's date and only its hour and minute are replaced, so the "jmm"
        // skeleton prints just the time, for example hour 14 and minute 5 as 14:05 or 2:05 PM,
        // depending on locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, state.hour);
        calendar.set(Calendar.MINUTE, state.minute);
        Date time = calendar.getTime();
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "jmm");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        String text = format.format(time);
        subtitleLabel.setText(text);
    }

    TimePickerDialog timePickerDialog;

    @Override
    protected void didSelect(TableView.Path path) {
        super.didSelect(path);
        FormCellTime state = (FormCellTime) this.state;
        // The 24-hour layout follows the device setting.
        boolean is24HourView = DateFormat.is24HourFormat(getContext());

        timePickerDialog = new TimePickerDialog(getContext(), this, state.hour, state.minute, is24HourView);
        timePickerDialog.show();
    }

    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        FormCellTime state = (FormCellTime) this.state;
        // Writing into the shared state means later builds and dialogs start from the new time.
        state.hour = timePicker.getHour();
        state.minute = timePicker.getMinute();
        refreshDate();
    }

    public void onDestroy() {
        super.onDestroy();
        // The field stays null if the cell was never selected.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
    }
}
