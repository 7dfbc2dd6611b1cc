/*
 * Shows a date form cell as a title plus a localized, capitalized date, and edits the date with
 * the platform DatePickerDialog. Selecting the row opens the picker, seeded from the state's date.
 * onDateSet stores the picked day, redraws the subtitle and sends the form a changed action, and
 * onDestroy dismisses a picker that is still showing.
 */
package net.selvirix.android.wfform.view;

import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellDate;

import org.apache.commons.lang3.text.WordUtils;

public class FormCellDateView extends FormCellView implements DatePickerDialog.OnDateSetListener {
    // views
    TextView titleLabel;
    TextView subtitleLabel;
    DatePickerDialog datePickerDialog = null;

    public FormCellDateView(View view) {
        super(view);

        titleLabel = contentView.findViewById(R.id.titleLabel);
        subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
    }

    @Override
    public void build() {
        super.build();
        FormCellDate s = (FormCellDate) state;
        titleLabel.setText(s.labelText);
        refreshDate();
    }

    private void refreshDate() {
        FormCellDate s = (FormCellDate) state;
        // The skeleton is turned into the locale's preferred order and punctuation for the day,
        // the full month name and the year.
        String template = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM yyyy");
        SimpleDateFormat sdf = new SimpleDateFormat(template, Locale.getDefault());
        String value = sdf.format(s.getDate());
        // Capitalizes each whitespace-separated word, which matters for locales whose month names
        // are lowercase.
        value = WordUtils.capitalize(value);
        subtitleLabel.setText(value);
    }

    @Override
    protected void didSelect(TableView.Path path) {
        super.didSelect(path);

        FormCellDate  s = (FormCellDate) state;
        Calendar c = Calendar.getInstance();
        c.setTime(s.getDate());

        // Calendar months are zero-based, as DatePickerDialog expects, so the fields pass through
        // unchanged.
        datePickerDialog = new DatePickerDialog(getContext(),this ,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        FormCellDate  s = (FormCellDate) state;
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the stored date is midnight of the picked day
        // in the default time zone.
        c.clear();
        c.set(year, month, dayOfMonth);
        s.setDate(c.getTime());
        refreshDate();

        // notify change
        FormAction action = new FormAction(this);
        action.identifier = FormCell.actionChanged();
        form.sendAction(action);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
    }
}
