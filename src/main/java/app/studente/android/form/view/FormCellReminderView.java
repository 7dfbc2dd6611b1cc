/*
 * Shows a form cell for a reminder date and lets the user set, change or remove it. The
 * FormCellReminder state holds the date, the intentEnabled flag and a changed flag. build sets the
 * title, and refreshIntent writes the subtitle from that state. Selecting the cell opens either a
 * date picker followed by a time picker, or first a menu to edit or remove. Each path writes back
 * into the state and calls refreshIntent again.
 */
package app.studente.android.form.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.studente.android.R;
import app.studente.android.form.cell.FormCellReminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;

import org.apache.commons.lang3.text.WordUtils;

public class FormCellReminderView extends FormCellView {
	/**
	 * Holds the most recently created pickers; each new dialog replaces the reference, and
	 * onDestroy dismisses whichever is still showing.
	 */
	DatePickerDialog datePickerDialog = null;
	TimePickerDialog timePickerDialog = null;
	TextView titleLabel, subtitleLabel;

	public FormCellReminderView(View contentView) {
		super(contentView);
		titleLabel = contentView.findViewById(R.id.titleLabel);
		subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
	}

	@Override
	public void build() {
		super.build();

		FormCellReminder cellState = (FormCellReminder) this.state;
		titleLabel.setText(cellState.labelText);

		refreshIntent();
	}

	/**
	 * Builds the subtitle from the state: the reminder_none text when enabled with no date, a
	 * localized date and time when a date is set, and the reminder_loading text while
	 * intentEnabled is false.
	 */
	void refreshIntent() {
		final FormCellReminder cellState = (FormCellReminder) this.state;

		String subtitle = getContext().getString(R.string.reminder_none);
		if (cellState.intentEnabled) {
			if (cellState.reminderDate != null) {
				// The skeleton "d MMMM" asks for the day and the full month name;
				// getBestDateTimePattern orders and separates them the way the default locale
				// does.
				String datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM");
				SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());

				String timePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
						android.text.format.DateFormat.is24HourFormat(getContext()) ? "Hmm" : "hmm");
				SimpleDateFormat sdfTime = new SimpleDateFormat(timePattern, Locale.getDefault());

				// WordUtils.capitalize upper-cases the first letter of each word, so a month name
				// that the locale writes in lower case appears capitalized.
				subtitle = WordUtils.capitalize(sdf.format(cellState.reminderDate)) + " " + sdfTime.format(cellState.reminderDate);
			}
		} else {
			subtitle = getContext().getString(R.string.reminder_loading);
		}

		subtitleLabel.setText(subtitle);
	}

	@Override
	protected void didSelect(TableView.Path path) {
		super.didSelect(path);

		final FormCellReminder cellState = (FormCellReminder) this.state;

		// Nothing happens while intentEnabled is false; with no date yet the date picker opens
		// directly, otherwise the user first chooses between edit and remove.
		if (cellState.intentEnabled) {
			if (cellState.reminderDate == null) {
				showDatePickerDialog();
			} else {
				showEditDialog();
			}
		}
	}

	void showDatePickerDialog() {
		final FormCellReminder cellState = (FormCellReminder) this.state;

		Date today = new Date();
		Date reminderDate = today;
		if (cellState.reminderDate != null) {
			reminderDate = cellState.reminderDate;
		}
		// The picker never starts in the past: a stored reminder from yesterday opens the picker
		// on today's date.
		if (reminderDate.compareTo(today) < 0) {
			reminderDate = today;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(reminderDate);

		// The time picker is preset from the current time of day, not from any stored reminder.
		Calendar calTime = Calendar.getInstance();
		calTime.setTime(new Date());

		// Date listener
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				final int myYear = year;
				final int myMonth = month;
				final int myDay = day;

				boolean is24Hour = android.text.format.DateFormat.is24HourFormat(getContext());

				// Time listener
				TimePickerDialog.OnTimeSetListener listenerTime = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker tp, int hour, int minute) {
						Calendar cal = Calendar.getInstance();
						// clear() resets every field first, so the stored date has zero seconds
						// and milliseconds rather than those of the current moment.
						cal.clear();
						cal.set(Calendar.YEAR, myYear);
						cal.set(Calendar.MONTH, myMonth);
						cal.set(Calendar.DAY_OF_MONTH, myDay);
						cal.set(Calendar.HOUR, hour);
						cal.set(Calendar.MINUTE, minute);

						cellState.reminderDate = cal.getTime();
						cellState.changed = true;

						refreshIntent();
					}
				};
				// The time picker opens only after a date is confirmed; cancelling the date dialog
				// leaves the state untouched.
				timePickerDialog = new TimePickerDialog(getContext(), listenerTime, calTime.get(Calendar.HOUR_OF_DAY), calTime.get(Calendar.MINUTE), is24Hour);
				timePickerDialog.show();
			}
		};

		// DatePicker
		datePickerDialog = new DatePickerDialog(getContext(), listener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));

		// Days before now are disabled, which matches the clamp applied to the starting date
		// above.
		datePickerDialog.getDatePicker().setMinDate(today.getTime());

		datePickerDialog.setTitle(null);

		datePickerDialog.show();
	}

	/**
	 * Offers Edit and Remove, and dispatches each choice by its identifier rather than its
	 * position in the list.
	 */
	public void showEditDialog() {
		final List<DialogItem> items = new ArrayList<>();

		DialogItem item;
		item = new DialogItem();
		item.identifier = "edit";
		item.title = getContext().getString(R.string.edit);
		items.add(item);

		item = new DialogItem();
		item.identifier = "remove";
		item.title = getContext().getString(R.string.remove);
		items.add(item);

		final List<String> dialogItemTitles = new ArrayList<>();
		for (DialogItem dialogItem : items) {
			dialogItemTitles.add(dialogItem.title);
		}

		String[] modeList = dialogItemTitles.toArray(new String[0]);

		// Alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.reminder);
		builder.setItems(modeList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which < items.size()) {
					DialogItem item = items.get(which);

					if (item.identifier.equals("edit")) {
						showDatePickerDialog();
					} else if (item.identifier.equals("remove")) {
						removeReminder();
					}
				}
			}
		});
		builder.show();
	}

	void removeReminder() {
		FormCellReminder cellState = (FormCellReminder) this.state;
		// Clearing the date makes refreshIntent show the reminder_none text, and the next
		// selection opens the date picker directly.
		cellState.reminderDate = null;
		cellState.changed = true;
		refreshIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing here stops a picker from staying on screen after the cell view is destroyed.
		if (datePickerDialog != null && datePickerDialog.isShowing()) {
			datePickerDialog.dismiss();
		}
		if (timePickerDialog != null && timePickerDialog.isShowing()) {
			timePickerDialog.dismiss();
		}
	}

	private static class DialogItem {
		String identifier;
		String title;
	}
}
